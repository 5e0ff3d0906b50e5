/*
 * Opens a certificate file with its password, hands the resulting object to a PDF signing call
 * that writes a new file, then prints what the signature check returns for that output.
 */
package br.com.dorrenex.api.digitalsignature;

import java.util.Date;

public class Teste1 
{
	public static void main(String[] args) throws Exception
	{
		String arquivoCertificado = "C:\\Users\\usuario\\Documents\\Empresa\\Projetos\\APIs\\NFSe\\FEIRA DE SANTANA2.pfx";
		String senha = "CERTIFICATE_PASSWORD";
		String arquivoPDF = "C:\\Users\\usuario\\Documents\\Empresa\\Comercial\\Proposta comercial - Integracao - DevExtreme.pdf";
		// Epoch milliseconds in the name give each run its own output file, so earlier signed
		// copies stay untouched.
		String arquivoPDFAssinado 		= "C:\\Temp\\Proposta comercial - Integracao - DevExtreme (ASSINADO-"+(new Date()).getTime()+").pdf";

		Object ocert = null;
		
		ocert  = MakerProxy.l2sSIGNATUREopenCert("A1", arquivoCertificado, senha, "https://safestamper.com/tsa");
		MakerProxy.l2sSIGNATUREsignPDF(ocert, arquivoPDF, arquivoPDFAssinado, null, null, null);
		System.out.println("O: "+MakerProxy.l2sSIGNATUREcheckSignaturePDF(arquivoPDFAssinado));
	}
}
