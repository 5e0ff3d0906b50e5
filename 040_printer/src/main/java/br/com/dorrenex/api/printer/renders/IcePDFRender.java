/*
 * Prints a PDF through the ICEpdf library. The file or URL is opened as a stream into a Document,
 * and a Swing view controller supplies the container that PrintHelper needs. The whole page range
 * is then sent to the chosen printer with the requested copy count. Without a PRINT authorization,
 * documents over three pages are rejected, and every page of a shorter one gets a link annotation
 * first. Each load or print failure is logged and reported as false, and the document is disposed
 * in every case.
 */
package br.com.dorrenex.api.printer.renders;

import br.com.dorrenex.api.utils.L2Exception;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrintQuality;

import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.Page;
import org.icepdf.core.pobjects.actions.Action;
import org.icepdf.core.pobjects.actions.ActionFactory;
import org.icepdf.core.pobjects.actions.URIAction;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.core.pobjects.annotations.AnnotationFactory;
import org.icepdf.core.pobjects.annotations.LinkAnnotation;
import org.icepdf.core.util.Library;
import org.icepdf.ri.common.PrintHelper;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.views.DocumentViewController;
import org.icepdf.ri.common.views.DocumentViewControllerImpl;

public class IcePDFRender extends BaseRender {
	public static final String ICEPDF_RENDER1 = "ice";
	public static final String ICEPDF_RENDER2 = "icepdf";

	
	/**
	 * The factory returns a generic Action built for the URI type, hence the cast before the
	 * target is set.
	 */
	private static Action createURIAction(Library library, String uri) {
		URIAction action = (URIAction) ActionFactory.buildAction(library, ActionFactory.URI_ACTION);
		action.setURI(uri); // UriAction
		return action; // return the new URI action.
	}
	
	
	/**
	 * Adds one blue link annotation to each page, placed at (50,50) and sized 350 by 350. The
	 * target alternates by page index parity, so pages 0 and 2 share one target and page 1 gets
	 * the other.
	 */
	private static void addWatherMarks(final Document document) {
		Rectangle rect = null;
		LinkAnnotation link;
		Page page;

		for (int i = 0; i < document.getNumberOfPages(); i++) {
			page = document.getPageTree().getPage(i);

			rect = new Rectangle(50, 50, 350, 350);
			link = (LinkAnnotation) AnnotationFactory.buildAnnotation(document.getPageTree().getLibrary(), Annotation.SUBTYPE_LINK, rect);
			link.setColor(Color.BLUE);

			Action action = createURIAction(document.getPageTree().getLibrary(), (i%2 == 0)? "http://www.printvendor.example/": "http://www.printsuite.example/");
			link.addAction(action);
			
			page.addAnnotation(link);
		}
	}
	
	
	public static boolean execute(String fileName, String printerName, int copies) throws L2Exception {
		// A null, empty or "null" name selects the default printer. When no printer is found,
		// getPrinter shows an error dialog and the job reports false.
		final PrintService pservice = getPrinter(printerName);
		if (pservice==null)
			return false;
		
		Document document = new Document();
		
		try {
			InputStream spool = BaseRender.getFileContentStream(fileName);
			document.setInputStream(spool, fileName);
			
			SwingController controller = new SwingController();
	        DocumentViewController vc = new DocumentViewControllerImpl(controller);
	        
	        vc.setDocument(document);
			// Paper is fixed to North American Letter at normal print quality.
			PrintHelper printHelper = new PrintHelper(vc.getViewContainer(), document.getPageTree(), 0f, MediaSizeName.NA_LETTER, PrintQuality.NORMAL);
			
			if (BaseRender.isTrial()) {
				// The page limit is checked before watermarking. The thrown L2Exception is not
				// among the catch clauses below, so it reaches the caller after the document is
				// disposed.
				if (document.getNumberOfPages()>3)
					throw new L2Exception("Somente documentos de até 3 páginas podem ser impressas na versão de demonstração. Saiba mais em HTTP://www.printvendor.example/");
				
				addWatherMarks(document);
			}
			
			// Pages are zero-based, so a 5-page document prints pages 0 through 4, each copies
			// times.
			printHelper.setupPrintService(pservice, 0, document.getNumberOfPages()-1, copies, true);
			printHelper.print();
		} catch (FileNotFoundException fe) {
			doLog(BaseRender.LOG_ERROR, "Arquivo PDF não encontrado: " + fileName);
			return false;
		} catch (IOException e) {
			doLog(BaseRender.LOG_ERROR, "Erro carregando o arquivo PDF: " + fileName);
			return false;
		} catch (PDFSecurityException e) {
			doLog(BaseRender.LOG_ERROR, "Arquivo PDF criptografado (protegido) por um formato não suportado: " + fileName);
			return false;
		} catch (PDFException e) {
			doLog(BaseRender.LOG_ERROR, "Erro ao ler o documento PDF: " + fileName);
			return false;
		} catch (PrintException e) {
			doLog(BaseRender.LOG_ERROR, "Erro na impressão do documento PDF: " + fileName);
			return false;
		} finally {
			// Runs on success, on a logged failure and on the trial exception alike, releasing the
			// document's resources.
			document.dispose();
		}
		
		return true;
	}
	
	
	/**
	 * Accepts "ice" or "icepdf" in any case. MakerProxy replaces a blank engine with "ice" before
	 * this test.
	 */
	public static boolean isCompatible(String renderEngine){
		return renderEngine.equalsIgnoreCase(ICEPDF_RENDER1) || renderEngine.equalsIgnoreCase(ICEPDF_RENDER2);
	}
	
}
