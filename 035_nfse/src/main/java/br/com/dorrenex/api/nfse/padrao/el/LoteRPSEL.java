/*
 * Builds the XML batch of RPS documents for this standard around one NFSeXMLBuilder. initXML
 * creates that builder from the bundled template and fills the batch header. novoRPS hands each
 * new RPSEL the same builder and a running sequence number, so every RPS writes into one shared
 * document. getXML refreshes the RPS count and serializes the builder. The builder field is set
 * only in initXML, so initXML must run before novoRPS or getXML.
 */
package br.com.dorrenex.api.nfse.padrao.el;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.xml.NFSeXMLBuilder;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Lote de RPS/Nota Fiscal.
 * 
 */
public class LoteRPSEL extends LoteRPS {
	private Element ListaRps;
	private int rpsCount = 0;
	NFSeXMLBuilder builder;
	private List<RPSEL> rpss = new ArrayList<RPSEL>();

	public LoteRPSEL(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote)
			throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception {
		builder = NFSeXMLBuilder.criarXml(LoteRPSEL.class.getResource("l2s-nfse-xml-el.xml"), "l2s-nfse-xml-el.xml",
				"LoteRps", "http://www.el.com.br/nfse/xsd/el-nfse.xsd");

		@SuppressWarnings("unused")
		MunicipioEL municipio = (MunicipioEL) this.getConector().getMunicipio();

		// The batch number is turned into a 13-character Id with StrUtils.concatLeft and "0" as
		// the fill text.
		setValue("Id", StrUtils.concatLeft(String.valueOf(numeroLote), 13, "0"));
		setValue("NumeroLote", numeroLote);
		// Starts at zero; finalizeXML overwrites it with the real count each time getXML runs.
		setValue("QuantidadeRps", 0);
		setValue("IdentificacaoPrestador/CpfCnpj", getCNPJ());
		// The indicator is fixed at 2 for every batch, whatever value getCNPJ returns.
		setValue("IdentificacaoPrestador/IndicacaoCpfCnpj", 2);
		setValue("IdentificacaoPrestador/InscricaoMunicipal", inscricaoMunicipal);

		return builder.getRootElement().getOwnerDocument();
	}

	@Override
	public RPS novoRPS(int numero, String serie, int tipo) {
		// The counter is raised before the RPS is built, so the first RPS gets sequence 1 and the
		// next one 2; nothing lowers it.
		rpsCount++;

		RPSEL rpsEL = new RPSEL(builder, this, numero, serie, tipo, rpsCount);

		rpss.add(rpsEL);

		return rpsEL;
	}

	@Override
	public Element getListaRPS() {
		return ListaRps;
	}

	@Override
	protected void finalizeXML() {
		// The count comes from the list of RPS created by novoRPS, so only RPS made through this
		// batch are counted.
		setValue("QuantidadeRps",rpss.size());
	}

	@Override
	public String getXML(boolean assinar) throws Exception {
		// Runs on every call, so QuantidadeRps matches the RPS added so far; assinar is
		// not used here.
		this.finalizeXML();
		return builder.getXML();
	}

	private void setValue(String path, Object value) {
		builder.setValue(path, value, null);
	}
	
	

}
