/*
 * JNA binding to the native E1_Impressora01 library, used by ElginPrinter through
 * Native.loadLibrary. JNA binds each method to the native export of the same name, so names and
 * parameter types must match that library.
 */
package br.com.dorrenex.api.sefaz.impressao.elgin;

import com.sun.jna.Library;

public interface E1 extends Library
{		
	public int AbreConexaoImpressora(int tipomodelo, String modelo, String conexao, int parametro);
	
	public int InicializaImpressora();
	
	public int ImprimeImagem(String path);
	
	public int ImpressaoTexto(String Dados,int nTipoOffset, int nTipoFormatacao, int nEsp);
	
	public int Corte(int nEspacos);
	
	public int CorteTotal(int nEspacos);
	
	public int AvancaPapel(int nEspacos);
	
	public int FechaConexaoImpressora();
	
	public int ImpressaoQRCode(String DadosQR, int tamanho, int nivelCorrecao);
	
	public int ImpressaoCodigoBarras(int nTipo, String buffer, int nAltura, int nLargura, int nTamBarra);
	
	public int DirectIO(byte[] Buffer, int tamanho, byte[] bRetorno, int bMostrar);

}
