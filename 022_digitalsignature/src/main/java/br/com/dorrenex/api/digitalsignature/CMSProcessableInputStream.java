/*
 * Presents an input stream as CMS typed content, so a CMS signer can copy the stream's bytes into
 * its output when it calls write.
 */
package br.com.dorrenex.api.digitalsignature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.pdfbox.io.IOUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedData;

class CMSProcessableInputStream implements CMSTypedData {
	
	private InputStream in;
	private final ASN1ObjectIdentifier contentType;
	
	CMSProcessableInputStream(InputStream is) {
		// Uses the CMS data identifier as the default content type.
		this(new ASN1ObjectIdentifier(CMSObjectIdentifiers.data.getId()), is);
	}
	
	CMSProcessableInputStream(ASN1ObjectIdentifier type, InputStream is) {
		contentType = type;
		in = is;
	}
	
	public Object getContent() {
		return in;
	}
	
	public void write(OutputStream out) throws IOException, CMSException {
		// Read the content from the stream
		IOUtils.copy(in, out);
		// The stream is closed after the copy, so any later write would read from a closed stream.
		in.close();
	}
	
	public ASN1ObjectIdentifier getContentType() {
		return contentType;
	}
	
}
