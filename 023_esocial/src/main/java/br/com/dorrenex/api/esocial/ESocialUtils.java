/*
 * Package-private class with no members.
 */
package br.com.dorrenex.api.esocial;

class ESocialUtils {
}
