package br.com.dorrenex.api.nfse.padrao.sigiss;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.xml.NFSeXMLBuilder;
import br.com.dorrenex.api.utils.BRUtils;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementaï¿½ï¿½o do Lote de NFSe para o SIGISS
 *
 */
public class LoteRPSSIGISS extends LoteRPS {
	/** Elemento que conterï¿½ a lista de RPSs */
	private Element ListaRps;

	/**
	 * Counts the RPSs created in this lote. It numbers each RPS and fills QuantidadeRps.
	 */
	private int rpsCount = 0;
	NFSeXMLBuilder builder;
	
	/**
	 * Construtor
	 *
	 * @param aConector Objeto do Conector
	 * @param aRazaoSocial Razï¿½o Social do Prestador
	 * @param aCNPJPrestador CNPJ do Prestador
	 * @param aInscricaoMunicipal Inscriï¿½ï¿½o Municipal
	 * @param aNumeroLote Nï¿½mero do Lote
	 * @throws Exception
	 */
	public LoteRPSSIGISS(Conector aConector, String aRazaoSocial, String aCNPJPrestador, String aInscricaoMunicipal, int aNumeroLote) throws Exception {
		super(aConector, aRazaoSocial, aCNPJPrestador, aInscricaoMunicipal, aNumeroLote);
	}

	@Override
	protected Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception {
		// The builder exists only after initXML. novoRPS, setOptanteSIMPLES and getXML all use it,
		// so initXML must run first.
		builder = NFSeXMLBuilder.criarXml(LoteRPSSIGISS.class.getResource("l2s-nfse-xml-sigiss.xml"), "l2s-nfse-xml-sigiss.xml", "GerarNota", null);
		return builder.getRootElement().getOwnerDocument();
	}

	@Override
	public void setOptanteSIMPLES(Date aInicioPeriodo, double aAliquota, String aAliquotaDesc) {
			/* TODO: Processar data e opcoes */
		setValue("aliquota_simples", BRUtils.formatarNumero(aAliquota, 2));
	}

	@Override
	public RPS novoRPS(int aNumero, String aSerie, int aTipo) {
		// The count is incremented before the RPS is built, so the first RPS gets 1.
		rpsCount++;
		return new RPSSIGISS(builder, this, aNumero, aSerie, aTipo, rpsCount);
	}

	@Override
	public Element getListaRPS() {
		// ListaRps is never assigned in this class, so this returns null.
		return ListaRps;
	}

	@Override
	protected void finalizeXML() {
		setValue("QuantidadeRps", rpsCount);
	}
	
	@Override
	public String getXML(boolean aIdentar) throws Exception {
		// QuantidadeRps is rewritten on each call, so it matches the RPSs created up to that
		// point.
		finalizeXML();
		return builder.getXML();
	}

	private void setValue(String aIdChild, Object aValue) {
		builder.setValue(aIdChild, aValue, null);
	}
}
