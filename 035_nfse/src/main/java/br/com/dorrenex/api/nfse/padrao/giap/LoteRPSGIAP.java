/*
 * Builds a GIAP batch as one XML document from a template layout. initXML loads the layout into an
 * NFSeXMLBuilder. Each RPS made by novoRPS writes through that same builder, and getXML serializes
 * whatever state the builder holds. The company name is always passed to the base as an empty
 * string.
 */
package br.com.dorrenex.api.nfse.padrao.giap;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.xml.NFSeXMLBuilder;
import br.com.dorrenex.api.utils.BRUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSGIAP extends LoteRPS {

	private Element ListaRps;
	private int rpsCount = 0;
	/**
	 * Shared with every RPSGIAP. It is assigned in initXML, so it must exist before novoRPS or
	 * getXML runs.
	 */
	NFSeXMLBuilder builder;
	private List<RPSGIAP> rpss = new ArrayList<RPSGIAP>();
	
	public LoteRPSGIAP(Conector connector, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(connector, "", cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception {
		
		// The template resource is looked up relative to this class's package.
		URL layout = LoteRPSGIAP.class.getResource("l2s-nfse-xml-giap.xml");
		
		
		builder = NFSeXMLBuilder.criarXml(layout, "l2s-nfse-xml-giap.xml", "Nfse", "");
		return builder.getRootElement().getOwnerDocument();
	}

	@Override
	public RPS novoRPS(int numero, String serie, int tipo) {
		// Sequence numbers start at 1 and grow by one for each RPS created. Each RPS is also kept
		// in rpss.
		rpsCount++;
		RPSGIAP rps = new RPSGIAP(builder, this, numero, serie, tipo, rpsCount);
		rpss.add(rps);
		return rps;
	}

	@Override
	public void setOptanteSIMPLES(Date dataOpcao, double percentualSIMPLES, String anexos) {
		// Only the percentage is written, formatted with two decimals, under
		// EmissaoNota/AliquotaSimplesNascional. dataOpcao and anexos are ignored.
		setValue("AliquotaSimplesNascional", formatarMoeda(percentualSIMPLES));
	}
	
	public Element getListaRPS() {
		return ListaRps;
	}

	@Override
	protected void finalizeXML() {
		
	}
	
	@Override
	public String getXML(boolean sign) throws Exception {
		// The sign flag is not used. The result is whatever the builder serializes.
		finalizeXML();
		return builder.getXML();
	}
	
	private void setValue(String tag, Object value) {
		// Every value set through this method lands under the layout's EmissaoNota element.
		builder.setValue("EmissaoNota/" + tag, value, null);
	}

	private String formatarMoeda(double valor) {
		return BRUtils.formatarNumero(valor, 2);
	}
	
}
