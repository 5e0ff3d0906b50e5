/*
 * Command-line drivers that run the MakerProxy facade on local PDF files. One splits a document
 * into one file per page, one merges every file with a given name ending in a folder, and the
 * active main folds every PDF in a fixed folder into one growing output file. Each driver passes
 * the handles returned by l2sPDFopenFile back into the other MakerProxy calls and closes each
 * handle it opens.
 */
package br.com.dorrenex.api.pdf;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class AppUtils {
	
	/**
	 * Splits a fixed input into single-page files named after it; a 3-page input yields the
	 * suffixes .Pag-1.pdf, .Pag-2.pdf and .Pag-3.pdf beside the source.
	 */
	public static void main2(String[] args) throws Exception {
	
		Object fileIn=MakerProxy.l2sPDFopenFile("C:\\Users\\usuario\\Documents\\Empresa\\Administrativo\\RH\\Comprovante de Rendimentos - 2018.pdf");
		Object filePage;
		int nPages = MakerProxy.l2sPDFgetNumberOfPages(fileIn);
		for(int i=1;i<=nPages;i++) {
			// A null name sends l2sPDFopenFile down its new-document branch, so each page gets a
			// fresh empty PDDocument.
			filePage=MakerProxy.l2sPDFopenFile(null);
			// Giving i as both start and end copies exactly one page; the range is 1-based, like
			// the loop.
			MakerProxy.l2sPDFaddPages(filePage, fileIn, i, i);
			MakerProxy.l2sPDFsaveFile(filePage, "C:\\Users\\usuario\\Documents\\Empresa\\Administrativo\\RH\\Comprovante de Rendimentos - 2018.pdf.Pag-"+i+".pdf");
			MakerProxy.l2sPDFcloseFile(filePage);
		}
		// The source is closed only after every page file is saved, because the copied pages still
		// read from its streams.
		MakerProxy.l2sPDFcloseFile(fileIn);
		System.out.println("--FIM--");
		
	}

		/**
		 * args[0] holds the command word from the usage text, so the folder, the name ending and
		 * the output path come from args[1] to args[3], and fewer than four arguments stop the
		 * run.
		 */
		public static void main1(String[] args) throws Exception {
			
			String path;
			String filterEndChar;
			String fileOut;
			if (args.length<4) {
				System.out.println("Informe os parâmetros no formato: merge PASTA EXTENSAO  ARQUIVO-SAIDA \n\n" + 
						"Exemplo: merge C:\\temp\\arquivos .pdf C:\\temp\\arquivo-final.pdf");
				return;
			}
			path=args[1];
			filterEndChar=args[2];
			fileOut=args[3];
			
	        File dir = new File(path);
	        if (!dir.exists()) {
	            System.out.println(String.format("Directory %s does not exist", path));
	            return;
	        }

	        if (!dir.isDirectory()) {
	            System.out.println(String.format("Provided value %s is not a directory", path));
	            return;
	        }

	        File[] files = dir.listFiles(new FileFilter() {
	        	
	            public boolean accept(File pathname) {
	            	// The match is case-sensitive, so an ending of ".pdf" skips "A.PDF".
	            	if (pathname.getName().endsWith(filterEndChar))
	            		return true;
	            	else 
	            		return false;
	            }
	        });
	        if (files.length > 0) {
	    		List arquivos = new ArrayList();
	            for (File file : files) {
	            	arquivos.add(file.getCanonicalPath());
	                System.out.println(file.getCanonicalPath());
	            }
	    		// The paths are merged in the order of the files array.
	    		MakerProxy.l2sPDFjuntarArquivos(arquivos, fileOut);
	            System.out.println(files.length + " arquivos mesclados com sucesso!");
	        } else {
	            System.out.println("Nenhum arquivo encontrado.");
	        }			
			
		}
	
	
		/**
		 * Appends every PDF in C:\temp\nfe to C:\temp\pOut20181.pdf, one file per pass. The first
		 * pass starts from a blank document, and each later pass reopens the output the previous
		 * pass saved.
		 */
		public static void main(String[] args) throws Exception {
			
			Object filePdfOut=null;
			Object filePdf=null;
			
	        File dir = new File("C:\\temp\\nfe");

	        FileFilter fileFilter = new FileFilter() {
	            public boolean accept(File file) {
	                if (file.getName().endsWith(".pdf")) {
	                    return true;
	                }
	                return false;
	            }
	        };

	        File[] files = dir.listFiles(fileFilter);
	        if (files != null && files.length > 0) {

	            for (File file : files) {
	                System.out.println(file.getCanonicalPath());		                
	                
	        		if (filePdfOut==null) {
	        			filePdfOut=MakerProxy.l2sPDFopenFile(null);
	        		 } else {
	        			filePdfOut=MakerProxy.l2sPDFopenFile("C:\\temp\\pOut20181.pdf");
	        		}
	        		
	        		filePdf=MakerProxy.l2sPDFopenFile(file.getCanonicalPath());
	        		// Start and end 0 select every page, from the first to the last.
	        		MakerProxy.l2sPDFaddPages(filePdfOut, filePdf, 0, 0);
	        		// Saving before the source is closed keeps the copied pages readable while
	        		// they are written.
	        		MakerProxy.l2sPDFsaveFile(filePdfOut, "C:\\temp\\pOut20181.pdf");
	        		MakerProxy.l2sPDFcloseFile(filePdf);
	        		MakerProxy.l2sPDFcloseFile(filePdfOut);	                
	            }
	            System.out.println(files.length + " arquivos mesclados com sucesso!");
	        } else {
	            System.out.println("Nenhum arquivo encontrado.");
	        }
		}
}
