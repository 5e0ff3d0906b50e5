/*
 * Runs the printer commands through HttpHandler with the printer's output sent to a temp file, and
 * compares the bytes that each print mode leaves in that file. Class setup points the
 * standin.printer.file and standin.printer.name properties at that file and at PRINTER, and class
 * teardown puts back the values they held before. Each print empties the file first and asks for a
 * synchronous job, so the file holds exactly one job when it is read back.
 */
package br.com.dorrenex.api.printer.renders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.dorrenex.api.httpcmd.HttpResponse;
import br.com.dorrenex.api.printer.HttpHandler;

/**
 * The printer agent (port 47907) printing text on a raw printer: the javax.print stand-in of stubs/print
 * (-Dstandin.printer.file), whose port is a file.
 */
public class PrinterAgentTest {

	private static final String PRINTER = "L2S-TEXTO";
	private static File porta;
	private static String oldFile, oldName;

	@BeforeClass
	public static void printer() throws Exception {
		porta = File.createTempFile("printer", ".bin");
		// System.setProperty returns the earlier value, or null if the property was unset, and
		// that value is kept so restore can undo the change.
		oldFile = System.setProperty("standin.printer.file", porta.getPath());
		oldName = System.setProperty("standin.printer.name", PRINTER);
	}

	@AfterClass
	public static void restore() {
		restore("standin.printer.file", oldFile);
		restore("standin.printer.name", oldName);
	}

	private static void restore(String key, String value) {
		// A null earlier value means the property was absent, and setProperty does not accept
		// null, so the property is cleared instead.
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	private static HttpResponse call(String command, String... kv) {
		Map<String, String> params = new TreeMap<>();
		// The varargs are read as key/value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < kv.length; i += 2)
			params.put(kv[i], kv[i + 1]);
		return new HttpHandler().handler("/printer/" + command, params);
	}

	private static byte[] printed(String mode) throws Exception {
		// Truncating the file first keeps earlier jobs out of the bytes read back, and sync=true
		// is passed so the file can be read as soon as the call returns.
		Files.write(porta.toPath(), new byte[0]);
		assertEquals("true", call("l2sPrinterPrintTEXT2", "rawText", "A\nB", "printerName", PRINTER, "mode", mode, "sync", "true").getContent());
		return Files.readAllBytes(porta.toPath());
	}

	/**
	 * Strings become their US-ASCII bytes and Integers become single bytes, so escape sequences
	 * can be written inline: bytes(0x1B, "@") gives the two bytes 1B 40.
	 */
	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts)
			if (p instanceof String)
				out.writeBytes(((String) p).getBytes(StandardCharsets.US_ASCII));
			else
				out.write((Integer) p);
		return out.toByteArray();
	}

	@Test
	public void listsPrintersAndPrintsText() throws Exception {
		assertTrue(call("l2sPrinterGetPrintersList").getContent().contains("\"" + PRINTER + "\""));
		assertArrayEquals(bytes("A\nB\f"), printed("FILE"));
		// ESCP and ESCP24 differ only in the byte after ESC 3, which is 36 against 30, and both
		// modes turn each \n into \r\n before the closing form feed.
		assertArrayEquals(bytes(0x1B, "@", 0x1B, "3", 36, "A\r\nB\f"), printed("ESCP"));
		assertArrayEquals(bytes(0x1B, "@", 0x1B, "3", 30, "A\r\nB\f"), printed("ESCP24"));
		assertArrayEquals(bytes("A\nB"), printed("RAW"));
		// any other mode: the text job, with the trial banner in front
		assertTrue(new String(printed("TEXTO"), StandardCharsets.US_ASCII).endsWith("VERSAO TRIAL\n\rA\nB"));
	}

	/** Job waits are given in milliseconds. */
	@Test(timeout = 10000)
	public void waitsCountMilliseconds() throws Exception {
		// Under the 10-second timeout, a 300 or a 1500 taken as seconds would fail the test, while
		// as milliseconds both fit well inside it.
		assertEquals(PrinterMonitor.STARTED, new PrinterMonitor(300).waitJobFinish());
		BaseRender.waitForPrintJob(PRINTER, 1500);
	}

	/** A plain path (as a downloaded PDF gets) is read as a file. */
	@Test
	public void readsAPlainFilePath() throws Exception {
		assertNotNull(BaseRender.getFileContentStream(porta.getAbsolutePath()));
	}
}
