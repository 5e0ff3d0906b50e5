/*
 * Declares the contract for writing a CAdES signature of an input file to an output file.
 */
package br.com.dorrenex.api.digitalsignature;

import br.com.dorrenex.api.icp.X509CertParts;

import java.io.File;

public interface CadesSignerAbs {
	public void sign(X509CertParts xc, File inputFile, String policyVersion, File outFile) throws Exception;
}
