/*
 * Maps the functions of a native printer library for JNA, which binds each method by name to the
 * exported function of the same name. Each call returns an int status, and BematechPrinter treats
 * 1 as success in its setup checks.
 */
package br.com.dorrenex.api.sefaz.impressao.bematech;

import com.sun.jna.Library;

public interface BematechNFiscal extends Library {
	public  int ConfiguraTaxaSerial(int Taxa);
	public  int ConfiguraModeloImpressora(int Num_Modelo);
	public  int IniciaPorta(String Porta);
	public  int FechaPorta();
	public  int FormataTX(String TX,int Tipo,int Italico,int Sublinhado,int Expandido,int Enfatizado);
	public  int BematechTX(String TX);
	public  int ComandoTX(String BufTrans,int nCount);
	public  int ImprimeBitmap(String lpszNomeArquivo,int Largura);
	public  int ImprimeCodigoQRCODE(int Tamanho,int Correcao,int Modelo, int TpBuffer, int Largura, String Conteudo);
	public  int AcionaGuilhotina(int Modo);
}
