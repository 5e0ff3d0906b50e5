/*
 * Builds the GovBR batch XML on top of the ABRASF batch builder by overriding its element
 * callbacks. The version string reaches those callbacks through a static field. Each RPS added to
 * the batch is created as an RPSGovBR.
 */
package br.com.dorrenex.api.nfse.padrao.govbr;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;
import br.com.dorrenex.api.utils.StrUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSGovBR extends LoteRPSABRASF {
	
	/**
	 * Because this field is static, every instance shares it, and it holds whatever value the most
	 * recent constructor call passed.
	 */
	private static String versaoDados;

	public LoteRPSGovBR(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote, String versaoDados) throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, _getNumLote(numeroLote, versaoDados));
	}
	
	// Stores versaoDados before the superclass constructor runs, since it builds the XML
	private static int _getNumLote(int numeroLote, String versaoDados) {
		LoteRPSGovBR.versaoDados = versaoDados;
		return numeroLote;
	}

	@Override
	protected Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception {
		return super.initXML(numeroLote, inscricaoMunicipal);
	}

	@Override
	protected void setElementAttributes(Element element) {
		// The xsi and xsd namespace declarations are added only on the root EnviarLoteRpsEnvio
		// element.
		if (element.getNodeName().equals("EnviarLoteRpsEnvio")){
            element.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            element.setAttribute("xmlns:xsd",  "http://www.w3.org/2001/XMLSchema");
		}
		// The LoteRps element gets a versao attribute only when a version was given.
		// MunicipioGovBR passes an empty value, so it never gets one there.
		if (!StrUtils.isNullOrEmpty(versaoDados) && element.getNodeName().equals("LoteRps")) {
			element.setAttribute("versao", versaoDados);
		}
	}

	@Override
	protected String getIdValue(int numero) {
		// With no version the lot Id is empty; otherwise it is the lot number as text, so lot 7
		// gives "7".
		return StrUtils.isNullOrEmpty(versaoDados) ? "" : String.valueOf(numero);
	}

	@Override
	protected RPSABRASF createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSGovBR(this, numero, serie, tipo, sequencia);
	}
}
