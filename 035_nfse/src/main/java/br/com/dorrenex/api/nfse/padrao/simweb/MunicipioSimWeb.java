/*
 * Configures a municipality whose SimWeb lot is produced as a file rather than sent to a
 * webservice. It holds the entity CNPJ and name that LoteRPSSimWeb.initXML writes into the
 * Entidade block, and it creates LoteRPSSimWeb lots. getURLWebservice throws for every service.
 * The send, query and cancel methods return null without contacting anything, and the remaining
 * settings return fixed values.
 */
package br.com.dorrenex.api.nfse.padrao.simweb;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.DOMException;
import org.xml.sax.SAXException;

public class MunicipioSimWeb extends Municipio {

	/**
	 * Entity data comes from SimWebFactory, CNPJ first and name second, and is only read back
	 * through the two getters below.
	 */
	private String numCNPJ;
	private String nomeEntidade;

	public MunicipioSimWeb(int codigo, String numCNPJ, String nomeEntidade) {
		this.numCNPJ = numCNPJ;
		this.nomeEntidade = nomeEntidade;
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal,
			int numeroLote) throws Exception {
		// razaoSocial is dropped.
		return new LoteRPSSimWeb(conector, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	public String getURLWebservice(int servico) throws Exception {
		// Throws for every service code, so no webservice address can ever be built for this
		// municipality.
		throw new Exception("O arquivo XML dever\ufffd ser enviado atrav\ufffds do site da prefeitura.");
	}

	@Override
	public String getVersaoDados() {
		return "";
	}

	@Override
	public String getSOAPVersion() {
		// Fixed SOAP version, returned even though this municipality builds no SOAP request.
		return "1.1";
	}

	@Override
	public String fixXML(String xml) {
		// Returns the XML unchanged because no adjustment is applied for this standard.
		return xml;
	}
	
	/**
	 * Read by LoteRPSSimWeb.initXML for the NumCNPJ and NomEntidade elements.
	 */
	public String getCNPJEntidade(){
		return numCNPJ;
	}
	public String getNomeEntidade(){
		return nomeEntidade;
	}

	@Override
	public int getCodIBGE() {
		// Returns 0 instead of the codigo received by the constructor.
		return 0;
	}

	@Override
	public String getIdAttribute() {
		return null;
	}

	@Override
	public String getSOAPAction(int servico) throws Exception {
		return null;
	}

	@Override
	public String getABRASFNS() {
		return null;
	}

	@Override
	public String prepararMensagem(int servico, String xml) {
		return null;
	}
	
	@Override
	public Map<String, Object> 	processarMensagemRetorno(String xml)
	        throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException, IOException
	{
		return null;
	}

	/**
	 * Returns null without sending anything, so callers must expect null as the outcome of a send.
	 */
	@Override
	public String enviarLote(X509Cert x509cert, LoteRPS lote) throws Exception {
		
		return null;
	}

	@Override
	public String consultaLoteRPS(X509Cert x509cert, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
	
		return null;
	}

	@Override
	public String consultaRPS(X509Cert x509cert, String cnpj, String inscricaoMunicipal, int rpsNumero, String serie, int tipo) throws Exception {
		
		return null;
	}
	
	@Override
	public String consultaSituacaoLoteRPS(X509Cert x509cert, String cnpj, String inscricaoMunicipal, String idProtocolo) throws Exception {
		return null;
	}

	@Override
	public String cancelarNFSe(X509Cert x509cert, String prestadorCnpj, String prestadorInscricaoMunicipal,
			String numeroNota, String codVerificadorAutent, String motivo) throws Exception {
		return null;
	}

}
