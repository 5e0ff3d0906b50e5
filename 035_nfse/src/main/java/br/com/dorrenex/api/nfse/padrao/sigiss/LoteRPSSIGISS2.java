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
public class LoteRPSSIGISS2 extends LoteRPS {
	/** Elemento que conterï¿½ a lista de RPSs */
	private Element ListaRps;

	/**
	 * Counts the RPSs created in this lote. It only numbers each RPS, since no QuantidadeRps is
	 * written here.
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
	public LoteRPSSIGISS2(Conector aConector, String aRazaoSocial, String aCNPJPrestador, String aInscricaoMunicipal, int aNumeroLote) throws Exception {
		super(aConector, aRazaoSocial, aCNPJPrestador, aInscricaoMunicipal, aNumeroLote);
	}

	@Override
	protected Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception {
		// This uses the same template resource and root as LoteRPSSIGISS.
		builder = NFSeXMLBuilder.criarXml(LoteRPSSIGISS2.class.getResource("l2s-nfse-xml-sigiss.xml"), "l2s-nfse-xml-sigiss.xml", "GerarNota", null);
		return builder.getRootElement().getOwnerDocument();
	}

	/**
	 * The rate is written under DadosPrestador, unlike LoteRPSSIGISS. The start date and
	 * description are ignored, and the rate is formatted with 2 decimals.
	 */
	@Override
	public void setOptanteSIMPLES(Date aInicioPeriodo, double aAliquota, String aAliquotaDesc) {
			/* TODO: Processar data e opcoes */
		setValue("DadosPrestador/aliquota_simples", BRUtils.formatarNumero(aAliquota, 2));
	}

	@Override
	public RPS novoRPS(int aNumero, String aSerie, int aTipo) {
		// The count is incremented before the RPS is built, so the first RPS gets 1.
		rpsCount++;
		return new RPSSIGISS2(builder, this, aNumero, aSerie, aTipo, rpsCount);
	}

	@Override
	public Element getListaRPS() {
		// ListaRps is never assigned in this class, so this returns null.
		return ListaRps;
	}

	/**
	 * Nothing is finalized here, so getXML returns the builder content as it stands.
	 */
	@Override
	protected void finalizeXML() {
	}
	
	@Override
	public String getXML(boolean aIdentar) throws Exception {
		finalizeXML();
		return builder.getXML();
	}

	private void setValue(String aIdChild, Object aValue) {
		builder.setValue(aIdChild, aValue, null);
	}
}
