package br.com.dorrenex.api.sefaz.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import br.com.dorrenex.api.sefaz.NativeStandins;

/** SAT commands through JNA against the SAT device stand-in (stubs/native/sat_standin.c). */
public class SATComandosTest {

	private static final String VENDA = "<?xml version=\"1.0\"?><CFe><infCFe versaoDadosEnt=\"0.07\"><ide><CNPJ>11111111111111</CNPJ>"
			+ "<signAC>AC</signAC><numeroCaixa>001</numeroCaixa></ide><emit><CNPJ>61099008000141</CNPJ><IE>111111111111</IE></emit>"
			+ "<dest><CPF>12345678909</CPF></dest><det nItem=\"1\"><prod><cProd>1</cProd><xProd>CAFE</xProd><CFOP>5102</CFOP><uCom>UN</uCom>"
			+ "<qCom>2.0000</qCom><vUnCom>15.90</vUnCom><indRegra>A</indRegra></prod><imposto/></det><total/>"
			+ "<pgto><MP><cMP>01</cMP><vMP>50.00</vMP></MP></pgto></infCFe></CFe>";

	@BeforeClass
	public static void driver() throws Exception {
		// SATComandos loads "x64/SAT"; the path set here must survive its class initialisation
		NativeStandins.addToJnaPath(NativeStandins.build("sat_standin", "libx64/SAT.so"));
		assertEquals("04000", SATComandos.AtivarSAT(0, 1, "12345678", "61099008000141", 35).get("EEEEE"));
	}

	/** Job 4: a sale reply is split into its fields, the CF-e decoded and the time stamp parsed. */
	@Test
	public void saleReplyIsParsed() {
		Map<String, Object> r = SATComandos.EnviarDadosVenda(123456, "12345678", VENDA);
		assertEquals("06000", r.get("EEEEE"));
		assertEquals("123456", r.get("numeroSessao"));
		assertEquals("31.80", r.get("valorTotalCFe"));
		String chave = (String) r.get("chaveConsulta");
		assertTrue(((String) r.get("arquivoCFeBase64")).startsWith("<CFe><infCFe Id=\"" + chave + "\""));
		assertTrue(r.get("timeStamp") instanceof java.util.Date);
		assertTrue(SATUtils.isRespostaSAT((String) r.get("RESPOSTA_COMPLETA")));
	}

	/** A cancel reply has every field of the sale's: the consumer's CPF and a QR signature close it. */
	@Test
	public void cancelReplyIsParsed() {
		String chave = (String) SATComandos.EnviarDadosVenda(0, "12345678", VENDA).get("chaveConsulta");
		Map<String, Object> r = SATComandos.CancelarUltimaVenda(0, "12345678", chave, "<CFeCanc><infCFe chCanc=\"" + chave + "\"/></CFeCanc>");
		assertEquals("07000", r.get("EEEEE"));
		assertEquals("12345678909", r.get("CPFCNPJValue"));
		assertEquals(344, ((String) r.get("assinaturaQRCODE")).length());
		assertTrue(((String) r.get("arquivoCFeBase64")).contains("<dest><CPF>12345678909</CPF></dest>"));
		assertTrue(SATUtils.isRespostaSAT((String) r.get("RESPOSTA_COMPLETA")));
	}

	/** The network settings sent are kept and shown by the status; invalid ones are refused. */
	@Test
	public void networkSettingsAreKept() {
		String fixo = "<config><tipoInter>ETHE</tipoInter><tipoLan>IPFIX</tipoLan><lanIP>10.1.2.3</lanIP><lanMask>255.255.255.0</lanMask>"
				+ "<lanGW>10.1.2.1</lanGW><lanDNS1>10.1.2.1</lanDNS1><lanDNS2>10.1.2.2</lanDNS2></config>";
		assertEquals("12000", SATComandos.ConfigurarInterfaceDeRede(0, "12345678", fixo).get("EEEEE"));
		assertEquals("12010", SATComandos.ConfigurarInterfaceDeRede(0, "12345678", fixo.replace("10.1.2.3", "10.1.2.256")).get("EEEEE"));
		Map<String, Object> st = SATComandos.ConsultarStatusOperacional(0, "12345678");
		assertEquals("IPFIX 10.1.2.3 255.255.255.0 10.1.2.1", st.get("TIPO_LAN") + " " + st.get("LAN_IP") + " " + st.get("LAN_MASK") + " " + st.get("LAN_GW"));
		assertEquals("12000", SATComandos.ConfigurarInterfaceDeRede(0, "12345678", "<config><tipoLan>DHCP</tipoLan></config>").get("EEEEE"));
		assertEquals("DHCP", SATComandos.ConsultarStatusOperacional(0, "12345678").get("TIPO_LAN"));
	}

	/** The option of TrocarCodigoDeAtivacao reaches the driver as a number. */
	@Test
	public void changeCodeSendsTheOptionAsNumber() {
		assertEquals("18000", SATComandos.TrocarCodigoDeAtivacao(0, "12345678", "1", "87654321", "87654321").get("EEEEE"));
		assertEquals("18000", SATComandos.TrocarCodigoDeAtivacao(0, "87654321", "1", "12345678", "12345678").get("EEEEE"));
	}

	/** Sessions asked with 0 get six random digits, never one of the recent ones. */
	@Test
	public void newSessionsAreSixDigitsAndNotReused() {
		java.util.Set<Integer> vistas = new java.util.HashSet<>();
		for (int i = 0; i < 100; i++) {
			int s = SATComandos.proximaSessao(0);
			assertTrue(s >= 100000 && s <= 999999);
			assertTrue(vistas.add(s));
		}
	}
}
