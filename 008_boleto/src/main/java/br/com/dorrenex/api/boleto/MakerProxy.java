package br.com.dorrenex.api.boleto;

import br.com.dorrenex.api.boleto.bancos.Itau;
import br.com.dorrenex.api.boleto.builder.JasperPort;
import br.com.dorrenex.api.boleto.model.Banco;
import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.ParamsMap;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Classe com as funcionalidades expostas para uso externo da API. Responsável por
 * preparar os dados de entrada antes de repassar para os objetos de geração dos boletos.
 *
 */
public class MakerProxy
{
	/**
	 * Set once a demo-limit check returns without throwing. It is static, so from then on the
	 * check is skipped in all three entry points for the rest of the JVM's life.
	 */
	private static boolean __hasAuth = false;
	
	/**
	 * Prepara o objeto de dados para ser usado na montagem do DadoBoleto,
	 * chama a montagem dos objetos e realiza o cálculo do boleto.
	 * @param dados Dados do boleto.
	 * @return Lista com as informações de resposta para todos os boletos (respostas).
	 * @throws Exception Se algo de errado acontecer.
	 */
	public static final List<Map<String, String>> l2sCalcularBoletoBancario( Object dados ) throws Exception
	{
		//Obtém a lista dos dados de entrada
		List<Map<?, ?>> listaBoletos = getListaBoletos( dados );
		
		//Prepara o array que conterá a lista de dados dos boletos e a de respostas (lista de saída)
		List<DadosBoleto> boletos = new ArrayList<DadosBoleto>();
		// Responses are appended in input order, so respostas.get(i) belongs to the i-th input
		// map.
		List<Map<String, String>> respostas = new ArrayList<Map<String, String>>();
		
		//Objetos usados para calcular cada boleto
		Banco banco = null;
		DadosBoleto dadosBoletos;

		//Soma dos valores dos boletos (limite da versão de demonstração)
		double valorTotal = 0;
		
		//Percorre todos os mapas (dados de boletos) de entrada
		for( int indice = 0; indice < listaBoletos.size(); indice++ )
		{
			//Cria o objeto que conterá os dados do boleto
			dadosBoletos = getDadosBoletos( listaBoletos.get( indice ) );
			
			//Infere o banco do objeto ao criar o dados de entrada
			banco = BancoFactory.get( dadosBoletos );
			
			//Banco sem implementação: não é possível calcular
			if( banco == null ) throw new L2Exception( "Banco não suportado: '" + dadosBoletos.getBanco() + "' v" + "3.7.29" );
			
			//Chama o cálculo do boleto
			banco.calculate( dadosBoletos );
			// The total covers every boleto of this call, and the limit is checked only after all
			// were calculated. A failing check therefore returns none of the responses.
			valorTotal += dadosBoletos.getValorBoleto();
			
			//Adiciona o DadosBoleto na lista de boletos calculados
			boletos.add( dadosBoletos );
			
			//Insere a resposta no array de saída
			Map<String, String> resposta = dadosBoletos.getResposta();
			// The version and date written into each response are literals in this method.
			resposta.put( VersionInfo.ITEM_API_VERSAO, "3.7.29" );
			resposta.put( VersionInfo.ITEM_API_DATA_COMPILACAO, "2026-05-19" );
			
			respostas.add( resposta );
		}
		
		// The comparison is strict, so a total of exactly 9.00 passes without the check. For
		// example, 4.50 + 4.50 passes, while 4.50 + 4.51 triggers it.
		if( !__hasAuth && valorTotal > 9.0d )
		{
			Authorization.checkAuth( "BOLETO", "2026-05-19", "O valor total dos boletos não pode exceder R$ 9,00 (nove reais) na versão de demonstração. v3.7.29" );
			// Reached only when checkAuth returns normally.
			__hasAuth = true;
		}
		
		return respostas;
	}
	
	/**
	 * Prepara o objeto de dados para ser usado na montagem do DadoBoleto,
	 * realiza o cálculo do boleto e gera o PDF.
	 * @param dados Dados do boleto para realizar o cálculo e gerar o PDF.
	 * @param modelo Modelo de impressão (EX: M1, M2, ...).
	 * @param caminhoPdf Arquivo (.pdf ou .html) ou diretório de saída; se vazio, usa o diretório temporário.
	 * @return Lista com o(s) resultado(s) do cálculo e processamento do(s) boleto(s).
	 * @throws Exception Se os parâmetros de entrada forem NULOS ou algo de errado acontecer.
	 */
	public static final List<Map<String, String>> l2sGerarBoletoBancario( Object dados, String modelo, String caminhoPdf ) throws Exception
	{
		// Checked before any file is created, so invalid arguments leave nothing on disk.
		if( dados == null ) throw new L2Exception( "Os dados do boleto não podem ser NULO." );
		if( StrUtils.isNullOrEmpty( modelo ) ) throw new L2Exception( "O modelo de impressão deve ser informado (NULO ou vazio não é aceito). EX: M1, M2, ..." );
		
		//Prepara os array que vão manter os dados de entrada e os resultados
		List<DadosBoleto> boletos = new ArrayList<DadosBoleto>();
		List<Map<String, String>> respostas = new ArrayList<Map<String, String>>();
		
		//Verifica se os dados de entrada estão como Bolecode
		if(Itau.isBolecode(dados)) {
			//Converte o Bolecode em um Mapa de dados de entrada
			dados = Itau.converterBolecode(dados);
		}
		
		List<Map<?, ?>> listaDados; //Array de mapas de dados para gerar o pdf
		
		//Suporte a mapa único ou lista de mapas
		if( dados instanceof Map )
		{
			listaDados = new ArrayList<Map<?, ?>>();
			// A single map is wrapped in a new one-element list.
			listaDados.add( 0, (Map<?, ?>)dados );
		}
		else if( dados instanceof List )
		{
			// The list is used as given. Each element is cast to Map only in getDadosBoletos, so a
			// non-map element fails there with ClassCastException.
			listaDados = (List<Map<?, ?>>)dados;
		}
		else
		{
			throw new L2Exception( String.format( "Os dados do boleto devem ser passados em um formato compatível LISTA ou MAPA (Tipo não suportado: '%s')." , dados.getClass().getSimpleName() ) );
		}
		
		if( listaDados.isEmpty() ) throw new L2Exception( "A lista de boletos não pode ser vazia." );
		
		String systemPath = caminhoPdf;
		File arquivoTemp = null;

		//Obtém o caminho para gerar o PDF
		if( caminhoPdf == null || "".equals( caminhoPdf.trim() ) )
		{
			systemPath = System.getProperty( "java.io.tmpdir" );
			// A blank or null path makes createTempFile create a new, empty, uniquely named .pdf
			// file in java.io.tmpdir.
			arquivoTemp = File.createTempFile( "l2s-boleto-", ".pdf", new File( systemPath ) );
			systemPath = arquivoTemp.getAbsolutePath();
		}
		else if( caminhoPdf.toLowerCase().endsWith( ".pdf" ) || caminhoPdf.toLowerCase().endsWith( ".html" ) )
		{
			// The extension test ignores case. The file does not need to exist, and its directory
			// is not checked here.
			systemPath = caminhoPdf;
		}
		else if( new File( caminhoPdf ).isDirectory() )
		{
			// For an existing directory, a new uniquely named "l2s-boleto-*.pdf" file is created
			// inside it.
			arquivoTemp = File.createTempFile( "l2s-boleto-", ".pdf", new File( caminhoPdf ) );
			systemPath = arquivoTemp.getAbsolutePath();
		}
		else
		{
			// Any other path is rejected, such as a nonexistent file with another extension.
			throw new Exception( "O caminho informado não existe: " + caminhoPdf );
		}
		
		try
		{
		//Objetos usados para calcular cada boleto
		Banco banco;
		DadosBoleto dadosBoletos;

		//Soma dos valores dos boletos (limite da versão de demonstração)
		double valorTotal = 0;
		
		//Percorre todos os mapas (dados de boletos) de entrada
		for( int indice = 0; indice < listaDados.size(); indice++ )
		{
			//Cria o objeto que conterá os dados do boleto
			dadosBoletos = getDadosBoletos( listaDados.get( indice ) );
			
			//Infere o banco do objeto ao criar o dados de entrada
			banco = BancoFactory.get( dadosBoletos );
			
			//Banco sem implementação: não é possível calcular
			if( banco == null ) throw new L2Exception( "O banco não é suportado: '" + dadosBoletos.getBanco() + "' v" + "3.7.29" );
			
			//Chama o cálculo do boleto
			banco.calculate( dadosBoletos );
			valorTotal += dadosBoletos.getValorBoleto();
			
			//Adiciona o DadosBoleto no array de entrada para a geração do PDF
			boletos.add( dadosBoletos );
			
			//Insere a resposta no array de saída
			Map<String, String> resposta = dadosBoletos.getResposta();
			// All boletos share this path because they are rendered into a single file.
			resposta.put( "ARQUIVO_PDF", systemPath );
			resposta.put( VersionInfo.ITEM_API_VERSAO, "3.7.29" );
			resposta.put( VersionInfo.ITEM_API_DATA_COMPILACAO, "2026-05-19" );
			
			respostas.add( resposta );
		}
		
		// Here the limit is inclusive: exactly 10.00 already triggers the check.
		if( !__hasAuth && valorTotal >= 10d )
		{
			Authorization.checkAuth( "BOLETO", "2026-05-19", "O valor total dos boletos não pode exceder R$ 10,00 (dez reais) na versão de demonstração. v3.7.29" );
			__hasAuth = true;
		}

		//Gerar o PDF para arquivo
		JasperPort.buildPDF( (String) boletos.get(0).get( "AUTOR_NOME", String.class ), boletos, modelo, systemPath );
		}
		catch( Exception e )
		{
			//Remove o arquivo temporário criado por este método
			if( arquivoTemp != null ) arquivoTemp.delete();
			throw e;
		}
		
		return respostas;
	}
	
	/**
	 * Prepara os nomes de parâmetro para que o código esteja de acordo com a documentação.
	 * @param map Mapa de parâmetros para conferir os nomes.
	 */
	private static void fixParamNames( Map<String, Object> map )
	{
		Object novoParam;
		// The alias is copied only when the documented key is absent, so an explicit
		// DOCUMENTO_ACEITE wins over ACEITE. The alias key stays in the map.
		if( map.containsKey( "ACEITE" ) && !map.containsKey( "DOCUMENTO_ACEITE" ) )
		{
			novoParam = map.get( "ACEITE" ); 
			map.put( "DOCUMENTO_ACEITE", novoParam );
		}
		
		if( map.containsKey( "CARTEIRA_MODALIDADE" ) && !map.containsKey( "CARTEIRA_FORMATADA" ) )
		{
			novoParam = map.get( "CARTEIRA_MODALIDADE" ); 
			map.put( "CARTEIRA_FORMATADA", novoParam );
		}
	}
	
	/**
	 * Retorna o objeto de dados de um boleto com todos os valores setados.
	 * @param dados Dados do boleto.
	 * @return O objeto de dados de um boleto com todos os valores setados.
	 */
	private static final DadosBoleto getDadosBoletos( Object dados )
	{
		//Obtém um mapa limpo a partir dos dados de entrada
		Map<String, Object> map = ParamsMap.get( (Map<?, ?>)dados );
		
		//Prepara os parâmetros de acordo com as exigências
		fixParamNames( map );
		
		//Retorna o objeto de dados do boleto
		return new DadosBoleto( map );
	}
	
	/**
	 * Retorna a lista aninhada de dados para geração dos boletos.
	 * @param dados Dados dos boletos.
	 * @return A lista aninhada de dados para geração dos boletos.
	 * @throws L2Exception Se os dados de entrada estiverem NULOS ou se deixarem de ser um tipo suportado.
	 */
	private static final List<Map<?, ?>> getListaBoletos( Object dados ) throws L2Exception
	{
		if( dados == null ) throw new L2Exception( "Os dados do boleto não podem ser NULO." );
		
		//Suporte a mapa único ou lista de mapas
		List<Map<?, ?>> lista;
		// A List is returned without copying and without checking its element types.
		if( dados instanceof Map )
		{
			lista = new ArrayList<Map<?, ?>>();
			lista.add( 0, (Map<?, ?>)dados );
		}
		else if( dados instanceof List )
		{
			lista = (List<Map<?, ?>>)dados;
		}
		else
		{
			throw new L2Exception( String.format( "Os dados do boleto devem ser passados em LISTA ou MAPA (Tipo não suportado: '%s')." , dados.getClass().getSimpleName() ) );
		}
		
		return lista;
	}

	/**
	 * Calcula um conjunto de dados para uma cobrança com base nos parâmetros padronizados pela FEBRABAN
	 * para contas de energia, saneamento, telefonia e similares (qualquer que exija uso da Linha Digitável).
	 * @param idProduto O número de identificação definido pela FEBRABAN.
	 * @param campoLivre Campo Livre (número de identificação e/ou informação sobre o pagamento) que tenha o mesmo tamanho estimado pela FEBRABAN para tal conta (ID da conta, quantidade de kWh, etc).
	 * @param valorTotal Valor total da conta (os montantes devem ser iguais aos valores totais do documento físico da conta).
	 * @param dataVencimento Data de vencimento da conta.
	 * @param identificacao Alguma identicação adicional para a conta (opcional).
	 * @return Mapa de parâmetros com a resposta para o usuário: Dados da linha digitável e código de barras.
	 * @throws Exception Se o cálculo não puder ser concluído.
	 */
	public static final Map<String, Object> l2sConvenioArrecadacaoCalcular( int idProduto, String campoLivre, double valorTotal, Date dataVencimento, String identificacao ) throws Exception
	{
		// Created before the demo-limit check.
		ConvenioFEBRABAN convenio = new ConvenioFEBRABAN( idProduto, campoLivre, valorTotal, dataVencimento, identificacao );
		
		//Limite de valor total da versão de demonstração (11 reais)
		if( !__hasAuth && valorTotal > 11d )
		{
			Authorization.checkAuth( "BOLETO", "2026-05-19", "O valor total da cobrança não pode exceder R$ 11,00 (onze reais) na versão de demonstração." );
			__hasAuth = true;
		}

		
		//Preparar resposta com mapa...
		Map<String, Object> resposta = new TreeMap<String, Object>();
		resposta.put( "LINHA_DIGITAVEL", convenio.getLinhaDigitavel() );
		resposta.put( "CODIGO_BARRAS_TEXTO", convenio.getCodigoBarras() );

		//Gerar imagem do código de barras
		byte[] img = DadosBoleto.getBarCodeImage( convenio.getCodigoBarras(), 15, "image/jpeg" );
		
		// The same image is stored twice, as raw bytes and as Base64 text. TreeMap keeps the keys
		// in alphabetical order.
		resposta.put( "CODIGO_BARRAS_JPEG", img );
		resposta.put( "CODIGO_BARRAS_BASE64", Base64.encode( img ) );
		
		return resposta;
	}

	/**
	 * Método útil para quem gera somente o DadosBoleto.getBarCode() e quer que o sistema gere a imagem.
	 * @param textoCodeBar Texto (números) do código de barras.
	 * @return A imagem JPEG do código de barras.
	 * @throws Exception Se a imagem não puder ser gerada.
	 */
	public static final byte[] l2sBoletoGerarCodigoBarras( String textoCodeBar ) throws Exception
	{
		return DadosBoleto.getBarCodeImage( textoCodeBar, 15, "image/jpeg" );
	}
}
