/*
 * Writes two citizens and one home visit into an e-SUS zip through ThriftExport, then reopens the
 * zip to check its entry names and decodes the first entry with Thrift's compact protocol. Records
 * must be added between createZip and closeZip. A citizen entry is named by its CNS, or otherwise
 * by an MD5 of name and mother's name, plus the record ID. The visit entry is named by its UUID.
 */
package br.com.dorrenex.api.sus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;
import org.junit.Test;

/** Job 9: citizens and a home visit written to the e-SUS zip. */
public class ThriftExportTest {

	@Test
	public void exportaCidadaosEVisita() throws Exception {
		// deleteOnExit removes the temporary zip when the JVM ends.
		File f = File.createTempFile("esus", ".zip");
		f.deleteOnExit();
		ZipOutputStream z = ThriftExport.createZip(f.getPath());
		Map<Object, Object> c1 = new TreeMap<Object, Object>();
		c1.put("ID", 1);
		c1.put("CNS", "898001160660007");
		c1.put("NOME_COMPLETO", "MARIA DA SILVA");
		// Both l2sAddCidadao and addCidadao are used here, and each must produce a .cidadao entry.
		ThriftExport.l2sAddCidadao(z, c1);
		Map<Object, Object> c2 = new TreeMap<Object, Object>();
		c2.put("ID", 2);
		c2.put("NOME_COMPLETO", "JOSE");
		c2.put("NOME_MAE", "ANA");
		ThriftExport.addCidadao(z, c2);
		Map<Object, Object> v = new HashMap<Object, Object>();
		v.put("ID", 93);
		v.put("UUID", "9d8c3ebd-a9c5-4189-a505-0b80a884ac93");
		// Dates are given as year/month/day text with slashes, with a time for the visit and
		// without one for the birth date.
		v.put("DATA_VISITA", "2026/12/17 14:30:00");
		v.put("INDIVIDUO_NASCIMENTO", "1980/05/10");
		v.put("ACOMPANHAMENTOS", Arrays.asList(13));
		v.put("BUSCA_FALTOSOS", new ArrayList<Object>());
		v.put("MOTIVO_VISITA", Arrays.asList(0, 2));
		v.put("DESFECHO", 1);
		ThriftExport.addVisitaDomiciliar(z, v);
		// closeZip must run before the file is read, because closing the ZipOutputStream writes
		// the zip's central directory.
		ThriftExport.closeZip(z);

		try (ZipFile zip = new ZipFile(f)) {
			// The expected list fixes both the names and the order in which the three records were
			// added.
			List<String> nomes = new ArrayList<String>();
			for (ZipEntry e : java.util.Collections.list(zip.entries())) {
				nomes.add(e.getName());
			}
			// without CNS or prontuário, the name is the MD5 of "name-mother"
			assertEquals(Arrays.asList("cns_898001160660007-1.cidadao", "nom_" + md5("JOSE-ANA") + "-2.cidadao",
					"9d8c3ebd-a9c5-4189-a505-0b80a884ac93.esus13"), nomes);
			TCompactProtocol p = new TCompactProtocol(new TIOStreamTransport(zip.getInputStream(zip.getEntry(nomes.get(0)))));
			p.readStructBegin();
			List<String> textos = new ArrayList<String>();
			// Reads fields until STOP and keeps only the strings. Bool fields are read with
			// readBool, because in the compact protocol their value sits in the field header.
			// Every other type is skipped whole.
			for (TField fld = p.readFieldBegin(); fld.type != TType.STOP; fld = p.readFieldBegin()) {
				if (fld.type == TType.STRING) {
					textos.add(p.readString());
				} else if (fld.type == TType.BOOL) {
					p.readBool();
				} else {
					org.apache.thrift.protocol.TProtocolUtil.skip(p, fld.type);
				}
			}
			// This only checks that the texts are present, not which field ids hold them.
			assertTrue(textos.containsAll(Arrays.asList("898001160660007", "MARIA DA SILVA")));
		}
	}

	/**
	 * Pads to 32 hex digits because BigInteger drops leading zeros. getBytes uses the platform
	 * charset.
	 */
	static String md5(String s) throws Exception {
		return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(s.getBytes())));
	}
}
