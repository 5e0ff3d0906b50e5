package br.com.dorrenex.api.sap;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import br.com.dorrenex.api.utils.L2Exception;

/** The SAP RFC job through sap/MakerProxy, on the JCo stand-in (com.sap.mw.jco in stubs/). */
public class SapJobsTest {

	/** A connection, past the unlicensed demo refusal: repeat, as its message says. */
	static Object connect() throws Exception {
		for (int i = 0; ; i++) {
			try {
				return MakerProxy.newConnection("100", "00", "sap.example", "RFC", "pw", "PT");
			} catch (L2Exception demo) {
				if (i > 0) throw demo;
			}
		}
	}

	static Map<String, Object> parcelar(Object c, Map<String, Object> in) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return MakerProxy.executeFunction(c, "Z_PARCELAR", in);
			} catch (L2Exception demo) {
				if (i > 0) throw demo;
			}
		}
	}

	@Test
	public void functionIsDescribedExecutedAndItsNumcExportRead() throws Exception {
		Object c = connect();
		Map<String, Object> in = new TreeMap<>();
		in.put("DOCNUM", 1234);
		in.put("TOTAL", "100.00");
		in.put("PARCELAS", 3);
		in.put("PRIMEIRO_VENC", "20270115");
		Map<String, Object> out = parcelar(c, in);
		assertEquals("0000001234", out.get("DOCNUM"));
		assertEquals(3, ((List<?>) out.get("T_PARCELAS")).size());
		assertEquals("33.34", ((Map<?, ?>) ((List<?>) out.get("T_PARCELAS")).get(2)).get("VALOR").toString());
		MakerProxy.disconnect(c);
	}

	/** A date given as text in the form a Date is sent in (yyyy-MM-dd) and a 10-digit NUMC go through whole. */
	@Test
	public void importsGivenAsText() throws Exception {
		Object c = connect();
		Map<String, Object> in = new TreeMap<>();
		in.put("DOCNUM", "9876543210");
		in.put("TOTAL", "90.00");
		in.put("PARCELAS", 3);
		in.put("PRIMEIRO_VENC", "2027-01-15");
		Map<String, Object> out = parcelar(c, in);
		assertEquals("9876543210", out.get("DOCNUM"));
		assertEquals("20270315", new SimpleDateFormat("yyyyMMdd").format((Date) out.get("ULTIMO_VENC")));
		MakerProxy.disconnect(c);
	}

	/** JCo 3: the destination file, password and all, is not left in the working directory; connecting again still works. */
	@Test
	public void jco3LeavesNoDestinationFileAndConnectsAgain() throws Exception {
		for (File f : new File(".").listFiles((d, n) -> n.startsWith("webrun-jco"))) f.delete();
		for (int i = 0; i < 2; i++) {
			SAPHandler3 h = new SAPHandler3();
			h.connect("100", "RFC", "pw", "PT", "sap.example", "00");
			assertEquals(0, new File(".").listFiles((d, n) -> n.startsWith("webrun-jco")).length);
			Map<String, Object> in = new TreeMap<>();
			in.put("DOCNUM", 1234);
			in.put("TOTAL", "100.00");
			in.put("PARCELAS", 3);
			in.put("PRIMEIRO_VENC", "20270115");
			assertEquals("0000001234", h.execute("Z_PARCELAR", in).get("DOCNUM"));
			h.disconnect();
		}
	}

	@Test
	public void unlicensedUseIsRefusedOnceInSevenCalls() throws Exception {
		int refused = 0;
		for (int i = 0; i < 7; i++) {
			try {
				MakerProxy.disconnect(MakerProxy.newConnection("100", "00", "sap.example", "RFC", "pw", "PT"));
			} catch (L2Exception demo) {
				refused++;
			}
		}
		assertEquals(1, refused);
	}
}
