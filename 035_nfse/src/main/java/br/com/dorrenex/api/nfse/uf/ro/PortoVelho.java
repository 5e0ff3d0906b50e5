/*
 * Configures the ABRASF 2 dynamic base for municipality 1100205 from parameters read through
 * PadraoFactory. The lookup is static because it runs inside the constructor's super call, before
 * the object exists. The resulting map carries the two endpoint URLs, the data version, a fixed
 * lot-service mapping and each named child of the parametros node. prepararMensagem builds its own
 * bodies for lot submission, lot and lot-status queries and NFS-e generation, and leaves every
 * other type to the base class.
 */
package br.com.dorrenex.api.nfse.uf.ro;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2Dyn;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PortoVelho extends MunicipioABRASF2Dyn {

    public static final int RO_PORTO_VELHO = 1100205;

    public PortoVelho() throws XPathExpressionException, IOException, L2Exception {
        super(RO_PORTO_VELHO, getParametros(RO_PORTO_VELHO));
    }

    /**
     * Keys are url_producao and url_homologacao from webservices/producao and
     * webservices/homologacao with no default, xml_dados_versao from webservices/versao falling
     * back to 2.00, and param_ plus each parameter name.
     */
    private final static Map<String, Object> getParametros(int nCodigoMunicipio) throws XPathExpressionException, IOException, L2Exception {
        Map<String, Object> map = new TreeMap<String, Object>();

        map.put("url_producao", getWebServiceURL(nCodigoMunicipio, "producao"));
        map.put("url_homologacao", getWebServiceURL(nCodigoMunicipio, "homologacao"));

        map.put("xml_dados_versao", PadraoFactory.getParamValue(nCodigoMunicipio, "webservices/versao", "2.00"));

        map.put("SVC_Recepcionar_Lote_Rps", "metodo/RecepcionarLoteRps");
        
        Node paramNode = PadraoFactory.getParamNode(nCodigoMunicipio, "parametros");
        // Without a parametros node the map keeps only the four fixed entries. The child walk runs
        // under the Municipio class lock.
        if (paramNode != null) synchronized (Municipio.class) {
            NodeList childNodes = paramNode.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node node = childNodes.item(i);
                
                // Text and comment nodes have no attributes, and children without a name attribute
                // are skipped. A child like <p name="x">1</p> becomes param_x mapped to 1, and a
                // repeated name keeps the last value.
                if (node.getAttributes() != null) {
                    Node namedItem = node.getAttributes().getNamedItem("name");
                    String paramName = namedItem != null ? namedItem.getNodeValue() : null;
                    if (paramName != null) {
                        map.put("param_" + paramName, node.getTextContent());
                    }
                }
            }           
        }

        return map;
    }

    private final static String getWebServiceURL(int nCodigoMunicipio, String tipo) throws XPathExpressionException, IOException, L2Exception {
        return PadraoFactory.getParamValue(nCodigoMunicipio, "webservices/" + tipo, null);
    }

    @Override
    public String prepararMensagem(int nTipoMsg, String sDados) {
        switch (nTipoMsg) {
        case NFS_ENVIAR_LOTE:
            // A configured recepcionaLote.Body template gets the escaped lot XML in place of
            // @@XML@@.
            String sMsgSoap = getParametroStr("recepcionaLote.Body");
            if (sMsgSoap != null) {
                return sMsgSoap.replace("@@XML@@",Util.escapeXMLString(sDados));
            }
            // without a configured body, the lot goes in the GerarNfse envelope below
            break;
        case NFS_CONSULTAR_SITUACAO_LOTE:
        case NFS_CONSULTAR_LOTE:
            // Both status and lot queries are sent in a ConsultarLoteRpsRequest element, with the
            // raw data in CDATA between the header and the signature.
            String sDadosCDATA = "<![CDATA[" + sDados + "]]>";
            String sHeader = getNfseCabecMsg();
            String sSignature = getXMLSignature();
            return  "<nfse:ConsultarLoteRpsRequest xmlns:nfse=\"http://nfse.abrasf.org.br\">" +
                    sHeader +
                    "<nfseDadosMsg>" + sDadosCDATA + "</nfseDadosMsg>" +
                    sSignature +
                    "</nfse:ConsultarLoteRpsRequest>";
        case NFS_GERAR_NFSE:
            break;
        default:
            return super.prepararMensagem(nTipoMsg, sDados);
        }
        String sDadosGerarCDATA = "<![CDATA[" + sDados + "]]>";
        String sHeaderGerar = getNfseCabecMsg();
        String sSignatureGerar = getXMLSignature();
        return  "<nfse:GerarNfseRequest xmlns:nfse=\"http://nfse.abrasf.org.br\">" +
                sHeaderGerar +
                "<nfseDadosMsg>" + sDadosGerarCDATA + "</nfseDadosMsg>" +
                sSignatureGerar +
                "</nfse:GerarNfseRequest>";
    }
    
}
