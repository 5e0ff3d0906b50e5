package br.com.dorrenex.api.nfse.padrao.etransparencia;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.xml.NFSeXMLBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds one PROCESSARPS batch. Each novoRPS call registers an RPS, and finalizeXML later sums all
 * of them into the period and Reg90 totals.
 */
public class LoteRPSETransparencia extends LoteRPS {
	private Element ListaRps;
	private int rpsCount = 0;
	NFSeXMLBuilder builder;
	private List<RPSETransparencia> rpss = new ArrayList<RPSETransparencia>();
	private boolean simplesNacional = false;

	public LoteRPSETransparencia(Conector conector, String cnpj, String inscricaoMunicipal, int iNumeroLote) throws Exception {
		super(conector, "", cnpj, inscricaoMunicipal, iNumeroLote);
	}

	@Override
	protected Document initXML(int iNumeroLote, String inscricaoMunicipal) throws Exception {
		// Configurar o DataSource para utilizar a estrutura correta do XML para o municipio
		this.builder = NFSeXMLBuilder.criarXml(LoteRPSETransparencia.class.getResource("l2s-nfse-xml-etransparencia.xml"), "l2s-nfse-xml-etransparencia.xml", "ws_nfe.PROCESSARPS", "NFe");
		MunicipioETransparencia muni = (MunicipioETransparencia) this.getConector().getMunicipio();
		
		// Preencher os dados de login. O campo password eh o codigo de contribuinte
		setValue("Login/CodigoUsuario", this.getConector().getParam("login"));
		setValue("Login/CodigoContribuinte", this.getConector().getParam("password"));

		setValue("SDTRPS/CPFCNPJ", this.getCNPJ());
		setValue("SDTRPS/Versao", "2.00");

		return this.builder.getRootElement().getOwnerDocument();
	}

	@Override
	public RPS novoRPS(int iNumero, String stringSerie, int iTipo) {
		// The counter is incremented before use, so the first RPS gets sequence 1.
		this.rpsCount++;
		RPSETransparencia rps = new RPSETransparencia(this.builder, this, iNumero, stringSerie, iTipo, this.rpsCount);
		this.rpss.add(rps);
		return rps;
	}

	@Override
	public void setOptanteSIMPLES(Date dtOpcao, double dAliquota, String stringAnexos) {
		// 1° Data de adesão ao simples nacional
		setValue("SDTRPS/DtAdeSN", dtOpcao);

		// 2° Aliquota do simples nacional
		setValue("SDTRPS/AlqIssSN_IP", dAliquota);

		this.simplesNacional = true;
	}

	@Override
	public Element getListaRPS() {
		return this.ListaRps;
	}

	@Override
	protected void finalizeXML() {
		// These are sentinels: start at now and end at the epoch, so any emission date replaces
		// them. With no RPS the period runs from now back to the epoch, and Ano/Mes come from the
		// current date.
		Date dtIni = new Date();
		Date dtFin = new Date(0);

		double dValorNFS     = 0;
		double dValorISS     = 0;
		double dValorDed     = 0;
		double dValorIssRet  = 0;
		double dValorTributos= 0;
		int iQTDTributos     = 0;
		int iTipoTrib        = 0;
		
		for (RPSETransparencia rps : this.rpss) {
			// Periodo do lote
			if (dtIni.after(rps.getDataEmissao())) {
				dtIni = rps.getDataEmissao();
			}
			if (dtFin.before(rps.getDataEmissao())) {
				dtFin = rps.getDataEmissao();
			}

			// Somatoria dos valores
			dValorNFS += rps.getValorNFS();
			dValorISS += rps.getValorISS();
			dValorDed += rps.getValorDed();
			dValorIssRet += rps.getValorIssRetido();
			dValorTributos += rps.getValorTributos();
			iQTDTributos += rps.getQtdTributos();
			
			// Only the last RPS's tributacao type survives. Simples nacional overrides it with 4
			// below.
			iTipoTrib = rps.getTipoTributacao();
		}

		// Preencher as informacoes do periodo
		this.setValue("SDTRPS/Ano", dtIni.getYear() + 1900);
		this.setValue("SDTRPS/Mes", dtIni.getMonth() + 1);
		this.setValue("SDTRPS/DTIni", dtIni);
		this.setValue("SDTRPS/DTFin", dtFin);

		// Tipo de tributacao (4 - SIMPLES)
		this.setValue("SDTRPS/TipoTrib", this.simplesNacional ? 4 : iTipoTrib);

		// Preencher os totais dos RPS
		this.setValue("SDTRPS/Reg90/QtdRegNormal", this.rpss.size());

		// Somatorizar valores de cada registro
		this.setValue("SDTRPS/Reg90/ValorNFS", dValorNFS);
		this.setValue("SDTRPS/Reg90/ValorISS", dValorISS);
		this.setValue("SDTRPS/Reg90/ValorDed", dValorDed);
		this.setValue("SDTRPS/Reg90/ValorIssRetTom", dValorIssRet);
		this.setValue("SDTRPS/Reg90/QtdReg30", iQTDTributos);

		// O ValorTributos soma os tributos dos RPS e o ISS retido
		this.setValue("SDTRPS/Reg90/ValorTributos", dValorTributos + dValorIssRet);
	}

	/**
	 * Totals are recomputed from the current RPS list on every call, before the XML is serialized.
	 */
	@Override
	public String getXML(boolean assinar) throws Exception {
		// Finalizar o XML
		this.finalizeXML();

		// Gerar o XML do LOTE
		return this.builder.getXML();
	}

	/**
	 * Every path is relative to the Sdt_processarpsin root.
	 */
	private void setValue(String stringPath, Object oValue) {
		this.builder.setValue("Sdt_processarpsin/" + stringPath, oValue, null);
	}
}
