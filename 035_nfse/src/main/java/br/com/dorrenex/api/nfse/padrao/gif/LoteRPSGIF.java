/*
 * Builds the GIF batch XML through one NFSeXMLBuilder. initXML creates it from the
 * l2s-nfse-xml-gif.xml template next to this class, with root envioLote, versao 1.0, the
 * certificate's CNPJ and the current time as dhTrans. novoRPS hands that same builder to each
 * RPSGIF, so initXML must have run before any RPS is created or the XML is read. getXML serializes
 * the builder and signs the text when asked to.
 */
package br.com.dorrenex.api.nfse.padrao.gif;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.xml.NFSeXMLBuilder;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSGIF extends LoteRPS {

	private Element ListaRps;
	private int rpsCount = 0;
	NFSeXMLBuilder builder;
	private List<RPSGIF> rpss = new ArrayList<>();
	
	public LoteRPSGIF(Conector conector, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, conector.getRazaoSocial(), StrUtils.somenteNumeros(cnpj), inscricaoMunicipal, numeroLote);
	}

	@Override
	protected Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception {
		String xmlTemplate = "l2s-nfse-xml-gif.xml";
		builder = NFSeXMLBuilder.criarXml(LoteRPSGIF.class.getResource(xmlTemplate), xmlTemplate, "envioLote", "");
		builder.getRootElement().setAttribute("versao", "1.0");
		setValue("CNPJ", getConector().getCert().getCPFCNPJ(true));
		setValue("dhTrans", new Date());
		return builder.getRootElement().getOwnerDocument();
	}

	@Override
	public RPS novoRPS(int numeroRPS, String serieRPS, int tipoRPS) {
		// The counter is raised before construction, so the first RPS gets index 1 and the second
		// gets 2.
		rpsCount++;
		RPSGIF rps = new RPSGIF(builder, this, numeroRPS, serieRPS, tipoRPS, rpsCount);
		rpss.add(rps);
		return rps;
	}

	@Override
	public void setOptanteSIMPLES(Date dataInicio, double taxaSimples, String anexos) {
	}

	@Override
	public Element getListaRPS() {
		return ListaRps;
	}

	@Override
	protected void finalizeXML() {
	}

	@Override
	public String getXML(boolean assinar) throws Exception {
		finalizeXML();
		String xmlString = builder.getXML();
		if (assinar) {
			X509Cert cert = getConector().getCert();
			String encoding = getConector().getMunicipio().getXMLEncoding();
			// Signing uses the connector's certificate and the municipality's XML encoding, with
			// "NFS-e" as the third argument.
			xmlString = cert.signXML(xmlString, encoding, "NFS-e");
		}
		return xmlString;
	}
	
    private void setValue(String xpath, Object value) {
        builder.setValue(xpath, value, null);
    }


}
