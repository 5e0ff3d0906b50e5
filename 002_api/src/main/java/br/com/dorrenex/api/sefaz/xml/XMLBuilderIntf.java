/*
 * Contract for building an XML document from values set by tag path, exposing its access key and
 * serialized text.
 */
package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.utils.L2Exception;

import javax.xml.transform.TransformerException;

public interface XMLBuilderIntf {

    public void setValue(String tagPath, Object value, String maskFormat) throws L2Exception;

    public String getChaveAcesso();

    public String getXML() throws TransformerException;
}
