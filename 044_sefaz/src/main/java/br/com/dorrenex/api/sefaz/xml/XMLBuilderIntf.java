/*
 * Contract for builders that take typed values by ID and report an access key.
 */
package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.utils.L2Exception;

public interface XMLBuilderIntf {
    public void setValue(String xmlID,Object value,String valueType) throws L2Exception;
    public String getChaveAcesso();
}
