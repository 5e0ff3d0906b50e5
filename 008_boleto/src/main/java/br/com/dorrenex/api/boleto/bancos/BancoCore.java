package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.Banco;
import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.res.img.logos.Logomarca;
import br.com.dorrenex.api.boleto.utils.ModUtil;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.awt.Color;

/**
 * Base for each bank. Subclasses supply the number, campo livre and nosso número DV, and calculate
 * runs the common steps in a fixed order.
 */
public abstract class BancoCore extends Banco
{
	/**
	 * Os dados principais do boleto.
	 */
	protected DadosBoleto boleto;
	
	/**
	 * Construtor.
	 * @param boleto Os dados principais do boleto.
	 */
	public BancoCore( DadosBoleto boleto )
	{
		this.boleto = boleto;
	}
	
	/**
	 * Número do banco (nesse caso, é o número do banco concatenado com seu dígito verificador).
	 */
	@Override
	public String getNumeroCompleto()
	{
		// The DV is computed by getDigitoCodigoBarras over the bank number alone.
		return this.getNumero() + "-" + this.getDigitoCodigoBarras( this.getNumero() );
	}

	/**
	 * Dígito verificador (módulo 11 FEBRABAN) do código de barras: pesos 2 a 9 a partir da
	 * direita; os restos que dariam 0, 10 ou 11 resultam em "1".
	 */
	protected String getDigitoCodigoBarras( String codigo )
	{
		return ModUtil.getModulo11( codigo, 9 );
	}

	/**
	 * Retorna a cor que será usada no fundo do logo do banco.
	 */
	public Color getBgColor( String number )
	{
		return new Color(220, 220, 220); // cinza
	}

	/**
	 * Método auxiliar para facilitar a multiplicação por uma sequência de pesos.
	 * @param campo Campo com o número que será usado no cálculo do dígito verificador.
	 * @param pesos Array de inteiros com o peso de cada posição do campo.
	 * @return A soma de cada dígito do campo multiplicado pelo peso da mesma posição.
	 */
	protected static int getSomaComPesos( String campo, int[] pesos )
	{
		int total = 0;
		// A length mismatch is only printed. A campo longer than pesos throws
		// ArrayIndexOutOfBoundsException in the loop, and extra weights are ignored.
		if( campo.length() != pesos.length ) {
			System.out.println( "O tamanho do campo é diferente do esperado: " +
					campo.length() );
		}
		for( int i = 0; i < campo.length(); i++ )
		{
			// A non-digit character throws NumberFormatException.
			total = total
					+ pesos[i] * Integer.parseInt( campo.substring( i, i + 1 ) );
		}
		return total;
	}
	
	/**
	 * O nome do campo "Uso do banco" (normalmente é usado esse nome). Porém, alguns bancos
	 * precisam colocar outro nome.
	 * @return O nome do campo "Uso do banco" (normalmente é usado esse nome).
	 */
	@Override
	public String getCampoUsoDoBanco()
	{
		return "Uso do banco";
	}
	
	/**
	 * Extrai o campo livre de uma linha digitável de boleto convencional.
	 * @param line Linha digitável (com números e/ou símbolos e separadores).
	 * @return O campo livre da linha digitável.
	 */
	public static String extrairCampoLivreBoletoBancario( String line )
	{
		String numbers = StrUtils.somenteNumeros( line );
		// From the 47-digit line, digits 4–8, 10–19 and 21–30 are the campo livre. The field DVs
		// at 9, 20 and 31 are skipped, giving 5 + 10 + 10 = 25 digits. Fewer digits throw
		// StringIndexOutOfBoundsException.
		String part1 = numbers.substring( 4, 9 );
		String part2 = numbers.substring( 10, 20 );
		String part3 = numbers.substring( 21, 31 );
		return part1 + part2 + part3;
	}

	/**
	 * Retorna o segundo campo (10 números, posições 6 a 15 do campo livre) e seu dígito verificador.
	 * @return String com o segundo campo e seu devido dígito verificador.
	 */
	protected String getCampo2() throws Exception
	{
		// Campo livre digits 5–14. getLinhaDigitavel splits the result after its fifth character.
		String s = this.getCampoLivre().substring( 5, 15 );
		return boleto.getDigitoCampo( s, 1 );
	}

	/**
	 * Retorna o terceiro campo (10 números, posições 16 a 25 do campo livre) e seu dígito verificador.
	 * @return String com o terceiro campo e seu devido dígito verificador calculado.
	 */
	protected String getCampo3() throws Exception
	{
		// The last 10 of the 25 campo livre digits.
		String s = this.getCampoLivre().substring( 15 );
		return boleto.getDigitoCampo( s, 1 );
	}

	/**
	 * Retorna o quarto campo, que é o dígito verificador do código de barras.
	 * @return String com o quarto campo.
	 */
	protected String getCampo4() throws L2Exception
	{
		// The general DV covers 3 bank + 1 currency + 4 fator + 10 valor + 25 campo livre = 43
		// digits.
		String s = getNumero() + String.valueOf( boleto.getMoeda() ) + boleto.getFatorVencimento() + boleto.getValorTitulo() + getCampoLivre();
		return getDigitoCodigoBarras( s );
	}

	/**
	 * Retorna o quinto e último campo (fator de vencimento seguido do valor total do boleto, sem a virgula).
	 * @return String com o quinto e último campo.
	 */
	protected String getCampo5() throws L2Exception
	{
		return boleto.getFatorVencimento() + boleto.getValorTitulo();
	}

	@Override
	abstract public String getCarteiraFormatada();

	/**
	 * Número do banco (sem dígito verificador).
	 */
	@Override
	abstract public String getNumero();

	/**
	 * Método que pode ser sobrescrito caso a regra de montagem do código de barras seja diferente
	 * do padrão do banco do Brasil.
	 * Método será lançada exceção se alguma informação não correta na montagem do código de barras.
	 * @return String com o código de barras.
	 */
	@Override
	public String getCodigoBarras() throws L2Exception
	{
		// A CODIGO_BARRAS given in the input is returned as is, with neither its length nor its DV
		// checked.
		String codigoBarras = (String)boleto.get("CODIGO_BARRAS", String.class);
		if( !StrUtils.isNullOrEmpty( codigoBarras ) ) return codigoBarras;
		
		// Order: bank, currency, general DV, fator + valor, campo livre. That is 3 + 1 + 1 + 14 +
		// 25 = 44 digits.
		return getNumero() +
				String.valueOf( boleto.getMoeda() ) +
				getCampo4() +
				getCampo5() +
				this.getCampoLivre();
	}

	/**
	 * Método que retorna a linha digitável do boleto.
	 * 
	 * @return Linha digitável.
	 */
	@Override
	public String getLinhaDigitavel() throws Exception
	{
		String linhaDigitavel = (String)boleto.get("LINHA_DIGITAVEL", String.class);
		if( !StrUtils.isNullOrEmpty( linhaDigitavel ) )
		{
			// The given line is reduced to digits and regrouped as 5.5 5.6 5.6 1 14. Fewer than 33
			// digits throw StringIndexOutOfBoundsException.
			String s = StrUtils.somenteNumeros( linhaDigitavel );
			return s.substring( 0, 5 ) + "." + s.substring( 5, 10 ) + "  "
					+ s.substring( 10, 15 ) + "." + s.substring( 15, 21 ) + "  "
					+ s.substring( 21, 26 ) + "." + s.substring( 26, 32 ) + "  "
					+ s.substring( 32, 33 ) + "  " + s.substring( 33 );
		}

		// Each getCampo is called twice, so the campo livre is rebuilt on every call.
		return getCampo1().substring( 0, 5 ) + "." + getCampo1().substring( 5 ) +
				"  "
				+ getCampo2().substring( 0, 5 ) + "." + getCampo2().substring( 5 ) +
				"  "
				+ getCampo3().substring( 0, 5 ) + "." + getCampo3().substring( 5 ) +
				"  "
				+ getCampo4() + "  " +
				getCampo5();
	}

	/**
	 * Método abstrato que define a Agencia e o CodigoCedente de cada
	 * banco na forma especificada.
	 * 
	 * @return String com Agencia e CodigoCedente formatados de acordo com as
	 *         regras de cada banco.
	 */
	@Override
	abstract public String getAgenciaCodCedenteFormatado();

	/**
	 * Pode ser sobrescrito caso a regra de montagem do código de barras seja
	 * diferente do padrão do banco do Brasil.
	 * 
	 * @return String com campo livre do código de barras.
	 */
	public String getCampoLivre() throws L2Exception
	{
		String codigoBarras = (String)boleto.get("CODIGO_BARRAS", String.class);
		// 19 = 3 bank + 1 currency + 1 DV + 14 fator/valor, so the rest is the campo livre.
		if( !StrUtils.isNullOrEmpty( codigoBarras ) ) return codigoBarras.substring( 19 );
		
		String livre = montarCampoLivre();
		
		// The length must be exactly 25. The message gives the difference; for example, 23 digits
		// reports "(2 faltando)".
		if( livre.length() != 25 )
		{
			//Complementa a resposta para que o desenvolvedor saiba o quanto de números faltam ou caracteres excedem a quantidade de dígitos.
			int erros = livre.length() - 25;
			throw new L2Exception( "Campo livre incorreto, verifique os dados informados." + " (" + Math.abs( erros ) + (erros > 0 ? " excedentes" : " faltando") + ")" );
		}
		
		return livre;
	}

	/**
	 * String abstrata que é o dígito verificador do nosso numero. Cada banco possui
	 * sua forma de cálculo.
	 * 
	 * @return String digito de verificação do nosso numero formatada de acordo
	 *         com regras de cada banco.
	 */
	@Override
	abstract public String getNossoNumeroDv();

	/**
	 * Retorna o primeiro campo da linha digitável (banco, moeda e início do campo livre)
	 * com seu dígito verificador.
	 * 
	 * @return String com o primeiro campo da linha digitável.
	 */
	protected String getCampo1() throws Exception
	{
		// 3 bank + 1 currency + the first 5 campo livre digits = 9 digits before the field DV.
		String s = getNumero() + String.valueOf(boleto.getMoeda()) + getCampoLivre().substring( 0, 5 );
		return boleto.getDigitoCampo( s, 2 );
	}

	/**
	 * Retorna o título do campo de instruções.
	 * 
	 * @return String
	 */
	@Override
	public String getTextoInstrucoes()
	{
        return "Instruções (Texto de responsabilidade do beneficiário)";
	}

	/**
	 * Retorna os últimos 4 caracteres da agência (ou a agência inteira, se for menor).
	 * 
	 * @param agencia
	 * @return String
	 */
	protected String getAgencia4Digitos( String agencia )
	{
		int len = agencia.length();
		// "012345" gives "2345", while "12" stays "12".
		return agencia.substring( Math.max(0, len-4), len );
	}

	/**
	 * Retorna uma string com o valor preenchido a esquerda por zeros com
	 * tamanho especificado (parâmetro size).
	 * 
     * Se o valor tiver mais dígitos que o tamanho definido, remove os dígitos excedentes à esquerda.
	 * @return Retorna uma string com o valor preenchido a esquerda por zeros com
	 * tamanho especificado (parâmetro size).
	 */
	protected static String formatarNumero(String n, int size)
	{
        //Teste para verificar se o número já está perfeito.
		if( n.length() == size ) return n;
        else if( n.length() < size ) {
            //Menor, deve preencher com zeros.
            int len = n.length();
            // Padding: "42" with size 5 gives "00042".
            while( len < size ) {
                n = "0" + n;
                ++len;
            }
            return n;
        }
        else
        {
            //Maior, deve remover os dígitos excedentes.
            int dif = n.length() - size;
            // Excess digits are dropped on the left: "123456" with size 4 gives "3456".
            return n.substring( dif );
        }
	}

	protected String formatarNumero( int i, int size )
	{
		return BancoCore.formatarNumero( String.valueOf( i ), size );
	}

	/**
	 * Preenche o valor com zeros à esquerda até o tamanho informado.
	 * @param prefixo String
	 * @param value String
	 * @param length int
	 * @return O valor preenchido com zeros à esquerda.
	 * @throws Exception
	 */
	public String zeroPadCheck( String prefixo, String value, int length)
			throws Exception {
		String s = value;
		if (value.length() < length) {
			for (int i = 0; i < length - value.length(); i++)
				s = "0" + s;
		} else {
			// Values already at or above the length are returned unchanged; unlike formatarNumero,
			// nothing is cut.
			return value;
		}
		return s;
	}

	/**
	 * Calcula a linha digitável, o código de barras e os demais dados do boleto.
	 * 
	 * @param boleto DadoBoleto
	 * @throws Exception
	 */
	@Override
	public void calculate(DadosBoleto boleto) throws Exception
	{
		//0) validar dados específicos do banco
		this.validate();
		
		//1) preparar dados do boleto + preparar específicos do banco
		this.prepare();

		//2) montar linha digitável e campo livre
		boleto.setLinhaDigitavel( getLinhaDigitavel() );
		// validate and prepare have already run, so the campo livre is built from the padded
		// fields. A wrong length throws here or in getLinhaDigitavel above.
		boleto.setCampoLivre( getCampoLivre() );

		//3) Gerar código de barras
		boleto.setCodigoBarras( getCodigoBarras() );

		//3.1) Gerar o nosso Número completo
		boleto.setNossoNumeroCompleto( getNossoNumeroCompleto() );

		//3.2) Informa o valor do dígito de verificação do nosso-número.
		boleto.setNossoNumeroDv( getNossoNumeroDv() );

		//4) Gerar número completo
		boleto.setBancoNumero( getNumeroCompleto() );

		//5) Gerar avatar do banco.
		boleto.setBancoLogomarca( Logomarca.get( this.getNumero() ) );

		//6) Formatar Agência/Código do Cedente (alguns bancos têm formatação diferenciada)
		boleto.setAgenciaCodCedenteFormatado( getAgenciaCodCedenteFormatado() );
	}
	
	/**
	 * Valida os campos específicos do banco (sem validação na classe base).
	 */
	protected void validate() throws Exception
	{
	}
	
	/**
	 * Prepara o aceite e a carteira formatada do boleto.
	 */
	@Override
	public void prepare() throws Exception
	{
		String aceite;
		
		//Aceite: "S" vira "Sim" e "N" vira "Não"
		aceite = boleto.getAceite();
		// Values other than S or N (ignoring case) are kept as given, null included.
		if( "S".equalsIgnoreCase( aceite ) ) {
			boleto.setAceite( "Sim" );
		}
		else if( "N".equalsIgnoreCase( aceite ) ) {
			boleto.setAceite( "Não" );
		}
		
		//Definir carteira formatada (alguns bancos têm formatação diferenciada)
		boleto.setCarteiraFormatada( getCarteiraFormatada() );
	}
	
	/**
	 * Retorna o texto informando sobre o corte e a autenticação mecânica (ou texto similar).
	 * @return O texto informando sobre o corte e a autenticação mecânica (ou texto similar).
	 */
	@Override
	public String getTextoFichaCompensacao()
	{
		return "Autenticação Mecânica / FICHA DE COMPENSAÇÃO";
	}
	
	/**
	 * Recebe uma linha digitável e retorna o código de barras correspondente.
	 * @param linhaDigitavel Linha digitável do boleto convencional.
	 * @return O código de barras correspondente à linha digitável.
	 */
	public static String converterLinhaDigitavelParaCodigoBarras( String linhaDigitavel )
	{
		String digitos = StrUtils.somenteNumeros( linhaDigitavel ); //Mantém apenas números.
		
		// Input with no digits yields null. Fewer than 47 digits throws
		// StringIndexOutOfBoundsException.
		if( StrUtils.isNullOrEmpty( digitos ) ) return null;

		//Código de barras: banco + moeda (0 a 4), dígito verificador (32 a 33),
		//fator de vencimento + valor (33 a 47) e campo livre sem os dígitos dos campos (4 a 9, 10 a 20, 21 a 31)
		return digitos.substring( 0, 4 ) +
				digitos.substring( 32, 33 ) +
				digitos.substring( 33, 47 ) +
				digitos.substring( 4, 9 ) +
				digitos.substring( 10, 20 ) +
				digitos.substring( 21, 31 );
	}
}
