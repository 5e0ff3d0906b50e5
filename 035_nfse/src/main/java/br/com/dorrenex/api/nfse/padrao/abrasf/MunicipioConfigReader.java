/*
 * Declares an abstract lookup of string parameters by name, each call passing a default value.
 */
package br.com.dorrenex.api.nfse.padrao.abrasf;

public abstract class MunicipioConfigReader {
	public abstract String getParamValue(String paramName, String defaultValue);
}
