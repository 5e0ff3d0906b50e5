/*
 * Intersol batch of RPS built on the ABRASF batch. It changes how the root and LoteRps elements
 * are created and namespaced, and creates RPSIntersol entries. The CNPJ is reduced to digits
 * before the parent receives it.
 */
package br.com.dorrenex.api.nfse.padrao.intersol;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;
import br.com.dorrenex.api.utils.StrUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSIntersol extends LoteRPSABRASF {

	public LoteRPSIntersol(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		// Only the digits of the CNPJ are kept, so "12.345.678/0001-90" becomes "12345678000190".
		super(conector, razaoSocial, StrUtils.somenteNumeros(cnpj), inscricaoMunicipal, numeroLote);
	}

	@Override
	protected RPSABRASF createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSIntersol(this, numero, serie, tipo, sequencia);
	}

	@Override
	protected void setElementAttributes(Element el) {
		if(el.getNodeName().equals("LoteRps")){
			el.setPrefix("envio");
		}

		if(el.getNodeName().equals("EnviarLoteRpsEnvio")){
			el.setAttribute("xmlns:envio", "http://ws.speedgov.com.br/enviar_lote_rps_envio_v1.xsd");
			el.setAttribute("xmlns", "http://ws.speedgov.com.br/tipos_v1.xsd");
			el.setPrefix("envio");
		}
	}

	@Override
	protected Element createDocElement(Document xmlDoc, String nodeName) {
		if(nodeName.equals("EnviarLoteRpsEnvio")){
			Element el = xmlDoc.createElementNS("http://ws.speedgov.com.br/enviar_lote_rps_envio_v1.xsd", "envio:EnviarLoteRpsEnvio");
			el.setAttribute("xmlns", "http://ws.speedgov.com.br/tipos_v1.xsd");
			return el;
		}else if(nodeName.equals("LoteRps")){
			return xmlDoc.createElementNS("http://ws.speedgov.com.br/enviar_lote_rps_envio_v1.xsd", "envio:LoteRps");
		}
		return xmlDoc.createElement(fixElementName(null, this.getTopTagName()));
	}
}
