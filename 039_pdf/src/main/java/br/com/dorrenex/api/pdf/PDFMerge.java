/*
 * Lays out a PDF two pages per sheet. Each pair of source pages is imported as forms with
 * LayerUtility and placed side by side on a new page twice as wide, and the result is saved to a
 * second path. Every sheet takes its size from the first source page, and load and save errors
 * reach the caller.
 */
package br.com.dorrenex.api.pdf;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

public class PDFMerge
{
    public static void main( String[] args ) throws IOException
    {
		// The same path is given as source and destination, so the input is replaced by its two-up
		// version.
		PDFMerge.createTwoUp("C:\\Program Files (x86)\\Softwell Solutions\\Maker Studio\\Webrun Studio\\tomcat\\webapps\\webrunstudio\\tmp\\f1.pdf", "C:\\Program Files (x86)\\Softwell Solutions\\Maker Studio\\Webrun Studio\\tomcat\\webapps\\webrunstudio\\tmp\\f1.pdf");
		System.out.println("--FIM--");
		
    }   
    
    public static void createTwoUp( String srcPath, String destPath ) throws IOException
    {
        File f1 = new File(srcPath);
        File f2 = new File( destPath );

        PDDocument doc1 = null;
        PDDocument doc1up = null;
        try
        {
            doc1 = PDDocument.load( f1 );
            doc1up = new PDDocument();

            // A document with no pages fails here, before any output exists.
            PDPage page1 = doc1.getPage(0);
            PDRectangle page1Size = page1.getCropBox();

            PDPage page2up;
            // Width is doubled and height kept; 595 by 842 pages give 1190 by 842 sheets. Both max
            // arguments come from page 1, so pages of other sizes are still placed using the first
            // page's width.
            PDRectangle page2UpSize = new PDRectangle(
                page1Size.getWidth()+page1Size.getWidth(),
                Math.max( page1Size.getHeight(),
                page1Size.getHeight()));
            
            // Stepping by 2 makes one sheet per pair; 5 pages give 3 sheets, the last holding only
            // page 5.
            for( int i=0; i< doc1.getNumberOfPages(); i+=2 )
            {
                
                // The sheet is built from a raw page dictionary so MediaBox, CropBox and ArtBox
                // all share the doubled size.
                COSDictionary pageDict = new COSDictionary();
                pageDict.setItem( COSName.TYPE, COSName.PAGE );
                pageDict.setItem( COSName.MEDIA_BOX, page2UpSize );
                pageDict.setItem( COSName.CROP_BOX, page2UpSize );
                pageDict.setItem( COSName.ART_BOX, page2UpSize );
                
                page2up= new PDPage(pageDict);
                doc1up.addPage(page2up);
                
                final LayerUtility layerUtility = new LayerUtility(doc1up);
                
                //get the original pages and render them as two up
                PDFormXObject form1 = layerUtility.importPageAsForm(doc1, i);
                
                //render doc1 page at 0,0
                layerUtility.appendFormAsLayer(page2up, form1,new AffineTransform(),"left"+i);
                
                //with an odd page count the last sheet gets only the left page
                if( i+1 < doc1.getNumberOfPages() )
                {
                    // The right-hand page is shifted by one page width to sit beside the left one.
                    AffineTransform page2Transform =
                        AffineTransform.getTranslateInstance(
                            page1Size.getWidth(), 0);
                    PDFormXObject form2 = layerUtility.importPageAsForm(doc1, i+1);
                    
                    layerUtility.appendFormAsLayer(page2up, form2,page2Transform,"right"+i);
                }
            }
            if( doc1 != null )
            {
                doc1.close();
            }
            
            // Finally save the results
            doc1up.save(f2);
        }
        catch( IOException ioe )
        {
            // Load and save errors are passed on to the caller.
            throw ioe;
        }
        finally
        {
            // Close errors are only printed, so they never hide the result or an earlier
            // exception.
            try
            {
                if( doc1up != null )
                {
                    doc1up.close();
                }
                if( doc1 != null )
                {
                    doc1.close();
                }
            }
            catch( IOException ioe )
            {
                ioe.printStackTrace();
            }
        }
    }
}
