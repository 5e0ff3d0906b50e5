/*
 * Turns caller-supplied parameter maps into calculated boletos, optionally renders them to a
 * single PDF, and computes FEBRABAN collection codes. Each boleto map goes through ParamsMap.get
 * and fixParamNames, is wrapped in DadosBoleto, and is passed to the Banco returned by
 * BancoFactory for calculate. Its response map then gets the version entries. Three entry points
 * compare the value involved against a demonstration limit and, when it is exceeded, call
 * Authorization.checkAuth. The static __hasAuth flag they share records a successful check. PDF
 * rendering starts only after every boleto in the batch has calculated and the limit check has
 * passed.
 */
package br.com.dorrenex.api.boleto;

import br.com.dorrenex.api.boleto.builder.JasperPort;
import br.com.dorrenex.api.boleto.model.Banco;
import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.ParamsMap;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MakerProxy
{
    /**
     * Set only after checkAuth returns normally. Once it is true, none of the three limited
     * methods calls checkAuth again for as long as the class stays loaded.
     */
    private static boolean __hasAuth = false;
    
    /**
     * Accepts one Map or a List of Maps and returns one response per boleto, in input order. An
     * unsupported bank throws L2Exception and aborts the whole batch, so no responses are
     * returned. The limit test runs after every boleto is calculated. For example, values of 4.50
     * and 4.60 sum to 9.10, which is above 9 and triggers the check, while a total of exactly 9.00
     * does not.
     */
    public final static List<Map<String,String>> l2sCalcularBoletoBancario(Object dados) throws Exception
    {
        List<Map<?, ?>> listaBoletos = getListaBoletos( dados ) ;
        List<DadosBoleto> boletosProcessados = new ArrayList<DadosBoleto>();
        final List<Map<String,String>> respostas = new ArrayList<Map<String,String>>();
        
        double valorTotal = 0; 
        
        for( int i=0; i<listaBoletos.size(); i++ )
        {
            DadosBoleto dadosBoletos = getDadosBoletos( listaBoletos.get(i) );
            Banco banco = BancoFactory.get( dadosBoletos );
            if( banco == null )
            {
                throw new L2Exception("Banco não suportado: '" + dadosBoletos.getBanco() + "' v"+VersionInfo.VERSAO);
            }
            banco.calculate( dadosBoletos );
            valorTotal += dadosBoletos.getValorBoleto();
            boletosProcessados.add(dadosBoletos);
            
            Map<String,String> resposta = dadosBoletos.getResposta();
            resposta.put( VersionInfo.ITEM_API_VERSAO, VersionInfo.VERSAO );
            resposta.put( VersionInfo.ITEM_API_DATA_COMPILACAO, VersionInfo.COMPILE_DATE );
            respostas.add( resposta );
        }

        // acima do limite da versão de demonstração exige autorização
        if( !__hasAuth && valorTotal > 9 )
        {
            Authorization.checkAuth("BOLETO", VersionInfo.COMPILE_DATE , "O valor total dos boletos não pode exceder R$ 9,00 (nove reais) na versão de demonstração. v"+VersionInfo.VERSAO);
            __hasAuth = true;
        }
        
        return respostas;
    }
    
    /**
     * Resolves the output path before calculating anything. A null or blank arquivo creates a temp
     * file in java.io.tmpdir. A name ending in .pdf or .html, in any case, is used as given.
     * Anything else must be an existing directory, and a temp file named "l2s-boleto-…pdf" is
     * created inside it. pasta is passed unchanged to JasperPort.
     */
    public final static List<Map<String,String>> l2sGerarBoletoBancario(Object boletos, String pasta, String arquivo) throws Exception
    {
        List<DadosBoleto> boletosProcessados = new ArrayList<DadosBoleto>();
        final List<Map<String,String>> respostas = new ArrayList<Map<String,String>>();
        List<Map<?,?>> listaBoletos;
        String pdfBoletos;
        File arquivoTemporario = null;
            
        if( boletos instanceof Map )
        {
            listaBoletos = new ArrayList<Map<?,?>>(); 
            listaBoletos.add( 0, (Map<?, ?>) boletos );
        }
        else
        {
            listaBoletos = (List<Map<?,?>>) boletos;
        }
        
        if( arquivo != null && !"".equals(arquivo.trim()) )
        {
            if( !arquivo.toLowerCase().endsWith(".pdf") && !arquivo.toLowerCase().endsWith(".html") )
            {
                File tmp = new File( arquivo );
                // A missing path, or an existing plain file without a .pdf or .html ending, throws
                // here before any file is created.
                if( !tmp.isDirectory() )
                {
                    throw new Exception( "O caminho informado não existe: "+arquivo );
                }
                arquivoTemporario = File.createTempFile("l2s-boleto-", ".pdf", new File(arquivo) );
                pdfBoletos = arquivoTemporario.getAbsolutePath();
            }
            else
            {
                pdfBoletos = arquivo;
            }
        }
        else
        {
            String tmpdir  = System.getProperty("java.io.tmpdir");
            arquivoTemporario = File.createTempFile("l2s-boleto-", ".pdf", new File(tmpdir) );
            pdfBoletos = arquivoTemporario.getAbsolutePath();
        }
        
        // If calculation or the limit check fails, the temp file created above is deleted and the
        // exception is rethrown. When the caller named a .pdf or .html file, arquivoTemporario is
        // null and nothing is deleted.
        try
        {
            double valorTotal = 0; 
            
            for( int i=0; i<listaBoletos.size(); i++ )
            {
                DadosBoleto dadosBoletos = getDadosBoletos( listaBoletos.get(i) );
                Banco banco = BancoFactory.get( dadosBoletos );
                if( banco == null )
                {
                    throw new L2Exception("O banco não é suportado: '" + dadosBoletos.getBanco() + "' v"+VersionInfo.VERSAO);
                }
                banco.calculate( dadosBoletos );
                valorTotal += dadosBoletos.getValorBoleto();
                boletosProcessados.add(dadosBoletos);
                Map<String,String> resposta = dadosBoletos.getResposta();
                // All boletos are rendered into one file, so every response carries the same path.
                resposta.put( "ARQUIVO_PDF", pdfBoletos );
                resposta.put( VersionInfo.ITEM_API_VERSAO, VersionInfo.VERSAO );
                resposta.put( VersionInfo.ITEM_API_DATA_COMPILACAO, VersionInfo.COMPILE_DATE );
                respostas.add( resposta );
            }
            
            // This limit uses >=, so a total of exactly 10.00 triggers the check, while 9.99 does
            // not.
            if( !__hasAuth && valorTotal >= 10 )
            {
                Authorization.checkAuth("BOLETO", VersionInfo.COMPILE_DATE , "O valor total dos boletos não pode exceder R$ 10,00 (dez reais) na versão de demonstração. v"+VersionInfo.VERSAO );
                __hasAuth = true;
            }
        }
        catch( Exception e )
        {
            if( arquivoTemporario != null )
            {
                arquivoTemporario.delete();
            }
            throw e;
        }

        // Runs outside the try, so an exception from rendering propagates without the temp-file
        // deletion above.
        JasperPort.buildPDF(boletosProcessados, pasta, pdfBoletos);
        
        return respostas;
    }
    
    /**
     * Copies each alternative key's value to the current key only when the current key is absent,
     * and the alternative key stays in the map. For example, {ACEITE=N} gains DOCUMENTO_ACEITE=N,
     * while {ACEITE=N, DOCUMENTO_ACEITE=S} is left unchanged.
     */
    private static void fixParamNames( Map<String, Object> map )
    {
        if( map.containsKey("ACEITE") && !map.containsKey("DOCUMENTO_ACEITE") )
        {
            map.put("DOCUMENTO_ACEITE", map.get("ACEITE") );
        }
        if( map.containsKey("CARTEIRA_MODALIDADE") && !map.containsKey("CARTEIRA_FORMATADA") )
        {
            map.put("CARTEIRA_FORMATADA", map.get("CARTEIRA_MODALIDADE") );
        }
    }
    
    /**
     * Normalizes one boleto map and wraps it. An element that is not a Map fails the cast with
     * ClassCastException. The map returned by ParamsMap.get is changed in place by fixParamNames
     * before DadosBoleto receives it.
     */
    @SuppressWarnings("unchecked")
    private final static DadosBoleto getDadosBoletos( Object dadosBoleto )
    {
        Map<String,Object> map = ParamsMap.get( (Map<String, Object>) dadosBoleto );
        
        fixParamNames(map);
        
        return new DadosBoleto( map );
    }

    /**
     * A Map becomes a one-element list. Anything else is cast to List unchecked. A null argument
     * returns null, which makes the caller's size() call throw NullPointerException.
     */
    @SuppressWarnings("unchecked")
    private final static List<Map<?,?>> getListaBoletos( Object dadosBoleto )
    {
        List<Map<?,?>> listaBoletos;
        if( dadosBoleto instanceof Map )
        {
            listaBoletos = new ArrayList<Map<?,?>>(); 
            listaBoletos.add( 0, (Map<?, ?>) dadosBoleto );
        }
        else
        {
            listaBoletos = (List<Map<?, ?>>) dadosBoleto;
        }
        return listaBoletos;
    }

    /**
     * The single valorMoeda is compared with the limit, so 11.00 passes without a check and 11.01
     * triggers it. The ConvenioFEBRABAN is built before the check. The TreeMap keeps the keys
     * sorted, and the barcode image is returned both as bytes and as Base64 text.
     */
    public final static Map<String,Object> l2sConvenioArrecadacaoCalcular(int convenio, String codigoEmpresa, double valorMoeda, Date dataVencimentoArrecadacao, String referenciaLivre) throws Exception
    {
        ConvenioFEBRABAN dados = new ConvenioFEBRABAN(convenio, codigoEmpresa, valorMoeda, dataVencimentoArrecadacao, referenciaLivre);
        
        if( !__hasAuth && valorMoeda > 11 )
        {
            Authorization.checkAuth("BOLETO", VersionInfo.COMPILE_DATE , "O valor total da cobrança não pode exceder R$ 11,00 (onze reais) na versão de demonstração.");
            __hasAuth = true;
        }
        
        Map<String,Object> resposta = new TreeMap<String,Object>();
        
        resposta.put("LINHA_DIGITAVEL", dados.getLinhaDigitavel() );
        resposta.put("CODIGO_BARRAS_TEXTO", dados.getCodigoBarras() );
        
        byte [] image = DadosBoleto.getBarCodeImage( dados.getCodigoBarras(), 15);
        
        resposta.put("CODIGO_BARRAS_JPEG", image );
        resposta.put("CODIGO_BARRAS_BASE64", Base64.encode(image) );
        
        return resposta;
    }

    /**
     * Passes the given string straight to the barcode renderer with the same 15 used by the
     * collection method above. No limit check applies here.
     */
    public final static byte [] l2sBoletoGerarCodigoBarras(String linhaDigitavel) throws Exception
    {
        return DadosBoleto.getBarCodeImage(linhaDigitavel, 15);
    }
}
