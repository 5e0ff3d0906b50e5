/*
 * Gives test programs shared setup: a certificate path and password in static fields, a helper
 * that reads a text file into a string, and a manual check that prints details read by X509Reader
 * from two files. The class is abstract, so its static members are reached directly or through
 * subclasses.
 */
package br.com.dorrenex.api.nfse.test;

import br.com.dorrenex.api.icp.X509Reader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public abstract class Test {
	protected static String CERTIFICADO = "C:\\Usuario\\certs\\4199950.pfx";
	protected static String SENHA = "SENHA_DO_CERTIFICADO";
		
	public static void main0(String[] args) throws Exception {
	}	

	public static void main1(String[] args) throws Exception{
		{
			// Each block builds its own reader from a fixed absolute path and prints what the
			// getters return.
			X509Reader reader = new X509Reader("/Users/usuario/Documents/workspace/NFS-e/src/test/lote1.xml");
			System.out.println(new StringBuilder("Full Name: ").append(reader.getName()).toString());
			System.out.println(new StringBuilder("Usage: ").append(reader.getUsage()).toString());
			System.out.println(new StringBuilder("Expiration: ").append(reader.getNotAfter()).toString());
			System.out.println(new StringBuilder("Validity: ").append(reader.getNotBefore()).toString());			
		}
		
		System.out.println("-------------------------");
		
		{
			X509Reader reader = new X509Reader("/Users/usuario/Documents/workspace/NFS-e/src/test/exemplo2.xml");
			System.out.println(new StringBuilder("Full Name: ").append(reader.getName()).toString());
			System.out.println(new StringBuilder("Usage: ").append(reader.getUsage()).toString());
			System.out.println(new StringBuilder("Expiration: ").append(reader.getNotAfter()).toString());
			System.out.println(new StringBuilder("Validity: ").append(reader.getNotBefore()).toString());			
		}
	}

	protected static String readFile(String filePath) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        String         line = null;
        StringBuilder  stringBuilder = new StringBuilder();
        String         ls = System.getProperty("line.separator");

        // readLine strips each terminator and the system separator is appended instead, so every
        // line, including a last line without a terminator, ends with that separator; an empty
        // file gives an empty string.
        while((line = reader.readLine()) != null) {
            stringBuilder.append(line);
            stringBuilder.append(ls);
        }
        reader.close();

        return stringBuilder.toString();
    }	
	
}
