/*
 * Exposes a set of fiscal web-service, XML-signing and XML-building operations to the hosting page
 * through an applet, each one delegated to a static MakerProxy call. On start it restricts the
 * HTTPS protocol list, loads authorization from the applet's code base and, when the page passes
 * the right parameters, builds a connector that is held in the static connector field. Every
 * public static method runs its MakerProxy call inside AccessController.doPrivileged and catches
 * every Throwable, turning it into the error text from buildException instead of throwing. Callers
 * therefore get a string back in every case and must inspect it to tell success from failure.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.sefaz.xml.NFeXMLBuilder;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.applet.Applet;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SEFAZApplet extends Applet {
	
	/**
	 * Read only by the startup log line in start.
	 */
	private static final String buildDate = "2015-12-20";
	/**
	 * Written only by l2sSEFAZInitConector; it keeps the last connector created, while callers
	 * receive just its toString form.
	 */
	private static Object connector = null;

	/**
	 * Objeto para controle de transferências de dados
	 */
	private static final long serialVersionUID = -8372581050404472655L;

	/**
	 * Runs the startup sequence: log, protocol setting, authorization load, then an optional
	 * connector build from the page parameters. The connector build is skipped entirely when its
	 * parameters are missing.
	 */
	@Override
	public void start() {
		super.start();
		
		System.out.println("L2S: SEFAZ Applet carregado (Versão 1.2.0 / " + SEFAZApplet.buildDate + ")");

		// Set before authorization loading and connector creation so that HTTPS connections opened
		// by them see this protocol list, which HttpsURLConnection reads from the https.protocols
		// system property.
		System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");

		String url = this.getCodeBase().toExternalForm();
		
		// The code base URL, such as the directory the applet was served from, is handed over as
		// text.
		Authorization.loadFromServer(url);
		
		String uf = this.getParameter("uf");
		String amb = this.getParameter("amb");
		String certTipo = this.getParameter("certTipo");
		String certConf = this.getParameter("certConf");
		String certPass = this.getParameter("certPass");
		
		// Both uf and certTipo must be non-null and non-empty; if either is missing, no connector
		// is created and the page has to call l2sSEFAZInitConector itself. certConf and certPass
		// may be null here and are passed on unchanged.
		if (uf != null && !"".equals(uf) && certTipo != null && !"".equals(certTipo)) {

			try {
				// Page values "true" and "false" become "1" and "2"; any other value, including
				// null, passes through as is. l2sSEFAZInitConector then treats only "1" as true,
				// so "true" and "1" give true, while "false", "2", null or "yes" all give false.
				if ("true".equalsIgnoreCase(amb))
					amb = "1";
				else if ("false".equalsIgnoreCase(amb))
					amb = "2";
				
				SEFAZApplet.l2sSEFAZInitConector(uf, amb, certTipo, certConf, certPass);
				
			} catch (Throwable e) {
				// Errors here are only printed; the page receives no error object from start.
				e.printStackTrace();
			}
		
		}
		
	}
	
	/**
	 * Prints the stack trace to standard output and wraps the message in a JavaScript object
	 * literal with unquoted keys, so the text is not strict JSON. The message falls back to
	 * toString when getLocalizedMessage returns null.
	 */
	private static String buildException(Throwable e) {
		e.printStackTrace(System.out);
		
		String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
		
		StringBuilder sb = new StringBuilder();
		// Backslashes are escaped first so the backslashes added for quotes and line breaks are
		// not doubled. For example, the message say "hi" followed by a newline becomes { __error:
		// 1, value: "say \"hi\"\n" }.
		sb.append("{ ")
				.append("__error: 1, ")
				.append("value: \"")
				.append(message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r"))
				.append("\"")
				.append(" }");
		
		return sb.toString();
	}
	
	
	
	/**
	 * Creates the connector through MakerProxy, stores it in the static field and returns its
	 * toString. On failure the error string is returned and the field keeps whatever connector it
	 * held before.
	 */
	public static final String l2sSEFAZInitConector(final String uf, final String amb, final String certTipo, final String certConf, final String certPass)
			throws Throwable {

		return AccessController
				.doPrivileged(new PrivilegedExceptionAction<String>() {
					public String run() {
						try {
							// Only the exact string "1" selects true; start maps "true" to "1"
							// before calling here.
							connector = MakerProxy.l2sSEFAZInitConector(uf, "1".equals(amb), certTipo, certConf, certPass);
							return connector.toString();
						} catch (Throwable e) {
							return buildException(e);
						}
					}
				});
	}

	
	
	/**
	 * Takes the connector as an Object, unlike most methods. It returns the empty string on
	 * success, or the error string on failure.
	 */
	public static final String l2sSEFAZConectorDefinirTipoServico(final Object conO, final String tipo)
			throws Throwable {
		
		return AccessController
				.doPrivileged(new PrivilegedExceptionAction<String>() {
					public String run() {
						try {
							MakerProxy.l2sSEFAZConectorDefinirTipoServico(conO, tipo);
							return "";
						} catch (Throwable e) {
							return buildException(e);
						}
					}
				});
	}
	
	
	
	/**
	 * Returns null on success, not the empty string as l2sSEFAZConectorDefinirTipoServico does.
	 * The page has to handle both null and error text.
	 */
	public static final String l2sSEFAZDefinirDocEmissor(final Object conO, final String cnpj, final String inscEstadual, final String razaoSocial)
			throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					MakerProxy.l2sSEFAZDefinirDocEmissor(conO, cnpj, inscEstadual, razaoSocial);
					return null;
				} catch (NullPointerException npe) {
					return buildException(npe);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	
	/**
	 * Like l2sSEFAZDefinirDocEmissor, success yields null and any failure yields the error object
	 * text.
	 */
	public static final String l2sSEFAZConectorDefinirTrustStore(final String conector, final String trustStoreFileName, final String trustStorePassword)
			throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					MakerProxy.l2sSEFAZConectorDefinirTrustStore(conector, trustStoreFileName, trustStorePassword);
					return null;
				} catch (NullPointerException npe) {
					return buildException(npe);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	/**
	 * Turns the certificate names from MakerProxy into a JSON-style array string. A null list
	 * throws inside the try and comes back as an error object.
	 */
	public static final String l2sSEFAZConectorListarCertificados(final String connector)
			throws Throwable {

		return AccessController
				.doPrivileged(new PrivilegedExceptionAction<String>() {
					public String run() throws Exception {
						try {
							StringBuilder certsJson = new StringBuilder();
							List<String> certs = MakerProxy.l2sSEFAZConectorListarCertificados(connector);
							
							boolean first = true;
							
							// The first flag puts separators only between items: a list of a and b
							// gives ["a", "b"], and an empty list gives [].
							certsJson.append("[");
							
							for (String cert : certs) {
								if (!first) certsJson.append(", ");
								
								certsJson.append("\"");
								// Only double quotes are escaped inside each name.
								certsJson.append(cert.replace("\"", "\\\""));
								certsJson.append("\"");
								
								first = false;
								
							}
							
							certsJson.append("]");
							
							return certsJson.toString();
						} catch (Throwable e) {
							return buildException(e);
						}
					}
				});
	}
	

	/**
	 * Returns the MakerProxy response text as is, so a caller cannot tell it from an error without
	 * checking for the __error marker.
	 */
	public static final String l2sSEFAZCallWS(final String connector, final String svcName, final String svcVersion, final String xmlData)
			throws Throwable {

		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() {
				try {
					return MakerProxy.l2sSEFAZCallWS(connector, svcName, svcVersion, xmlData);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	/**
	 * The signing result is returned unchanged; any exception becomes the error object text.
	 */
	public static final String l2sSEFAZAssinarXML(final String connector, final String xml, final String tag)
			throws Throwable {

		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() {
				try {
					return MakerProxy.l2sSEFAZAssinarXML(connector, xml, tag);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	/**
	 * Needs no connector. It serializes the map from MakerProxy into an object-literal string in
	 * the map's own key iteration order.
	 */
	public static final String l2sSEFAZProcessarXML(final String xml)
			throws Throwable {

		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() {
				try {
					Map<String, Object> values = MakerProxy.l2sSEFAZProcessarXML(xml);
					StringBuilder valueJson = new StringBuilder();
					boolean first = true;
					
					valueJson.append("{");
					
					for (String key : values.keySet()) {
						if (!first)
							valueJson.append(", ");
						
						// Keys are wrapped in single quotes and are not escaped, so the output is
						// a JavaScript literal rather than strict JSON.
						valueJson.append("'").append(key).append("'").append(":");
						// String.valueOf turns a null map value into "null"; an entry a=1 is
						// written as 'a':"1".
						String value = String.valueOf(values.get(key));
						valueJson.append("\"");
						valueJson.append(value.replace("\"", "\\\""));
						valueJson.append("\"");
						
						first = false;
					}
					
					valueJson.append("}");
					
					
					return valueJson.toString();
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});		
	}
	
	
	/**
	 * The Exception and Throwable handlers give the same result, so every failure becomes error
	 * text.
	 */
	public static final String l2sSEFAZNfeStatusServico(final String conector, final String xmlDados) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZNfeStatusServico(conector, xmlDados);
				} catch (Exception e) {
					return buildException(e);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	/**
	 * Pass-through like the other single-call operations: the result string is returned unchanged,
	 * and failures become the buildException text.
	 */
	public static final String l2sSEFAZNfeAutorizacao(final String conector, final String xmlLote) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() {
				try {
					return MakerProxy.l2sSEFAZNfeAutorizacao(conector, xmlLote);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	

	/**
	 * Same wrapping as l2sSEFAZNfeAutorizacao, passing a consultation XML instead of a batch.
	 */
	public static final String l2sSEFAZNfeRetAutorizacao(final String conector, final String xmlConsultaLote) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() {
				try {
					return MakerProxy.l2sSEFAZNfeRetAutorizacao(conector, xmlConsultaLote);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	public static final String l2sSEFAZNfeConsultaCadastro(final String connector, final String xmlConsultaCadastro) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() {
				try {
					return MakerProxy.l2sSEFAZNfeConsultaCadastro(connector, xmlConsultaCadastro);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}

	
	public static final String l2sSEFAZNfeInutilizacao(final String connector, final String xmlDados) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZNfeInutilizacao(connector, xmlDados);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	

	public static final String l2sSEFAZNfeConsultaProtocolo(final String connector, final String xmlConsultaProtocolo) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() {
				try {
					return MakerProxy.l2sSEFAZNfeConsultaProtocolo(connector, xmlConsultaProtocolo);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	

	public static final String l2sSEFAZNfeCancelamento(final String conector, final String xmlDados) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() {
				try {
					return MakerProxy.l2sSEFAZNfeCancelamento(conector, xmlDados);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}

	
	public static final String l2sSEFAZNfeRecepcaoEvento(final String connector, final String xmlEvento) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZNfeRecepcaoEvento(connector, xmlEvento);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	

	/**
	 * Both this method and the following consultation and download calls forward the connector
	 * string and an XML string without checking either.
	 */
	public static final String l2sSEFAZNfeDistribuicaoDFe(final String connector, final String xml) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZNfeDistribuicaoDFe(connector, xml);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}

	
	public static final String l2sSEFAZNfeConsultaDest(final String connector, final String xml) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZNfeConsultaDest(connector, xml);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	public static final String l2sSEFAZNfeDownloadNF(final String connector, final String xml) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZNfeDownloadNF(connector, xml);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	/**
	 * Forwards the key string unchanged; nothing here validates its length or format.
	 */
	public static final String l2sSEFAZNfeConsultaSitXML(final String connector, final String chNFe)
			throws Throwable {
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZNfeConsultaSitXML(connector, chNFe);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	/**
	 * The Date and long arguments are forwarded as given, so a script caller must supply values
	 * the plugin bridge can convert to those Java types.
	 */
	public static final String l2sSEFAZCCeXML(final String connector, final String idLote, final String cOrgao, final String CNPJ, final String chNFe, final Date dhEvento, final String tpEvento, final long nSeqEvento, final String descEvento, final String xCorrecao, final String xCondUso)
			throws Throwable {
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZCCeXML(connector, idLote, cOrgao, CNPJ, chNFe, dhEvento, tpEvento, nSeqEvento, descEvento, xCorrecao, xCondUso);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	public static final String l2sSEFAZNfeRetAutorizacaoXML(final String connector, final String nRec)
			throws Throwable {
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() {
				try {
					return MakerProxy.l2sSEFAZNfeRetAutorizacaoXML(connector, nRec);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	public static final String l2sSEFAZNfeConsultaCadastroXML(final String connector, final String uf, final String doc)
			throws Throwable {
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZNfeConsultaCadastroXML(connector, uf, doc);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}




	/**
	 * Pass-through, like the other operations that take a connector and an XML string: the
	 * MakerProxy result is returned as is, and any Throwable becomes error text.
	 */
	public static final String l2sSEFAZCteRecepcao(final String connector, final String xmlDados) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZCteRecepcao(connector, xmlDados);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	public static final String l2sSEFAZCteRetRecepcao(final String connector, final String xmlDados) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZCteRetRecepcao(connector, xmlDados);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	

	public static final String l2sSEFAZCteCancelamento(final String connector, final String xmlDados) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZCteCancelamento(connector, xmlDados);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	

	public static final String l2sSEFAZCteInutilizacao(final String connector, final String xmlDados) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZCteInutilizacao(connector, xmlDados);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	

	public static final String l2sSEFAZCteConsultaProtocolo(final String connector, final String xmlDados) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZCteConsultaProtocolo(connector, xmlDados);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}

	
	public static final String l2sSEFAZCteStatusServico(final String connector, final String xmlDados) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZCteStatusServico(connector, xmlDados);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	public static final String l2sSEFAZCteRecepcaoEvento(final String connector, final String xmlDados) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZCteRecepcaoEvento(connector, xmlDados);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	/**
	 * idLote and indSinc arrive as primitives and are forwarded unchanged together with the notas
	 * string.
	 */
	public static final String l2sSEFAZNfeXMLMontarLote(final String connector, final String versao, final long idLote, final int indSinc, final String notas) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZNfeXMLMontarLote(connector, versao, idLote, indSinc, notas);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	/**
	 * Only the builder's toString leaves this method; the NFeXMLBuilder object itself is not kept
	 * by this class.
	 */
	public static final String l2sSEFAZNfeXMLCriarNFe(final String connector, final String dhEmissao, final String modelo, final String serie, final String nNF, final int tpEmissao, final String cNF, final String versao) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					NFeXMLBuilder xmlBuilder = MakerProxy.l2sSEFAZNfeXMLCriarNFe(connector, dhEmissao, modelo, serie, nNF, tpEmissao, cNF, versao);
					
					String keyName = xmlBuilder.toString(); 
					
					return keyName;
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
	/**
	 * Needs no connector; the argument is a plain String handed straight to MakerProxy.
	 */
	public static final String l2sSEFAZNfeXMLObterChNFe(final String xmlObject) throws Throwable {
		
		return AccessController
		.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				try {
					return MakerProxy.l2sSEFAZNfeXMLObterChNFe(xmlObject);
				} catch (Throwable e) {
					return buildException(e);
				}
			}
		});
	}
	
	
}
