/*
 * Loads and caches the per-service-type server configuration that the connector uses to find each
 * SEFAZ web service's URL, SOAP version, action, header, envelope and body. Static get resolves a
 * type name to one instance, reading JSON first from a file beside the API's code location and
 * then from a classpath resource beside this class. Each lookup method delegates to the private
 * get, which walks nested maps from environment to server to method and reads one keyed value.
 * Instances are immutable after loading and are shared through a static cache.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("javadoc")
public class ServersJSON implements ServersConf
{
	private final String tipo;
	/**
	 * Keyed by service type, this holds one instance per type for the life of the class, so edits
	 * to a config file are not seen after its first successful load.
	 */
	private static final Map<String, ServersJSON> serverMapCache = new TreeMap<>();
	private final Map<String, Object> map;
	
	
	private ServersJSON(String tipo, Map<String, Object> map)
	{
		this.tipo = tipo;
		this.map = map;
	}
	public static ServersConf get(String tipo) throws L2Exception
	{
		// A cache hit skips all file access; only successful loads are stored, so a missing
		// configuration is searched for again on every call.
		if(serverMapCache.containsKey(tipo))
		{
			return serverMapCache.get(tipo);
		}
		
		String externalJSON = getExternalJSON(tipo);
		
		// The top-level map compares keys ignoring case.
		Map<String, Object> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if(externalJSON != null && JsonUtils.jsonToMap(externalJSON, m, true))
		{
			ServersJSON json = new ServersJSON(tipo, m);
			serverMapCache.put(tipo, json);
			return json;
		}
		

		// Sem configuração externa, pegando do pacote
		
		URL resource = ServersJSON.class.getResource("l2s-sefaz-"+tipo+"-config.json");
		if(resource != null)
		{
			try (InputStream in = resource.openStream())
			{
				String conteudo = readFile(in);
				// An empty resource is not parsed and falls through to the "not found" exception
				// below.
				if(!"".equals(conteudo))
				{
					if(JsonUtils.jsonToMap(conteudo, m, true))
					{
						ServersJSON json = new ServersJSON(tipo, m);
						serverMapCache.put(tipo, json);
						return json;
					}
				}
				
			} catch (IOException e) 
			{
				e.printStackTrace();
				// A read failure raises a different message from a missing file, which lets
				// callers tell the two cases apart.
				throw new L2Exception("Falha ao tentar ler o arquivo de configuração: " + tipo);
			}
		}
		throw new L2Exception("Arquivo de configuração não encontrado: " + tipo);
		
	}
	@Override
	public String getURL(String nomeServer, int codUF, int tipoAmbiente, String metodoEnvio, String versao) throws L2Exception
	{
		return get(nomeServer, codUF, tipoAmbiente, metodoEnvio, versao, "url");
	}
	@Override
	public String getSoapVersion(String nomeServer, int codUF, int tipoAmbiente, String metodoEnvio, String versao) throws L2Exception
	{
		return get(nomeServer, codUF, tipoAmbiente, metodoEnvio, versao, "soapVersion");
	}
	@Override
	public String getSoapAction(String nomeServer, int codUF, int tipoAmbiente, String metodoEnvio, String versao) throws L2Exception
	{
		return get(nomeServer, codUF, tipoAmbiente, metodoEnvio, versao, "soapAction");
	}
	@Override
	public String getSoapHeader(String nomeServer, int codUF, int tipoAmbiente, String metodoEnvio, String versao) throws L2Exception
	{
		return get(nomeServer, codUF, tipoAmbiente, metodoEnvio, versao, "soapHeader");
	}
	@Override
	public String getSoapEnvelop(String nomeServer, int codUF, int tipoAmbiente, String metodoEnvio, String versao) throws L2Exception
	{
		return get(nomeServer, codUF, tipoAmbiente, metodoEnvio, versao, "soapEnvelop");
	}
	@Override
	public String getSoapBody(String nomeServer, int codUF, int tipoAmbiente, String metodoEnvio, String versao) throws L2Exception
	{
		return get(nomeServer, codUF, tipoAmbiente, metodoEnvio, versao, "soapBody");
	}
	@Override
	public String getVersao(String nomeServer, int codUF, int tipoAmbiente, String metodoEnvio)
	{
		// With versao null the key is the bare variable name, here "versao", without a version
		// suffix.
		return get(nomeServer, codUF, tipoAmbiente, metodoEnvio, null, "versao");
	}
	
	@SuppressWarnings("unchecked")
	private String get(String nomeServer, int codUF, int tipoAmbiente, String metodoEnvio, String versao, String nomeVar)
	{
		if(nomeServer == null)
		{
			// When no delivery server is set, the numeric UF code stands in as the server key,
			// matching the connector's default mode.
			nomeServer = String.valueOf(codUF);
		}
		Map<String, Object> mapa = (Map<String, Object>) map.get(String.valueOf(tipoAmbiente));
		if(mapa == null) return null;
		
		Map<String, Object> mapaSrv = (Map<String, Object>) mapa.get(nomeServer);
		if(mapaSrv == null) return null;
		
		Map<String, Object> mapaMet = (Map<String, Object>) mapaSrv.get(metodoEnvio);
		if(mapaMet == null) return null;
		
		// For example, environment 2, server null, UF 35, method "nfeAutorizacao", version "4.00"
		// and "url" read map["2"]["35"]["nfeAutorizacao"]["url-4.00"]; any missing level returns
		// null.
		return (String) mapaMet.get(versao==null ? nomeVar : nomeVar+"-"+versao);
	}
	
	private static String getExternalJSON(String tipo)
	{
		// JSON do arquivo externo, na pasta da API
		try
		{
			String path = ServersJSON.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			
			File file = new File(path);
			String caminho;
			// A packaged jar is a file, so its folder is searched; a classes directory is searched
			// directly.
			if(file.isFile())
			{
				caminho = file.getParent() + File.separator + "l2s-sefaz-"+tipo+"-config.json";
			}else
			{
				caminho = file.getPath() + File.separator + "l2s-sefaz-"+tipo+"-config.json";
			}
			
			File arquivoConfig = new File(caminho);
			if(arquivoConfig.exists())
			{
				System.out.println("L2S: SEFAZ usando JSON: " + caminho);
				try (FileInputStream in = new FileInputStream(arquivoConfig))
				{
					return readFile(in);
				}
			}
		} catch (IOException e) 
		{
			e.printStackTrace();
		} catch (URISyntaxException e) 
		{
			e.printStackTrace();
		}
		// Null here, on a missing file or an error, makes the caller fall back to the packaged
		// resource.
		return null;
		
	}
	private static String readFile(InputStream stream) throws IOException
	{
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		int read;

		do 
		{
			byte[] buffer = new byte[4096];
			// The loop stops at the first read that returns no bytes; the whole stream is decoded
			// as UTF-8.
			read = stream.read(buffer);
			if(read> 0)
			{
				saida.write(buffer, 0, read);
			}
		}while(read > 0);
		
		saida.close();
		
		return new String(saida.toByteArray(), "UTF-8");
	}
	
	
}
