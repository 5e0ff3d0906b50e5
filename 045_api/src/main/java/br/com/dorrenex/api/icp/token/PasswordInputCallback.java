package br.com.dorrenex.api.icp.token;

/**
 * Hands over the PIN/password of a certificate store when it is asked for.
 */
public interface PasswordInputCallback {

	char[] getPassword();
}
