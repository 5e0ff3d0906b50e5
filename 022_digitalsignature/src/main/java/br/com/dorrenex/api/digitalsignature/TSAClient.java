/*
 * Gets an RFC 3161 time-stamp token for some bytes: getTimeStampToken hashes them with the given
 * MessageDigest, builds a request with a random nonce, posts it through getTSAResponse and checks
 * the answer against the request before returning the token. CreateSignatureBase calls it once for
 * each signature value.
 */
package br.com.dorrenex.api.digitalsignature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * RFC 3161 client: asks the time-stamp server at the URL for a token over the digest of the
 * given bytes (HTTP POST application/timestamp-query).
 */
public class TSAClient {

	private final URL url;
	private final MessageDigest digest;

	public TSAClient(URL url, String username, String password, MessageDigest digest) {
		this.url = url;
		this.digest = digest;
	}

	public TimeStampToken getTimeStampToken(byte[] content) throws IOException {
		// The digest object lives as long as the client, so it is reset before hashing each
		// content.
		digest.reset();
		byte[] hash = digest.digest(content);

		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		// Asks the server to include its certificate in the token.
		generator.setCertReq(true);
		// A fresh random nonce for each request, which validate below checks the response echoes.
		BigInteger nonce = BigInteger.valueOf(new SecureRandom().nextLong());
		TimeStampRequest request = generator.generate(NISTObjectIdentifiers.id_sha256, hash, nonce);

		byte[] answer = getTSAResponse(request.getEncoded());
		try {
			TimeStampResponse response = new TimeStampResponse(answer);
			// validate checks a returned token against this request's nonce and imprint and throws
			// TSPException on a mismatch; a rejected response carries no token and is caught by
			// the null check below.
			response.validate(request);
			TimeStampToken token = response.getTimeStampToken();
			if (token == null) {
				throw new IOException("Resposta do servidor de carimbo de tempo sem token: " + response.getStatusString());
			}
			return token;
		} catch (TSPException e) {
			throw new IOException(e);
		}
	}

	private byte[] getTSAResponse(byte[] request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/timestamp-query");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request);
		}
		// Any status other than 200 fails before the body is read, with the URL in the message.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("Servidor de carimbo de tempo respondeu HTTP " + connection.getResponseCode() + " (" + url + ")");
		}
		try (InputStream in = connection.getInputStream()) {
			// readAllBytes needs Java 9 or later.
			return in.readAllBytes();
		}
	}
}
