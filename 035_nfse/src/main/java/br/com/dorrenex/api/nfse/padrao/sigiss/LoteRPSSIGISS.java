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
	 * @param aCNPJPrestador CNPJ do Prestador
	 * @param aIE Inscriï¿½ï¿½o Estadual
	 * @param aSerie Nï¿½mero de Sï¿½rie
	 * @param aDTNumber Nï¿½mero do Lote
	 * @throws Exception
	 */
	public LoteRPSSIGISS(Conector aConector, String aCNPJPrestador, String aIE, String aSerie, int aDTNumber) throws Exception {
		super(aConector, aCNPJPrestador, aIE, aSerie, aDTNumber);
	}

	@Override
	protected Document initXML(int aActionType, String aVersao) throws Exception {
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
	public RPS novoRPS(int aDTNumber, String aSerieRPS, int aRPSType) {
		// The count is incremented before the RPS is built, so the first RPS gets 1.
		rpsCount++;
		return new RPSSIGISS(builder, this, aDTNumber, aSerieRPS, aRPSType, rpsCount);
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
