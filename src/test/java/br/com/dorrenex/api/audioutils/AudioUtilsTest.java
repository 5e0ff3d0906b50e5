package br.com.dorrenex.api.audioutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import br.com.dorrenex.api.utils.L2LicenseException;

/** Audio conversion through ffmpeg (Debian ffmpeg); the trial count is per JVM, so the order is fixed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AudioUtilsTest {

	@Test
	public void a_convertsAVoiceNoteToMp3() throws Exception {
		Assume.assumeTrue("ffmpeg not installed", new File("/usr/bin/ffmpeg").canExecute());
		File dir = Files.createTempDirectory("audio").toFile();
		File ogg = new File(dir, "voz.ogg"), mp3 = new File(dir, "voz.mp3");
		Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-c:a", "libopus", ogg.getPath())
				.inheritIO().start();
		assertTrue(p.waitFor() == 0 && ogg.isFile());
		// true only when ffmpeg's exit code was read (it used to be read before the process had ended)
		assertTrue(MakerProxy.l2sAudioUtilsConverteAudioTo(ogg.getPath(), mp3.getPath(), "mp3"));
		byte[] head = Files.readAllBytes(mp3.toPath());
		assertTrue(head.length > 100 && (new String(head, 0, 3, "ISO-8859-1").equals("ID3") || (head[0] & 0xff) == 0xff));
	}

	@Test
	public void b_theEleventhCallWithoutLicenceIsRefused() throws Exception {
		int calls = 0;
		try {
			for (calls = 1; calls <= 11; calls++) {
				assertFalse(MakerProxy.l2sAudioUtilsConverteAudioTo("/nonexistent/in.ogg", "/nonexistent/out.mp3", "mp3", "ffmpeg"));
			}
			fail("no licence check");
		} catch (L2LicenseException e) {
			// 10 free calls per JVM; a_ may have used one
			assertTrue(calls == 10 || calls == 11);
		}
	}
}
