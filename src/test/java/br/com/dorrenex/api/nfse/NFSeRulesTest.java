package br.com.dorrenex.api.nfse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import br.com.dorrenex.api.nfse.padrao.ginfes.MunicipioGINFESv3;
import br.com.dorrenex.api.nfse.utils.ValidaCNPJ;
import br.com.dorrenex.api.nfse.xml.XmlUtils;
import br.com.dorrenex.api.utils.L2Exception;

/** Rules the NFS-e jobs rest on: IBGE codes, the registry, escaping, DOM lookups, CNPJ. */
public class NFSeRulesTest {

	@Test
	public void ibgeCheckDigitAndLookups() {
		assertEquals("7", Municipio.getDvCodIBGE(420540));
		assertEquals("0", Municipio.getDvCodIBGE(352530));
		assertEquals("8", Municipio.getDvCodIBGE(350570));
		assertEquals("3505708", Municipio.getCodIBGE("350570", null));
		assertEquals("3550308", Municipio.getCodIBGE("sao paulo", "SP"));
		assertNull(Municipio.getCodIBGE("Sao Paulo", "RJ"));
		assertEquals("Florianópolis", Municipio.getNomeMunicipio(4205407));
	}

	@Test
	public void registryChoosesByStandardAndRefusesUnknown() throws Exception {
		assertTrue(Municipio.get(3548708) instanceof MunicipioGINFESv3);
		try {
			Municipio.get(1234567);
			fail("unknown municipality");
		} catch (L2Exception e) {
			assertTrue(e.getMessage().contains("1234567"));
		}
	}

	@Test
	public void xmlEscapingRoundTrip() {
		String s = "a<b & \"c\" 'd' é";
		String e = Util.escapeXMLString(s);
		assertEquals("a&lt;b &amp; &quot;c&quot; &apos;d&apos; &#233;", e);
		assertEquals(s, Util.unescapeXMLString(e));
		assertEquals("&x; &#x41;", Util.unescapeXMLString("&x; &#x41;").replace("A", "&#x41;"));
	}

	@Test
	public void childLookupIsDepthFirstAndPrefixTolerant() throws Exception {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream("<r><a><ns:Codigo>E1</ns:Codigo></a><Codigo>E2</Codigo></r>".getBytes("UTF-8")));
		assertEquals("E1", XmlUtils.getChildNodeValue(d.getDocumentElement(), "Codigo"));
		assertNull(XmlUtils.getChildNode(d.getDocumentElement(), "Mensagem"));
	}

	@Test
	public void cnpjCheckDigits() {
		assertTrue(ValidaCNPJ.isCNPJ("11.222.333/0001-81"));
		assertFalse(ValidaCNPJ.isCNPJ("11.222.333/0001-82"));
		assertFalse(ValidaCNPJ.isCNPJ("00000000000000"));
	}
}
