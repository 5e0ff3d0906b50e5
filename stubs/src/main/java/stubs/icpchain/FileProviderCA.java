package stubs.icpchain;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.demoiselle.signer.core.ca.provider.ProviderCA;

/**
 * STAND-IN for the ICP-Brasil chain provider of the Demoiselle signer (the chain-icp-brasil
 * artifact, which lists the real ICP-Brasil authorities): the CA certificates come from the PEM or
 * DER files named in the setting -Dsigner.test.cas=file1[,file2...] (e.g. a test CA made at run
 * time). Without the setting it lists none. Found by Demoiselle through
 * META-INF/services/org.demoiselle.signer.core.ca.provider.ProviderCA.
 */
public class FileProviderCA implements ProviderCA {

	@Override
	public String getName() {
		return "CAs de arquivo (stand-in): " + System.getProperty("signer.test.cas", "");
	}

	@Override
	public Collection<X509Certificate> getCAs() {
		List<X509Certificate> cas = new ArrayList<X509Certificate>();
		String files = System.getProperty("signer.test.cas", "");
		for (String file : files.split(",")) {
			if (file.trim().isEmpty()) continue;
			try (InputStream in = new FileInputStream(file.trim())) {
				for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
					cas.add((X509Certificate) c);
				}
			} catch (Exception e) {
				throw new IllegalStateException("CA de teste ilegível: " + file, e);
			}
		}
		return cas;
	}
}
