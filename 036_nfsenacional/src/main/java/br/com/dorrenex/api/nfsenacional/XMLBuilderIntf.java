/*
 * Contract for builders: set values by tag path, then render XML, optionally signed.
 */
package br.com.dorrenex.api.nfsenacional;

import br.com.dorrenex.api.utils.L2Exception;

public interface XMLBuilderIntf {

	public void setValue(String tagPath, Object value, String maskFormat) throws L2Exception;

	public String getXML(boolean sign) throws Exception;

}
