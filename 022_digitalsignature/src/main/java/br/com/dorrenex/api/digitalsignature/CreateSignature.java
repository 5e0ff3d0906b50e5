package br.com.dorrenex.api.digitalsignature;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;

/**
 * Signs PDFs with detached PKCS#7 signatures. A visible stamp is added only after exibirAssinatura
 * has been called.
 */
public class CreateSignature extends CreateSignatureBase {
	
	private boolean exibirAssinatura = false;
	private String assinaturaX;
	private String assinaturaY;
	private String imagemAssinatura;
	private int paginaAssinatura;
	private Integer assinaturaLargura;
	
	/**
	 * With PDFBox's percentage zoom, -50 halves the stamp image. This undoes the doubling of a
	 * given width.
	 */
	private int imageZoom = -50;
	
	/**
	 * Initialize the signature creator with a keystore and pin that should be used for the
	 * signature.
	 * 
	 * @param keystore is the keystore.
	 * @param pin is the pin for the keystore / private key
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public CreateSignature(KeyStore keystore, char[] pin) throws KeyStoreException, UnrecoverableKeyException,
	NoSuchAlgorithmException, CertificateException, IOException {
		super(keystore, pin);
	}
	
	public CreateSignature(PrivateKey key, X509Certificate certificate) throws KeyStoreException, UnrecoverableKeyException,
	NoSuchAlgorithmException, IOException, CertificateException {
		super(key, certificate);
	}
	
	/**
	 * Signs the given PDF file. Alters the original file on disk.
	 * 
	 * @param inFile the PDF file
	 * @param name the signature name
	 * @param location the signature location
	 * @param reason the signature reason
	 * @param locked whether to lock the document after signing
	 * @throws IOException if the file could not be read
	 * @throws L2Exception 
	 */
	public void signDetached(File inFile, String name, String location, String reason, boolean locked) throws IOException, L2Exception {
		signDetached(inFile, inFile, null, name, location, reason, locked);
	}
	
	/**
	 * Signs the given PDF file.
	 * 
	 * @param inFile input PDF file
	 * @param outFile output PDF file
	 * @param name the signature name
	 * @param location the signature location
	 * @param reason the signature reason
	 * @param locked whether to lock the document after signing
	 * @throws IOException if the file could not be read
	 * @throws L2Exception 
	 */
	public void signDetached(File inFile, File outFile, String name, String location, String reason, boolean locked) throws IOException, L2Exception {
		signDetached(inFile, outFile, null, name, location, reason, locked);
	}
	
	/**
	 * Signs the given PDF file. 
	 * 
	 * @param inFile input PDF file
	 * @param outFile output PDF file
	 * @param tsaClient optional TSA client
	 * @param name the signature name
	 * @param location the signature location
	 * @param reason the signature reason
	 * @param locked whether to lock the document after signing
	 * @throws IOException if the file could not be read
	 * @throws L2Exception 
	 */
	public void signDetached(File inFile, File outFile, TSAClient tsaClient, String name, String location, String reason, boolean locked) throws IOException, L2Exception {
		// Checked before the output file is opened, since opening it creates or truncates that
		// file. The source is read into memory first, so input and output may be the same file.
		if (inFile==null || !inFile.exists()) {
			throw new FileNotFoundException("O arquivo indicado para ser assinado n\u00e3o existe, ou n\u00e3o est\u00e1 acess\u00edvel no caminho informado ('"+(inFile == null ? null : inFile.getAbsolutePath())+"').");
		}
		PDDocument doc = PDDocument.load(java.nio.file.Files.readAllBytes(inFile.toPath()));
		try (FileOutputStream fos = new FileOutputStream(outFile)) {
			signDetached(doc, fos, tsaClient, name, location, reason, locked);
		} finally {
			doc.close();
		}
	}
	
	/**
	 * Signs the given PDF file.
	 * 
	 * @param document the document
	 * @param output stream to write the signed document to
	 * @param tsaClient optional TSA client
	 * @param name the signature name
	 * @param location the signature location
	 * @param reason the signature reason
	 * @param locked whether to lock the document after signing
	 * @throws IOException if the file could not be read
	 * @throws L2Exception 
	 */
	public void signDetached(PDDocument document, OutputStream output, TSAClient tsaClient, String name, String location, String reason, boolean locked) throws IOException, L2Exception {
		setTsaClient(tsaClient);
		
		// A value of 1, the DocMDP level that allows no changes, stops signing here.
		int accessPermissions = getMDPPermission(document);
		if (accessPermissions == 1) {
			throw new IllegalStateException("N\u00e3o s\u00e3o permitidas altera\u00e7\u00f5es no documento (MDP).");
		}
		
		PDSignature signature = new PDSignature();
		signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE); //default filter
		// Specify the subfilter
		signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
		signature.setName(name);
		signature.setLocation(location);
		signature.setReason(reason);
		// the signing date, needed for valid signature
		signature.setSignDate(Calendar.getInstance());
		// Optional: certify
		if (locked && accessPermissions == 0) {
			setMDPPermission(document, signature, 2);
		}
		
		// PDFBox writes the document with a placeholder, and the CMS computed over the exposed
		// content fills it. This path returns before any visible stamp is built.
		if (isExternalSigning()) {
			document.addSignature( signature );
			// prepare signature, compute hash on content and calculate placeholder
			ExternalSigningSupport externalSigning = document.saveIncrementalForExternalSigning(output);
			// calculate signature
			byte[] cmsSignature = sign(externalSigning.getContent());
			externalSigning.setSignature(cmsSignature);
			return;
		}
		SignatureOptions options = null;
		if (exibirAssinatura) {
			options = createVisibleSignature(document, name, location, reason);
			document.addSignature( signature, this, options);
		} else {
			document.addSignature( signature, this);
		}
		// An incremental save appends to the file, so earlier revisions and signatures stay
		// unchanged.
		try {
			document.saveIncremental(output);
		} finally {
			if (options != null) {
				options.close();
			}
		}
	}
	
	/**
	 * Builds the stamp image and places it on the chosen page.
	 */
	private SignatureOptions createVisibleSignature(PDDocument doc, String name, String location, String reason) throws IOException, L2Exception {
		SignatureOptions signatureOptions = new SignatureOptions();
		
		int largura = 400;
		// A given width is doubled, so 150 becomes a 300 px image that zoom -50 brings back to
		// 150.
		if (assinaturaLargura != null) {
			largura = assinaturaLargura.intValue();
			largura *= 2;
		}
		int altura = 120;
		
		int zoom = imageZoom;
		
		BufferedImage img = null;
		// A stamp image file replaces both width and height.
		if (!StrUtils.isNullOrEmpty(imagemAssinatura)) {
			img = ImageIO.read(new File(imagemAssinatura));
			largura = img.getWidth();
			altura = img.getHeight();
		} else {
			altura = 240;
			BufferedImage tmp = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB);
			
			int pad = 4;
			Graphics2D g2d = (Graphics2D) tmp.getGraphics();
			g2d.setColor(Color.WHITE);
			g2d.fillRect(0, 0, largura, altura);
			g2d.setColor(Color.BLACK);
			
			//Cor do texto e fonte
			String fontName = "Arial";
			int fontSize = 14;
			Font font = new Font(fontName, Font.BOLD, fontSize);
			g2d.setFont(font);
			
			// ypos tracks the baseline of the last line drawn and starts at pad.
			int ypos = 0;
			ypos = this.printText(g2d, "ASSINADO DIGITALMENTE POR:", 4, ypos+pad, largura - pad);
			ypos = this.printText(g2d, name, 4, ypos, largura - pad);
			ypos = this.printText(g2d, location, 4, ypos, largura - pad);
			if (!StrUtils.isNullOrEmpty(reason)) {
				ypos = this.printText(g2d, "MOTIVO: " + reason, 4, ypos, largura - pad);
			}
			ypos = this.printText(g2d, "DATA e HORA: "+DateUtils.format(new Date(), "dd/MM/yyyy HH:mm:ss"), 4, ypos, largura - pad);
			
			// The height shrinks to the drawn text plus padding. The 2 px border is inset by 1 px
			// so it stays inside the image.
			altura = ypos + pad;
			img = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = (Graphics2D) img.getGraphics();
			graphics.drawImage(tmp, 0, 0, Color.WHITE, null);
			graphics.setColor(Color.GRAY);
			graphics.setStroke(new BasicStroke(2));
			graphics.drawRect(1, 1, largura - 2, altura - 2);
		}
		
		PDVisibleSignDesigner signatureDesigner = new PDVisibleSignDesigner(doc, img, 1);
		// paginaAssinatura is 1-based, and zero or negative selects the last page. A document with
		// no pages gives -1 and fails below.
		int page = 0;
		if(paginaAssinatura > 0){
			page = paginaAssinatura -1;
		}else {
			page = doc.getNumberOfPages() - 1; //ultima pagina
		}
		if(page < 0){
			throw new L2Exception("N\u00famero de p\u00e1gina inv\u00e1lido: "+ (page+1));
		}
		if(page > doc.getNumberOfPages() - 1){
			throw new L2Exception("N\u00famero de p\u00e1gina acima do dispon\u00edvel: "+ (page+1));
		}
		PDPage pdpage = doc.getPage(page);
		PDRectangle bBox = pdpage.getBBox();
		
		//posição X
		int x = 0;
		// By default the stamp sits 40 units before the page width minus half the image width. A
		// 595-wide page with a 400 px image gives 355.
		if (StrUtils.isNullOrEmpty(assinaturaX)) {
			x = (int) bBox.getWidth() - largura/2 - 40;
		}else {
			// Plain values must parse as integers. Values with % are a share of the page width and
			// accept a comma decimal, so "12,5%" of 595 gives 74.
			if (!assinaturaX.contains("%")) {
				x = Integer.parseInt(assinaturaX);
			}else {
				String valorX = assinaturaX.replace("%", "").replace(",", ".").trim();
				Double d = Double.parseDouble(valorX);
				x = (int) ((d * bBox.getWidth()) / 100);
			}
			// A negative value is an offset from page width minus half the image width. -10 on 595
			// with a 400 px image gives 385.
			if (x < 0) {
				x = (int) bBox.getWidth() - largura/2 + x;
			}
		}
		//posição Y
		int y = 0;
		// Same rules as X, using page height and image height.
		if(StrUtils.isNullOrEmpty(assinaturaY)) {
			y = (int) bBox.getHeight() - altura/2 - 40;
		}else {
			if (!assinaturaY.contains("%")) {
				y = Integer.parseInt(assinaturaY);
			}else {
				String valorY = assinaturaY.replace("%", "").replace(",", ".").trim();
				Double d = Double.parseDouble(valorY);
				y = (int) ((d * bBox.getHeight()) / 100);
			}
			if (y < 0) {
				y = (int) bBox.getHeight() - altura/2 + y;
			}
		}
		
		signatureDesigner
		.xAxis(x) //posição X
		.yAxis(y) //posição Y
		.zoom(zoom)
		.signatureFieldName("signature");
		
		PDVisibleSigProperties signatureProperties = new PDVisibleSigProperties();
		signatureProperties
		.signerName(name)
		.signerLocation(location)
		.signatureReason(reason)
		.preferredSize(0)
		.page(page)
		.visualSignEnabled(true)
		.setPdVisibleSignature(signatureDesigner)
		.buildSignature();
		
		signatureOptions.setVisualSignature(signatureProperties);
		signatureOptions.setPage(page);
		
		return signatureOptions;
	}
	
	private int zoomedSize(int size, int imageZoom) {
		if (imageZoom > 0) {
			imageZoom += 100;
			return size * imageZoom / 100;
		}else if (imageZoom < 0) {
			imageZoom += 100;
			return size * imageZoom / 100;
		}
		return size;
	}
	
	
	/**
	 * Draws text wrapped to maxWidth and returns the baseline of the last line. Null or blank text
	 * draws nothing and returns y unchanged.
	 */
	private int printText(Graphics g, String text, int x, int y, int maxWidth) {
		if (text == null || text.trim().equals("")) return y;
		FontMetrics fm = g.getFontMetrics();
		int fontHeight = fm.getHeight();
		List<String> textToPrint = new ArrayList<String>();
		String[] split = text.split("\n");
		for (String s : split) {
			textToPrint.add(s);
		}
		// A split inserts the remainder right after the current line, and later passes of this
		// loop check it again.
		for (int i = 0; i < textToPrint.size(); i++) {
			String txt = textToPrint.get(i); 
			int stringWidth = fm.stringWidth(txt);
			if (stringWidth > maxWidth) {
				String s1 = "";
				boolean cut = false;
				int max = txt.length()/2;
				max = Math.max(max, 1);
				// Prefers the last space, tab, hyphen, dot or colon in the second half whose
				// prefix fits. The break character starts the next line.
				for (int k = txt.length()-1; k > max; k--) {
					char c = txt.charAt(k);
					if (c == ' ' || c == '\t' || c == '-' || c == '.' || c == ':') {
						s1 = txt.substring(0, k);
						if (fm.stringWidth(s1.trim()) <= maxWidth) {
							textToPrint.set(i, s1);
							s1 = txt.substring(k);
							textToPrint.add(i + 1, s1);
							cut = true;
							break;
						}
					}
				}
				// Falls back to a break at any character. If no cut in the second half fits, the
				// line stays wider than maxWidth.
				if (!cut) {
					for (int k = txt.length()-1; k > max; k--) {
						s1 = txt.substring(0, k);
						if (fm.stringWidth(s1.trim()) <= maxWidth) {
							textToPrint.set(i, s1);
							s1 = txt.substring(k);
							textToPrint.add(i + 1, s1);
							break;
						}
					}
				}
			}
		}
		// y advances before each draw, so it is a baseline. fontHeight 16 steps 18 per line.
		for (String string : textToPrint) {
			y += fontHeight + (fontHeight/8); //Line Spacing of 12.5%
			g.drawString(string, x, y);
		}
		return y;
	}
	
	/**
	 * Turns on the visible stamp for every later signature from this instance.
	 */
	public void exibirAssinatura(Integer assinaturaLargura, String assinaturaX, String assinaturaY, String imagemAssinatura, int paginaAssinatura, int imageZoom) {
		this.exibirAssinatura = true;
		this.assinaturaX = assinaturaX;
		this.assinaturaY = assinaturaY;
		this.imagemAssinatura = imagemAssinatura;
		this.paginaAssinatura = paginaAssinatura;
		this.assinaturaLargura = assinaturaLargura;
		this.imageZoom = imageZoom;
	}
	
}
