/*
 * Builds the XML batch request for the PadraoSP services. initXML creates the PedidoEnvioLoteRPS
 * root and a Cabecalho whose summary elements start empty. novoRPS registers each RPSPadraoSP it
 * creates. finalizeXML later signs those RPS and writes their date range, count and totals into
 * the kept header elements. getXML runs finalizeXML before serializing, so the header covers every
 * RPS added up to that call.
 */
package br.com.dorrenex.api.nfse.padrao.sp;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSPadraoSP extends LoteRPS {
	
	/**
	 * Header elements are created empty in initXML and filled by finalizeXML, so they stay null
	 * until initXML has run.
	 */
	private Element dtInicio;
	private Element dtFim;
	private Element QtdRPS;
	private Element ValorTotalServicos;
	private Element ValorTotalDeducoes;
	/**
	 * Every RPS returned by novoRPS, in creation order; finalizeXML signs and totals exactly
	 * these.
	 */
	private ArrayList<RPSPadraoSP> RPSs = new ArrayList<RPSPadraoSP>();

	public LoteRPSPadraoSP(Conector conector, String cnpj,
			String inscricaoMunicipal, int numLote) throws Exception {
		super(conector, "", cnpj, inscricaoMunicipal, numLote);
	}

	@Override
	protected org.w3c.dom.Document initXML(int numeroLote, String inscricaoMunicipal)
			throws Exception {
		org.w3c.dom.Document document = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();
		Element raiz = document.createElement("PedidoEnvioLoteRPS");
		// The root's default namespace comes from the municipality's getABRASFNS value.
		raiz.setAttribute("xmlns", getConector().getMunicipio()
				.getABRASFNS());
		raiz.setAttribute("xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		raiz.setAttribute("xmlns:xsd",
				"http://www.w3.org/2001/XMLSchema");
		document.appendChild(raiz);

		Element cabecalho = Util.addXMLElement(raiz, "Cabecalho");
		// The Cabecalho resets the default namespace to empty, so the header and its children are
		// unqualified while the root stays in the municipality namespace.
		cabecalho.setAttribute("xmlns", "");
		cabecalho.setAttribute("Versao", getConector().getMunicipio()
				.getVersaoDados());

		Element cpfcnpjRemetente = Util.addXMLElement(cabecalho,
				"CPFCNPJRemetente");
		Util.addXMLElement(cpfcnpjRemetente, "CNPJ", getCNPJ());
		Util.addXMLElement(cabecalho, "transacao", "true");

		// These are only placeholders here because their values depend on RPS added later through
		// novoRPS.
		dtInicio = Util.addXMLElement(cabecalho, "dtInicio");
		dtFim = Util.addXMLElement(cabecalho, "dtFim");
		QtdRPS = Util.addXMLElement(cabecalho, "QtdRPS");
		ValorTotalServicos = Util.addXMLElement(cabecalho,
				"ValorTotalServicos");
		ValorTotalDeducoes = Util.addXMLElement(cabecalho,
				"ValorTotalDeducoes");

		return document;
	}

	@Override
	public String getInscricaoMunicipal() {
		String inscricao = super.getInscricaoMunicipal();
		// Passes the inherited value to Util.concatLeft with width 8 and "0", the same call
		// cancelarNFSe makes on the registration before signing.
		inscricao = Util.concatLeft(inscricao, 8, "0");
		return inscricao;
	}

	@Override
	public RPS novoRPS(int numeroRPS, String serieRPS, int tpRPS) {
		RPSPadraoSP rps = new RPSPadraoSP(this, numeroRPS, serieRPS, tpRPS);
		// Kept so finalizeXML can reach it; an RPS built any other way is not counted or signed.
		RPSs.add(rps);
		return rps;
	}

	@Override
	protected void finalizeXML() throws Exception {
		Calendar cal = Calendar.getInstance();
		double totalServicos = 0;
		double totalDeducoes = 0;

		Date firstDate = null;
		Date lastDate = null;

		// Sentinels: the first date starts late and the last date starts early, so any real
		// emission date replaces them. Calendar months are zero based, so these are 1 February
		// 2059 and 1 February 2000, and with no RPS they are written unchanged.
		cal.set(2059, 1, 1, 0, 0, 0);
		firstDate = cal.getTime();
		cal.set(2000, 1, 1, 0, 0, 0);
		lastDate = cal.getTime();

		for (int i = 0; i < RPSs.size(); i++) {
			RPSPadraoSP rps = RPSs.get(i);
			// Each RPS is signed with the connector certificate while its totals are read; calling
			// finalizeXML again signs them again.
			rps.assinar(getConector().getCert());

			Date date = rps.getDataEmissao();
			totalServicos += rps.getValorServicos();
			totalDeducoes += rps.getValorDeducoes();
			date = rps.getDataEmissao();
			if (date.after(lastDate)) {
				lastDate = date;
			}
			if (date.before(firstDate)) {
				firstDate = date;
			}
		}
		// Only the day is kept, formatted yyyy-MM-dd in the default time zone.
		dtInicio.setTextContent(new SimpleDateFormat("yyyy-MM-dd")
				.format(firstDate));
		dtFim.setTextContent(new SimpleDateFormat("yyyy-MM-dd").format(lastDate));
		QtdRPS.setTextContent(String.valueOf(RPSs.size()));
		// Totals go through formatTpValor, so a zero total is written as 0.
		ValorTotalServicos.setTextContent(MunicipioPadraoSP
				.formatTpValor(totalServicos));
		ValorTotalDeducoes.setTextContent(MunicipioPadraoSP
				.formatTpValor(totalDeducoes));
	}

	@Override
	public Element getListaRPS() {
		// The RPS list container is the root element itself, not a separate child.
		return getDocument().getDocumentElement();
	}

	@Override
	public String getXML(boolean assinar) throws Exception {
		String encoding = getConector().getMunicipio().getXMLEncoding();
		// Must come before serialization, because the header totals stay empty until finalizeXML
		// fills them.
		finalizeXML();
		String xml = Util.xmlToString(getDocument(), encoding);

		if (assinar) {
			// The whole serialized batch is signed, with the municipality encoding and the tag
			// name RPS handed to signXML.
			xml = getConector()
					.getCert()
					.signXML(
							xml,
							encoding,
							"RPS");
		}

		return xml;
	}
}
