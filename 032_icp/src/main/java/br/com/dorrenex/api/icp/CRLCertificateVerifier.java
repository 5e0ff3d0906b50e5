/*
 * Checks whether an X.509 certificate is revoked by the CRL named in its cRLDistributionPoints
 * extension, and reports the outcome as a map instead of throwing. validate drives the flow:
 * getCrlUri (using getExtensionValue) finds the first URI, getCrl and requestCRL download and
 * parse the list, validateCRL checks the list against the issuer and the validation date, and the
 * certificate's serial number is then looked up in it. Failures at any step return early with
 * SITUACAO and SITUACAO_DETALHES explaining why. Output goes to standard output, and debug, info
 * and trace output is off while DEBUG is false.
 */
package br.com.dorrenex.api.icp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.NoSuchParserException;
import org.bouncycastle.x509.util.StreamParsingException;

public class CRLCertificateVerifier {

	/**
	 * With this false, logInfo, logTrace and logDebug return at once, while logWarn and both
	 * logError overloads still print.
	 */
	private static final boolean DEBUG = false;
	
	/**
	 * Starts from SITUACAO "DESCONHECIDO" and VALIDO false, so every early return means "not
	 * valid". Later steps overwrite or add keys in the TreeMap, which keeps the keys sorted. The
	 * result is never null. Any exception caught at the end keeps whatever entries were already
	 * set and puts the exception message into SITUACAO_DETALHES.
	 */
	public Map<String, Object>  validate(X509Certificate certificate, List<X509Certificate> certificados, Date validationDate) {
		Map<String, Object> status = new TreeMap<String, Object>();
		status.put("SITUACAO", "DESCONHECIDO");
		status.put("VALIDO", false);

		try {
			// Without an issuer certificate the CRL signature cannot be checked, so the status
			// stays unknown rather than invalid.
			if (certificados == null || certificados.size() == 0) {
				status.put("SITUACAO", "DESCONHECIDO");
				status.put("SITUACAO_DETALHES", "As informações sobre o emitente do certificado não estão disponíveis.");
				return status;
			}

			// Only the first element is used, and it must be the issuer of certificate, so the order of the
			// list matters.
			X509Certificate issuerCertificate = certificados.get(0);

			final Principal subject = certificate.getSubjectX500Principal();

			// Null when the extension is missing, unreadable or has no full-name URI. Nothing is
			// downloaded in that case.
			String crlURL = getCrlUri(certificate);
			if (crlURL == null) {
				logError("CRL's URL for '" + subject + "' is empty");
				status.put("SITUACAO_DETALHES", "URLs de verificação de certificados revogados (CRL) para o certifcado '" + subject + "' não está preenchida.");
				return status;
			}

			logDebug("CRL's URL for '" + subject + "' is '" + crlURL + "'");
			// Recorded before the download so the caller can see which URL was tried even if a
			// later step fails.
			status.put("CRL_URL", crlURL);
			// Get CRL
			X509CRL x509crl = getCrl(crlURL);
			// getCrl returns null for a non-HTTP(S) URL or a failed download, and validateCRL
			// rejects null. So both cases end here as INVALIDO, not DESCONHECIDO.
			if (!validateCRL(x509crl, certificate, issuerCertificate, validationDate)) {
				logError("The CRL is not valid!");
				status.put("SITUACAO", "INVALIDO");
				status.put("SITUACAO_DETALHES", "A CRL do certificado não é válida.");
				return status;
			}

			// The lookup uses the serial number alone. Issuer matching relies on validateCRL
			// having already tied this CRL to issuerCertificate.
			X509CRLEntry crlEntry = x509crl.getRevokedCertificate(certificate.getSerialNumber());
			if (crlEntry == null) {
				logDebug("CRL status is valid for '" + subject + "'");
				status.put("SITUACAO", "VALIDO");
				status.put("SITUACAO_DETALHES", "A situação do certificado no CRL é válida!");
				status.put("VALIDO", true);
			} else {

				// A revocation that took effect after validationDate does not count. If the CRL
				// lists a revocation at a later instant than the date being checked, the
				// certificate is reported VALIDO, and the revocation date and reason are still
				// recorded.
				if (crlEntry.getRevocationDate().after(validationDate)) {
					logWarn("CRL revocation time after the validation date, the certificate '" + subject + "' was valid at " + validationDate);
					status.put("SITUACAO", "VALIDO");
					status.put("SITUACAO_DETALHES", "A situação do certificado no CRL é válida para a data informada!");
					status.put("REVOGACAO_DATA", crlEntry.getRevocationDate());
					if (crlEntry.getRevocationReason() != null) {
						status.put("REVOGACAO_MOTIVO", crlEntry.getRevocationReason().name());
						// Both the enum constant's name and its ordinal are stored, so callers can
						// show or compare the reason either way.
						status.put("REVOGACAO_MOTIVO_ID", crlEntry.getRevocationReason().ordinal());
					}
					status.put("VALIDO", true);
					status.put("CRL_DATA", x509crl.getThisUpdate());
				} else {
					logInfo("CRL for certificate '" + subject + "' is revoked since " + crlEntry.getRevocationDate());
					// Both DATA_REVOGACAO and REVOGACAO_DATA hold the same revocation date in this
					// branch. Only REVOGACAO_DATA is set in the later-revocation branch.
					status.put("DATA_REVOGACAO", crlEntry.getRevocationDate());
					status.put("SITUACAO", "REVOGADO");
					status.put("SITUACAO_DETALHES", "O certificado foi revogado no CRL antes da data verificada.");
					status.put("REVOGACAO_DATA", crlEntry.getRevocationDate());
					if (crlEntry.getRevocationReason() != null) {
						status.put("REVOGACAO_MOTIVO", crlEntry.getRevocationReason().name());
						status.put("REVOGACAO_MOTIVO_ID", crlEntry.getRevocationReason().ordinal());
					}

					status.put("CRL_DATA", x509crl.getThisUpdate());
				}
			}

		} catch (Exception ex) {
			logError("CRL exception: ", ex);
			status.put("SITUACAO_DETALHES", ex.getLocalizedMessage());
		}
		return status;
	}

	/**
	 * Printed regardless of DEBUG.
	 */
	private void logWarn(String text) {
		System.out.println("CRL WARN: " + text);
	}

	private void logInfo(String text) {
		if (!DEBUG) {
			return;
		}
		System.out.println("CRL INFO: " + text);
	}

	private void logTrace(String text) {
		if (!DEBUG) {
			return;
		}

		System.out.println("CRL TRACE: " + text);
	}

	private void logDebug(String text) {
		if (!DEBUG) {
			return;
		}

		System.out.println("CRL DEBUG: " + text);
	}

	private void logError(String text) {
		System.out.println("CRL ERRO: " + text);
	}

	/**
	 * The message goes to standard output, and the stack trace goes to standard error through
	 * printStackTrace.
	 */
	private void logError(String text, Exception ex) {
		System.out.println("CRL ERRO: " + text);
		ex.printStackTrace();
	}

	/**
	 * Runs checks in order and returns false on the first failure: a CRL is present, its issuer
	 * name equals the issuer certificate's subject, its signature verifies with that certificate's
	 * public key, it is not past nextUpdate at validationDate, and the issuer has KeyUsage with
	 * cRLSign set.
	 */
	private boolean validateCRL(X509CRL x509crl, X509Certificate certificate, X509Certificate issuerCertificate, Date validationDate) {
		final Principal subject = certificate.getSubjectX500Principal();

		if (x509crl == null) {
			logError("No CRL found for certificate '" + subject + "'");
			return false;
		}

		// Check if CRL is signed by the issuer certificate
		final Principal issuerCertificateSubject = issuerCertificate.getSubjectX500Principal();
		final Principal issuerX500Principal = x509crl.getIssuerX500Principal();
		// This compares distinguished names only. The signature check below is what proves the
		// issuer key actually signed the list.
		if (!issuerX500Principal.equals(issuerCertificateSubject)) {
			logError("The CRL must be signed by the issuer '" + subject + "' but instead is signed by '" + issuerX500Principal + "'");
			return false;
		}

		try {
			// verify throws on a signature mismatch as well as on key or provider problems. All of
			// these are treated as an invalid CRL.
			x509crl.verify(issuerCertificate.getPublicKey());
		} catch (Exception ex1) {
			logError("The signature verification for CRL cannot be performed", ex1);
			return false;
		}

		logDebug("CRL validationDate: " + validationDate);
		logDebug("CRL nextUpdate: " + x509crl.getThisUpdate());
		logDebug("CRL thisUpdate: " + x509crl.getNextUpdate());

		// A CRL without nextUpdate is accepted at any date. Otherwise, a validationDate strictly
		// later than nextUpdate rejects it, while a date equal to nextUpdate passes. thisUpdate is
		// not compared.
		if (x509crl.getNextUpdate() != null) {
			if (validationDate.after(x509crl.getNextUpdate())) {
				logError("CRL is too old");
				return false;
			}
		}

		// getKeyUsage returns null when the issuer certificate has no KeyUsage extension. That
		// counts as not authorised to sign CRLs.
		if (issuerCertificate.getKeyUsage() == null) {
			logError("There is no KeyUsage extension for certificate '" + subject + "'");
			return false;
		}

		/*
		 * Index 6 of the KeyUsage bits is cRLSign, which must be asserted when the subject public key is used to verify a
		 * signature on a CRL.
		 */
		if (!issuerCertificate.getKeyUsage()[6]) {
			logError("cRLSign bit is not set for CRL certificate'" + subject + "'");
			return false;
		}

		return true;
	}

	private X509CRL getCrl(String url) throws CertificateException,
			CRLException, NoSuchProviderException, NoSuchParserException,
			StreamParsingException, MalformedURLException, IOException,
			ExecutionException {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			logError("It's possbiel to downloid CRL via HTTP and HTTPS only");
			return null;
		}

		return requestCRL(url);
	}

	/**
	 * Returns null when the download fails with an IOException, including a bad URL or an HTTP
	 * error status. Parse failures from generateCRL propagate as CertificateException or
	 * CRLException and reach validate's catch.
	 */
	private X509CRL requestCRL(String crlURL) throws IOException,
			MalformedURLException, CertificateException, CRLException {
		HttpURLConnection con = (HttpURLConnection) new URL(crlURL)
				.openConnection();
		X509CRL x509crl = null;
		try {
			// Caching is disabled so each check fetches the CRL afresh.
			con.setUseCaches(false);

			InputStream in = con.getInputStream();

			try {

				// init the X509 CertificateFactory
				final CertificateFactory certificateFactory = CertificateFactory
						.getInstance("X.509");
				x509crl = (X509CRL) certificateFactory.generateCRL(in);
				logDebug("CRL size: " + x509crl.getEncoded().length + " bytes");

			} finally {
				// The stream is closed whether or not parsing succeeds, and the outer finally then
				// releases the connection.
				IOUtils.closeQuietly(in);
			}

		} catch (IOException ex) {
			logError("Failed to download CRL from '" + crlURL + "'", ex);
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return x509crl;
	}

	private BigInteger getCrlNumber(X509CRL crl) throws IOException {

		byte[] crlNumberExtensionValue = crl.getExtensionValue(X509Extensions.CRLNumber.getId());

		if (crlNumberExtensionValue == null) {
			return null;
		}

		DEROctetString crlNumberOctetString = (DEROctetString) new ASN1InputStream(new ByteArrayInputStream(crlNumberExtensionValue)).readObject();

		byte[] octets = crlNumberOctetString.getOctets();
		ASN1Integer crlNumberDER = (ASN1Integer) new ASN1InputStream(octets).readObject();
		return crlNumberDER.getPositiveValue();
	}

	/**
	 * Walks the distribution points in order and returns the first uniformResourceIdentifier found
	 * in a full-name point. Relative names and other GeneralName types are skipped. Returns null
	 * when the extension is absent or unreadable, or when no URI is found.
	 */
	public String getCrlUri(X509Certificate certificate) throws IOException {

		final ASN1Primitive obj;

		try {
			obj = getExtensionValue(certificate, Extension.cRLDistributionPoints.getId());
		} catch (IOException ex) {
			logError("Failed to get CRL URL", ex);
			return null;
		}

		if (obj == null) {
			return null;
		}

		CRLDistPoint distPoint = CRLDistPoint.getInstance(obj);

		for (DistributionPoint dp : distPoint.getDistributionPoints()) {

			DistributionPointName distributionPointName = dp.getDistributionPoint();

			if (distributionPointName.getType() == DistributionPointName.FULL_NAME) {

				GeneralNames generalNames = (GeneralNames) distributionPointName.getName();

				final GeneralName[] names = generalNames.getNames();
				for (GeneralName name : names) {
					if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
						// The URI choice is implicitly tagged, so the IA5String is read with
						// explicit set to false.
						DERIA5String derStr = DERIA5String.getInstance((ASN1TaggedObject) name.toASN1Primitive(), false);
						// The first URI is returned even when it is not HTTP(S). getCrl then
						// refuses it, and later distribution points are not tried.
						return derStr.getString();
					}
				}
			}
		}

		return null;
	}

	/**
	 * X509Certificate.getExtensionValue returns the DER OCTET STRING wrapping the extension value.
	 * The first read unwraps that layer, and the second read parses the extension's own ASN.1
	 * structure.
	 */
	private static ASN1Primitive getExtensionValue(X509Certificate x509Cert, String oid) throws IOException {

		byte[] bytes = x509Cert.getExtensionValue(oid);
		if (bytes == null) {
			return null;
		}
		ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(bytes));
		ASN1OctetString octs = (ASN1OctetString) aIn.readObject();
		aIn = new ASN1InputStream(new ByteArrayInputStream(octs.getOctets()));
		return aIn.readObject();
	}

}
