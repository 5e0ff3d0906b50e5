/*
 * Gets a CadesSigner implementation by reflection and passes the signing request to it unchanged.
 */
package br.com.dorrenex.api.digitalsignature;

import br.com.dorrenex.api.icp.X509CertParts;

import java.io.File;

public class CadesSignerImpl {
	public static void execute(X509CertParts xc, File inputFile, String policyVersion, File outputFile) throws Exception {
	    // The signer implementation is loaded by class name at runtime
	    CadesSignerAbs instance = (CadesSignerAbs)(Class.forName("br.com.dorrenex.api8.digitalsignature.CadesSigner").getConstructor(String.class)).newInstance("");
		// The four arguments go through as given. Any exception from loading, constructing or
		// signing reaches the caller.
		instance.sign(xc, inputFile, policyVersion, outputFile);
	}
}
