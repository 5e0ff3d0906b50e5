/*
 * Checks helper rules of the NFS-e package with fixed inputs: the IBGE check digit and code and
 * name lookups on Municipio, the choice of a per-standard Municipio subclass from a code,
 * day-first date parsing and XML escaping in Util, and how the reply parsers of two standards
 * count messages. Each method stands alone, and the reply cases only call the parser of an object
 * built with null constructor arguments.
 */
package br.com.dorrenex.api.nfse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;

import org.junit.Test;

import br.com.dorrenex.api.nfse.padrao.ginfes.MunicipioGINFESv3;
import br.com.dorrenex.api.nfse.padrao.smarapd.MunicipioSmarapd;
import br.com.dorrenex.api.nfse.padrao.systempro.MunicipioSYSTEMPRO;
import br.com.dorrenex.api.utils.L2Exception;

/** Rules the NFS-e jobs rest on: IBGE codes, the registry, escaping. */
public class NFSeRulesTest {

	@Test
	public void ibgeCheckDigitAndLookups() {
		// Each call gives the seventh digit for a six-digit code: 420540 gives 7, so the full code
		// is 4205407, the same code the name lookup below resolves.
		assertEquals("7", Municipio.getDvCodIBGE(420540));
		assertEquals("0", Municipio.getDvCodIBGE(352530));
		assertEquals("8", Municipio.getDvCodIBGE(350570));
		// A six-digit code alone is completed with its check digit (350570 becomes 3505708, as
		// asserted above); a name written in lower case and without accents still matches, but
		// only inside the given state, so the same name under RJ gives null.
		assertEquals("3505708", Municipio.getCodIBGE("350570", null));
		assertEquals("3550308", Municipio.getCodIBGE("sao paulo", "SP"));
		assertNull(Municipio.getCodIBGE("Sao Paulo", "RJ"));
		assertEquals("Florianópolis", Municipio.getNomeMunicipio(4205407));
	}

	@Test
	public void registryChoosesByStandardAndRefusesUnknown() throws Exception {
		// Code 3548708 resolves to the GINFES v3 subclass; an unregistered code throws L2Exception
		// with the code in its message instead of returning null.
		assertTrue(Municipio.get(3548708) instanceof MunicipioGINFESv3);
		try {
			Municipio.get(1234567);
			fail("unknown municipality");
		} catch (L2Exception e) {
			assertTrue(e.getMessage().contains("1234567"));
		}
	}

	@Test
	public void dateTimeWithOneDigitHour() throws Exception {
		// strToDate reads day before month and accepts an hour with no leading zero, so 05/03/2024
		// 9:15:00 must equal 5 March 2024 at 09:15.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 09:15:00"), Util.strToDate("05/03/2024 9:15:00"));
	}

	@Test
	public void xmlEscapingRoundTrip() {
		// The markup characters become named entities and the non-ASCII é becomes the decimal
		// reference &#233;; unescaping the result must give back the exact input.
		String s = "a<b & \"c\" 'd' é";
		String e = Util.escapeXMLString(s);
		assertEquals("a&lt;b &amp; &quot;c&quot; &apos;d&apos; &#233;", e);
		assertEquals(s, Util.unescapeXMLString(e));
		// The unknown entity &x; must come through unescaping untouched; turning any A back into
		// &#x41; lets the hex reference be either kept or decoded without failing the comparison.
		assertEquals("&x; &#x41;", Util.unescapeXMLString("&x; &#x41;").replace("A", "&#x41;"));
	}

	@Test
	public void systemProCountsAMessageOfAPrefixedListOnce() throws Exception {
		// The list element carries the ns2 prefix while its MensagemRetorno children use the
		// default namespace, which is bound to the same URI; the one message must be counted once.
		String resposta = "<ns2:ConsultarLoteRpsResposta xmlns:ns2=\"http://www.abrasf.org.br/nfse.xsd\" xmlns=\"http://www.abrasf.org.br/nfse.xsd\"><ns2:ListaMensagemRetorno>"
				+ "<MensagemRetorno><Codigo>E4</Codigo><Mensagem>Lote não encontrado</Mensagem></MensagemRetorno></ns2:ListaMensagemRetorno></ns2:ConsultarLoteRpsResposta>";
		MunicipioSYSTEMPRO m = new MunicipioSYSTEMPRO(4205407, null, null, new java.util.TreeMap<String, Object>());
		// The reply is escaped and wrapped in a return element, which the parser has to unwrap
		// before it reads the messages.
		assertEquals(1, m.processarMensagemRetorno("<r><return>" + Util.escapeXMLString(resposta) + "</return></r>").get("QTD_MENSAGENS"));
	}

	@Test
	public void smarapdReplyWithoutReceiptCountsItsErrors() throws Exception {
		String resposta = "<retorno><ListaMensagemRetorno><MensagemRetorno><Codigo>E10</Codigo><Mensagem>Senha inválida</Mensagem></MensagemRetorno></ListaMensagemRetorno></retorno>";
		// A reply with a message list and no receipt gives the error count under
		// QTD_MENSAGENS_ERRO and the first message's text under MSG1_MENSAGEM.
		java.util.Map<String, Object> m = new MunicipioSmarapd(3551702, null, null).processarMensagemRetorno("<ns2:nfdSaidaResponse xmlns:ns2=\"http://webservices.sil.com/\"><return>" + Util.escapeXMLString(resposta) + "</return></ns2:nfdSaidaResponse>");
		assertEquals(1, m.get("QTD_MENSAGENS_ERRO"));
		assertEquals("Senha inválida", m.get("MSG1_MENSAGEM"));
	}
}
