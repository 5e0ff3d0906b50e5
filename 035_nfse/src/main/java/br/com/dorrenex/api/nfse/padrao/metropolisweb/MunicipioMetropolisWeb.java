/*
 * Shapes MetropolisWeb SOAP traffic on top of the ABRASF municipio. It uses a fixed envelope with
 * a body placeholder, a quoted empty SOAP action, and operation wrappers that pair an empty
 * cabeçalho with the message in CDATA. Before the superclass builds cancel and query XML, the CNPJ
 * is reduced to digits. Lotes come from newLoteRPS as LoteRPSMetropolisWeb, so their ids and RPS
 * entries follow this layout.
 */
package br.com.dorrenex.api.nfse.padrao.metropolisweb;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;
import br.com.dorrenex.api.utils.StrUtils;

public class MunicipioMetropolisWeb extends MunicipioABRASF {
	private String urlHomologacao;
	private String urlProducao;
	/**
	 * Sent as the nfseCabecMsg element of every wrapped request, always empty.
	 */
	private final static String NFSE_CABEC_MSG = "<nfseCabecMsg></nfseCabecMsg>\n";
	
	private final static String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:end=\"http://endpoint.nfse.ws.webservicenfse.edza.com.br/\"><soap:Header/>\n<soap:Body>\n@@BODY@@\n</soap:Body>\n</soap:Envelope>";

	public MunicipioMetropolisWeb(int codigo, String urlHomologacao, String urlProducao) {
		super(codigo);
		this.urlHomologacao = urlHomologacao;
		this.urlProducao = urlProducao;
	}
	
	@Override
	protected String getSoapEnvelop() {
		return SOAP_EVELOPE_HB;
	}
	
	@Override
	public String getURLWebservice(int operacao) throws Exception {
		// The operation plays no part; getAmbienteProducao alone picks between the two URLs given
		// at construction.
		return this.getAmbienteProducao() ? urlProducao : urlHomologacao;
	}
	
	@Override
	public String getSOAPAction(int operacao) {
		// The value is two double-quote characters, a quoted empty action, and it is the same for
		// every operation.
		return "\"\"";
	}
	
	@Override
	public String prepararMensagem(int operacao, String msg) {
		switch (operacao) {
			// NFS_ENVIAR_LOTE falls through to NFS_GERAR_NFSE, so both are sent as a
			// RecepcionarLoteRps request.
			case NFS_ENVIAR_LOTE: 
			// The message is inserted raw inside the CDATA section with no escaping, after the
			// empty cabeçalho.
			case NFS_GERAR_NFSE: return "<end:RecepcionarLoteRps><RecepcionarLoteRpsRequest>\n" + NFSE_CABEC_MSG + "<nfseDadosMsg>\n<![CDATA[" + msg + "]]>\n</nfseDadosMsg></RecepcionarLoteRpsRequest>\n</end:RecepcionarLoteRps>";
			case NFS_CONSULTAR_SITUACAO_LOTE: return "<end:ConsultarSituacaoLoteRps>\n<ConsultarSituacaoLoteRpsRequest>\n" + NFSE_CABEC_MSG + "<nfseDadosMsg>\n<![CDATA[" + msg + "]]>\n</nfseDadosMsg></ConsultarSituacaoLoteRpsRequest>\n</end:ConsultarSituacaoLoteRps>\n";
			// NFS_CONSULTAR_NFS gives an empty body. Operations without a case, such as
			// NFS_CONSULTAR_NFS_FAIXA, also reach the default and get one.
			case NFS_CONSULTAR_NFS: return "";
			case NFS_CONSULTAR_LOTE: return "<end:ConsultarLoteRps>\n<ConsultarLoteRpsRequest>\n" + NFSE_CABEC_MSG + "<nfseDadosMsg>\n<![CDATA[" + msg + "]]>\n</nfseDadosMsg>\n</ConsultarLoteRpsRequest>\n</end:ConsultarLoteRps>\n";
			// Unlike the other wrappers, this one has no inner Request element around the
			// cabeçalho and data.
			case NFS_CONSULTAR_NFS_POR_RPS: return "<end:ConsultarNfsePorRps>" + NFSE_CABEC_MSG + "<nfseDadosMsg>\n<![CDATA[" + msg + "]]>\n</nfseDadosMsg></end:ConsultarNfsePorRps>";
			case NFS_CANCELAR_NFS: return "<end:CancelarNfse>" + "<CancelarNfseRequest>" + NFSE_CABEC_MSG + "<nfseDadosMsg>\n<![CDATA[" + msg + "]]>\n</nfseDadosMsg></CancelarNfseRequest></end:CancelarNfse>";
			default: return "";
		}
	}
	
	@Override
	public String getVersaoDados() {
		return "1.00";
	}

	@Override
	public String getLoteIdAttribute() {
		return "";
	}
	
	@Override
	public String getABRASFNS() {
		 return "http://www.abrasf.org.br/ABRASF/arquivos/nfse.xsd";
	}
	
	@Override
	public String getInscricaoMunicipal(String inscricaoMunicipal) {
		// Only the digits of the inscrição municipal are kept.
		return StrUtils.somenteNumeros(inscricaoMunicipal);
	}
	
	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSMetropolisWeb(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	@Override
	public String getIdAttribute(String tag) {
		if ("InfPedidoCancelamento".equals(tag)) {
			// InfPedidoCancelamento gets the attribute name "id"; every other tag follows the
			// superclass.
			return "id";
		}
		return super.getIdAttribute(tag);
	}
	
	@Override
	protected boolean includeSignatureId() {
		return false;
	}
	
	@Override
	protected String getCancelarNFSeXML(X509Cert certificado, String cnpjPrestador, String inscricaoMunicipal, String numero, String codigoCancelamento, String motivo) throws Exception {
		// The CNPJ is reduced to digits, and the motivo is always dropped by passing null.
		return super.getCancelarNFSeXML(certificado, StrUtils.somenteNumeros(cnpjPrestador), inscricaoMunicipal, numero, codigoCancelamento, null);
	}
	
	@Override
	public String getXMLconsultaSituacaoLoteRPS(X509Cert certificado, String cnpjPrestador, String inscricaoMunicipal, String protocolo) throws Exception {
		// Only the CNPJ is reduced to digits; the inscrição and protocolo pass through unchanged.
		return super.getXMLconsultaSituacaoLoteRPS(certificado, StrUtils.somenteNumeros(cnpjPrestador), inscricaoMunicipal, protocolo);
	}
	
	@Override
	public String getXMLconsultaLoteRPS(X509Cert certificado, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
		// The CNPJ is reduced to digits. The inscrição and protocolo pass through unchanged.
		return super.getXMLconsultaLoteRPS(certificado, StrUtils.somenteNumeros(cnpj), razaoSocial, inscricaoMunicipal, protocolo);
	}
}
