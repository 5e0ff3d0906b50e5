/*
 * Builds a DFSNET ReqEnvioLoteRPS batch. initXML lays out the Cabecalho header, leaving the
 * dtInicio, dtFim, QtdRPS and total elements empty and keeping them in fields. novoRPS creates and
 * records each RPSDFSNET. getXML runs finalizeXML to sign every RPS and fill those header elements
 * before serializing, so the header only holds real values once getXML is called, after all RPSs
 * are added.
 */
package br.com.dorrenex.api.nfse.padrao.dfsnet;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSDFSNET extends LoteRPS
{
	Element loteRPS;
	private int qtdRPS = 0;
	private ArrayList<RPSDFSNET> RPSs = new ArrayList<RPSDFSNET>();

	/**
	 * Like loteRPS, these header elements have no initializers, so values set in initXML stay in
	 * place even if initXML runs during the superclass constructor; adding an initializer would
	 * overwrite them in that case.
	 */
	private Element dtInicio;
	private Element dtFim;
	private Element QtdRPS;
	private Element ValorTotalServicos;
	private Element ValorTotalDeducoes;

	public LoteRPSDFSNET(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception
	{
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception
	{
		Document doc;
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		doc = docBuilder.newDocument();

		MunicipioDFSNET municipio = (MunicipioDFSNET) getConector().getMunicipio();

		Element nfe = doc.createElement("ns1:ReqEnvioLoteRPS");
		nfe.setAttribute("xmlns:ns1", "http://localhost:8080/WsNFe2/lote");
		nfe.setAttribute("xmlns:tipos", "http://localhost:8080/WsNFe2/tp");
		nfe.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		nfe.setAttribute("xsi:schemaLocation", "http://localhost:8080/WsNFe2/lote http://localhost:8080/WsNFe2/xsd/ReqEnvioLoteRPS.xsd");
		doc.appendChild(nfe);

		Element cabecalho = Util.addXMLElement(nfe, "Cabecalho");
		Util.addXMLElement(cabecalho, "CodCidade", municipio.getCodSIAFI());
		Util.addXMLElement(cabecalho, "CPFCNPJRemetente", getCNPJ());
		Util.addXMLElement(cabecalho, "RazaoSocialRemetente", getRazaoSocial());
		Util.addXMLElement(cabecalho, "transacao", true);
		dtInicio = Util.addXMLElement(cabecalho, "dtInicio");
		dtFim = Util.addXMLElement(cabecalho, "dtFim");
		QtdRPS = Util.addXMLElement(cabecalho, "QtdRPS");
		ValorTotalServicos = Util.addXMLElement(cabecalho, "ValorTotalServicos");
		ValorTotalDeducoes = Util.addXMLElement(cabecalho, "ValorTotalDeducoes");
		Util.addXMLElement(cabecalho, "Versao", 1);
		Util.addXMLElement(cabecalho, "MetodoEnvio", "WS");

		loteRPS = Util.addXMLElement(nfe, "Lote");
		loteRPS.setAttribute("Id", "lote:" + String.valueOf(numeroLote));

		return doc;
	}

	/**
	 * qtdRPS and the list grow together, so each RPS gets its 1-based position: the third call
	 * passes 3 to RPSDFSNET.
	 */
	@Override
	public RPSDFSNET novoRPS(int numero, String serie, int tipo)
	{
		qtdRPS++;
		RPSDFSNET rps = new RPSDFSNET(this, numero, serie, tipo, qtdRPS);
		RPSs.add(rps);
		return rps;
	}

	@Override
	public Element getListaRPS()
	{
		return loteRPS;
	}

	/**
	 * Every call re-signs each RPS with the connector's certificate. It then recomputes the
	 * totals, the count and the earliest and latest emission dates from the whole list, and writes
	 * them into the header elements created in initXML.
	 */
	@Override
	protected void finalizeXML() throws Exception
	{
		double totalServicos = 0;
		double totalDeducoes = 0;

		Calendar cal = Calendar.getInstance();

		// dataInicial starts far in the future and dataFinal far in the past, so the first RPS date
		// replaces both.
		// Calendar months are zero-based, so month 1 is February. With no RPSs, "2059-02-01" and
		// "2000-02-01" are written.
		cal.set(2059, Calendar.FEBRUARY, 1, 0, 0, 0);
		Date dataInicial = cal.getTime();

		cal.set(2000, Calendar.FEBRUARY, 1, 0, 0, 0);
		Date dataFinal = cal.getTime();

		for (int i = 0; i < RPSs.size(); i++)
		{
			RPSDFSNET rps = RPSs.get(i);
			rps.assinar(getConector().getCert());

			rps.getDataEmissao();

			totalServicos += rps.getValorServicos();
			totalDeducoes += rps.getValorDeducoes();

			// Each date is checked against both bounds, so with a single RPS its date becomes both
			// dtInicio and dtFim.
			Date data = rps.getDataEmissao();
			if (data.after(dataFinal))
				dataFinal = data;
			if (data.before(dataInicial))
				dataInicial = data;
		}

		dtInicio.setTextContent(new SimpleDateFormat("yyyy-MM-dd").format(dataInicial));
		dtFim.setTextContent(new SimpleDateFormat("yyyy-MM-dd").format(dataFinal));
		QtdRPS.setTextContent(String.valueOf(RPSs.size()));
		ValorTotalServicos.setTextContent(Util.formatValue(totalServicos, "0.##"));
		ValorTotalDeducoes.setTextContent(Util.formatValue(totalDeducoes, "0.##"));
	}

	/**
	 * Signing, when requested, is applied to the serialized text with Lote as the element passed.
	 * It happens after finalizeXML has signed each RPS and filled the header.
	 */
	@Override
	public String getXML(boolean assinar) throws Exception
	{
		finalizeXML();
		String xml = Util.xmlToString(getDocument());

		if (assinar)
			xml = getConector().getCert().signXML(xml, getConector().getMunicipio().getXMLEncoding(), "Lote", false);

		return xml;
	}
}
