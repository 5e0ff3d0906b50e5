/*
 * Exposes certificate-based SEFAZ operations as static methods that page script can call on the
 * applet, each one delegating to MakerProxy. Every public operation runs its MakerProxy call
 * inside AccessController.doPrivileged and catches any Throwable inside the action, turning it
 * into text with buildException, so callers get either the result text or an error string rather
 * than an exception. Lists and maps returned by MakerProxy are turned into JavaScript-style
 * literal text here. When the applet starts, start reads the page parameters and, if they are
 * filled in, creates the connector through l2sSEFAZInitConector, which also keeps it in the static
 * connector field. Most other methods take their connector from the caller as an argument.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.applet.Applet;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Map;

/**
 * Esta classe encapsula os métodos de acesso às rotinas SEFAZ para chamada a
 * partir do JavaScript. Cada chamada é repassada ao MakerProxy dentro de um
 * bloco privilegiado, e os erros são devolvidos como texto no formato
 * { __error: 1, value: "..." }.
 * 
 * @see MakerProxy
 **/
public class SEFAZApplet extends Applet {

    private static final long serialVersionUID = -8372581050404472655L;

    /**
     * Holds the connector created by the latest l2sSEFAZInitConector call, whether start or script
     * made that call. Being static, it is shared by every instance of the applet loaded by the
     * same class loader, and each successful init replaces it. If MakerProxy throws, the earlier
     * value stays in place, because the assignment only happens after MakerProxy returns.
     */
    private static Object connector = null;

    public SEFAZApplet() {
        super();
    }

    /**
     * Runs on applet start: it logs the build, restricts the HTTPS protocols, then sets up the
     * connector from page parameters when enough of them are supplied. A failed setup does not
     * stop the applet; it just keeps running without a connector.
     */
    @Override
    public void start() {
        super.start();
        System.out.println("L2S: SEFAZ Applet carregado (Vers\u00e3o 3.1.12 / " + MakerProxy.BUILD_DATE + ")");
        
        // Sets the JVM-wide https.protocols property before any connector is created, so the list
        // is already in place when this code starts HTTPS traffic. Because it is a system
        // property, it applies to the whole JVM and not only to this applet.
        System.setProperty("https.protocols", "TLSv1.2,TLSv1.1,TLSv1");
        
        this.getCodeBase().toExternalForm();
        // getParameter returns null for a parameter that is absent from the applet tag, so any of
        // these five values may be null.
        String uf = this.getParameter("uf");
        String amb = this.getParameter("amb");
        String certTipo = this.getParameter("certTipo");
        String certConf = this.getParameter("certConf");
        String certPass = this.getParameter("certPass");
        
        // Tags built by script can pass the literal words null or undefined, so those count as
        // absent, just like null or empty. Only uf and certTipo are checked here; certConf and
        // certPass may be missing and are passed on as they are.
        if (  uf!=null && !"".equals(uf) && !"null".equalsIgnoreCase(uf) && !"undefined".equalsIgnoreCase(uf) && 
        	  certTipo!=null && !"".equals(certTipo) && !"null".equalsIgnoreCase(certTipo) && !"undefined".equalsIgnoreCase(certTipo) ) {
            try {
            	// A missing amb, or amb equal to "0", skips setup. Any other amb triggers it and
            	// is then turned into a boolean by getBoolean. So amb "1" sets up with true, while
            	// amb "2" also sets up, but with false.
            	if (!StrUtils.isNullOrEmpty(amb) && !"0".equals(amb)) l2sSEFAZInitConector( uf, amb, certTipo, certConf, certPass );
            } catch (Throwable e) {
                // Only catches failures raised outside the privileged action. Errors from
                // MakerProxy are already turned into text inside l2sSEFAZInitConector, and start
                // throws that text away, so the only trace left of them is the stack trace that
                // buildException prints.
                e.printStackTrace();
            }
        }
    }

    /**
     * Prints the stack trace to standard output and returns error text of the form { __error: 1,
     * value: "message" }, with an unquoted key as in a JavaScript object literal. A null message
     * becomes the word null through String.valueOf. Backslashes are doubled before quotes are
     * escaped; in the reverse order, the backslash added in front of each quote would be doubled
     * too. Example: the message a"b\c becomes value: "a\"b\\c".
     */
    private static String buildException(Throwable e) {
        e.printStackTrace(System.out);
        StringBuilder json = new StringBuilder();
        json.append("{ __error: 1, ")
                .append("value: \"" + String.valueOf(e.getLocalizedMessage()).replace("\\",
                        "\\\\").replace("\"", "\\\"") + "\" }");
        return json.toString();
    }

    /**
     * Inicializa o conector com o certificado do usuário.
     * 
     * @param uf
     *            - Deve conter a uf a quem pertence este certificado<br/>
     * @param amb
     *            - Ambiente, interpretado como boolean (ver getBoolean)
     * @param certTipo
     *            - Tipo do certificado informado em certConf<br/>
     * @param certConf
     *            - Identificação do certificado a ser carregado, conforme o
     *            tipo informado<br/>
     * @param certPass
     *            - Deve conter a senha de acesso ao certificado (se houver)
     * 
     * @see MakerProxy
     * @return O texto do conector criado, ou o erro no formato de
     *         buildException
     */
    public static final String l2sSEFAZInitConector(final String uf,
            final String amb, final String certTipo, final String certConf,
            final String certPass) throws Throwable {
        // doPrivileged runs the action with the applet's own permissions, even when the call comes
        // from page script with fewer rights. Because run catches every Throwable, MakerProxy
        // failures do not escape as exceptions; they come back as buildException text.
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() {
                        try {
                            // amb goes through getBoolean here, so callers pass text such as "1"
                            // or "S". The result is stored before toString is called on it. If
                            // MakerProxy returns null, the field becomes null and the caller gets
                            // the NullPointerException as error text.
                            connector = MakerProxy.l2sSEFAZInitConector(uf,
                                    getBoolean(amb), certTipo, certConf,
                                    certPass);
                            return connector.toString();
                        } catch (Throwable e) {
                            return buildException(e);
                        }
                    }
                });
    }


    /**
     * Verifica se a String passada, tem seu conteúdo destinado a representação
     * de um boolean válido como : 1 = true t = true Sim = true S = true Yes =
     * true Y = true V = true T = true True = true true = true
     * 
     * @param value
     *            - o texto a ser verificado
     * @return true se o texto representar um valor verdadeiro
     */
    protected static boolean getBoolean(String value) {
        // Only "1" must match exactly; every other accepted word is compared ignoring case, so
        // "SIM", "yes" and "v" all give true. null, "0", "false", "N" and any other text give
        // false without an exception, because equals is called on the literal and not on value.
        return "1".equals(value) || "true".equalsIgnoreCase(value)
                || "t".equalsIgnoreCase(value) || "Sim".equalsIgnoreCase(value)
                || "S".equalsIgnoreCase(value) || "Yes".equalsIgnoreCase(value)
                || "V".equalsIgnoreCase(value) || "T".equalsIgnoreCase(value)
                || "Y".equalsIgnoreCase(value);
    }

    /**
     * Sets the service type on a connector object passed in by the caller. It returns the empty
     * string on success and buildException text on any failure.
     */
    public static final String l2sSEFAZConectorDefinirTipoServico(
            final Object connectorObj, final String tipo) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() {
                        try {
                            MakerProxy.l2sSEFAZConectorDefinirTipoServico(
                                    connectorObj, tipo);
                            return "";
                        } catch (Throwable e) {
                            return buildException(e);
                        }
                    }
                });
    }

    /**
     * Stores the issuer's CNPJ, state registration and company name on the given connector object.
     * Success returns null, not the empty string that l2sSEFAZConectorDefinirTipoServico returns.
     * The NullPointerException branch and the general Throwable branch give the same output.
     */
    public static final String l2sSEFAZDefinirDocEmissor(
            final Object connectorObj, final String cnpj,
            final String inscEstadual, final String razaoSocial) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            MakerProxy.l2sSEFAZDefinirDocEmissor(connectorObj,
                                    cnpj, inscEstadual, razaoSocial);
                            return null;
                        } catch (NullPointerException t) {
                            return buildException(t);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }

    /**
     * Points the connector, passed here as text, at a trust store file and its password. As in
     * l2sSEFAZDefinirDocEmissor, success returns null, and every failure, NullPointerException
     * included, returns buildException text.
     */
    public static final String l2sSEFAZConectorDefinirTrustStore(
            final String conector, final String trustStoreFileName,
            final String trustStorePassword) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            MakerProxy.l2sSEFAZConectorDefinirTrustStore(
                                    conector, trustStoreFileName,
                                    trustStorePassword);
                            return null;
                        } catch (NullPointerException t) {
                            return buildException(t);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }

    /**
     * Turns the certificate names from MakerProxy into array literal text. Each name is put in
     * double quotes, with any double quotes inside it escaped, and names are separated by a comma
     * and a space. Example: the names A and B"x give ["A", "B\"x"], and an empty list gives []. A
     * null list or a null name throws NullPointerException, which comes back as error text.
     */
    public static final String l2sSEFAZConectorListarCertificados(
            final String connector) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            StringBuilder buffer = new StringBuilder();
                            List<String> values = MakerProxy
                                    .l2sSEFAZConectorListarCertificados(connector);
                            // first skips the separator before the first element only, so there is
                            // no leading comma.
                            boolean first = true;
                            buffer.append("[");
                            for (String value : values) {
                                if (!first)
                                    buffer.append(", ");
                                buffer.append("\"");
                                buffer.append(value
                                        .replace("\"", "\\\""));
                                buffer.append("\"");
                                first = false;
                            }
                            buffer.append("]");
                            return buffer.toString();
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }

    /**
     * Permite a chamada de um WebService sem a necessidade de tratar os
     * detalhes do SOAP, deve ser passado como parâmetro o xml de dados.
     * 
     * @param connector
     *            - objeto já inicializado que represente a configuração a ser
     *            seguida
     * @param svcName
     *            - o nome do serviço desejado
     * @param svcVersion
     *            - a versão do serviço
     * @param xmlData
     *            - o parâmetro a ser enviado ao serviço
     * @see MakerProxy#l2sSEFAZCallWS(String, String, String, String)
     * @return o xml de retorno após a chamada, ou o erro no formato de
     *         buildException
     * @throws Throwable
     */
    public static final String l2sSEFAZCallWS(final String connector,
            final String svcName, final String svcVersion, final String xmlData)
            throws Throwable {
        // The XML from MakerProxy is returned unchanged. A failure is told apart from a response
        // only by its text, which starts with the { __error: 1 marker.
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() {
                        try {
                            return MakerProxy.l2sSEFAZCallWS(connector,
                                    svcName, svcVersion, xmlData);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }

    /**
     * Signs the given XML with the connector, passing tag on unchanged. It returns the signed XML
     * text, or error text on failure.
     */
    public static final String l2sSEFAZAssinarXML(final String connector,
            final String xml, final String tag) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() {
                        try {
                            return MakerProxy.l2sSEFAZAssinarXML(connector,
                                    xml, tag);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }

    /**
     * Turns the map from MakerProxy into object literal text. Keys go in single quotes without
     * escaping; values go in double quotes with their double quotes escaped. The order is whatever
     * keySet iteration gives. Example: a map holding a=1 and b=x"y gives {'a':"1", 'b':"x\"y"},
     * and an empty map gives {}.
     */
    public static final String l2sSEFAZProcessarXML(final String xml)
            throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() {
                        try {
                            Map<String, String> strMap = MakerProxy
                                    .l2sSEFAZProcessarXML(xml);
                            StringBuilder builder = new StringBuilder();
                            boolean first = true;
                            builder.append("{");
                            for (String key : strMap.keySet()) {
                                if (!first)
                                    builder.append(", ");
                                builder.append("'").append(key).append("'")
                                        .append(":");
                                // String.valueOf turns a null value into the text null, so replace
                                // is never called on null.
                                String value = String.valueOf(strMap.get(key));
                                builder.append("\"");
                                builder.append(value.replace("\"",
                                        "\\\""));
                                builder.append("\"");
                                first = false;

                            }
                            builder.append("}");
                            return builder.toString();
                        } catch (Throwable t) {
                            return buildException(t);
                        }

                    }
                });
    }

    /**
     * The Exception handler and the Throwable handler give the same result, so every failure ends
     * up as buildException text.
     */
    public static final String l2sSEFAZNfeStatusServico(final String conector,
            final String xmlDados) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZNfeStatusServico(conector,
                                    xmlDados);
                        } catch (Exception t) {
                            return buildException(t);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }

    /**
     * Passes the connector and the lot XML to MakerProxy and returns the response text unchanged.
     * Failures come back as error text, never as an exception.
     */
    public static final String l2sSEFAZNfeAutorizacao(final String conector,
            final String xmlLote) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() {
                        try {
                            return MakerProxy.l2sSEFAZNfeAutorizacao(conector,
                                    xmlLote);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }

    public static final String l2sSEFAZNfeRetAutorizacao(
            final String conector, final String xmlConsultaLote)
            throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() {
                        try {
                            return MakerProxy.l2sSEFAZNfeRetAutorizacao(
                                    conector, xmlConsultaLote);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }

    /**
     * Follows the same pass-through pattern: both strings are passed on unchanged and nothing is
     * checked here, so a null connector or null XML reaches MakerProxy, and any exception it
     * causes comes back as error text.
     */
    public static final String l2sSEFAZNfeConsultaCadastro(
            final String connector, final String xmlConsultaCadastro)
            throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() {
                        try {
                            return MakerProxy.l2sSEFAZNfeConsultaCadastro(
                                    connector, xmlConsultaCadastro);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }

    public static final String l2sSEFAZNfeInutilizacao(final String connector,
            final String xmlDados) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZNfeInutilizacao(
                                    connector, xmlDados);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }

    public static final String l2sSEFAZNfeConsultaProtocolo(
            final String connector, final String xmlConsultaProtocolo)
            throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() {
                        try {
                            return MakerProxy.l2sSEFAZNfeConsultaProtocolo(
                                    connector, xmlConsultaProtocolo);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }

    public static final String l2sSEFAZNfeCancelamento(final String conector,
            final String xmlDados) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() {
                        try {
                            return MakerProxy.l2sSEFAZNfeCancelamento(
                                    conector, xmlDados);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }

    public static final String l2sSEFAZNfeRecepcaoEvento(
            final String connector, final String xmlEvento) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZNfeRecepcaoEvento(
                                    connector, xmlEvento);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }

    public static final String l2sSEFAZNfeDistribuicaoDFe(
            final String connector, final String xml) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZNfeDistribuicaoDFe(
                                    connector, xml);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }

    public static final String l2sSEFAZNfeConsultaDest(
            final String connector, final String xml) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZNfeConsultaDest(
                                    connector, xml);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }

    public static final String l2sSEFAZNfeDownloadNF(
            final String connector, final String xml) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZNfeDownloadNF(
                                    connector, xml);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }
    
    /**
     * Takes the key string chNFe instead of an XML document. It is passed on exactly as given,
     * with no local check.
     */
    public static final String l2sSEFAZNfeConsultaSitXML(
            final String connector, final String chNFe) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZNfeConsultaSitXML(
                                    connector, chNFe);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }
    
    /**
     * Builds correction-event text from separate fields. dhEvento is the only argument converted
     * here, through DateUtils.getDate, before MakerProxy is called. If that conversion throws, the
     * failure comes back as error text like any other. nSeqEvento is a primitive long, so the
     * script bridge must supply a number for it.
     */
    public static final String l2sSEFAZCCeXML(final String connector,
    	    final String idLote,
    	    final String cOrgao,
    	    final String CNPJ,
    	    final String chNFe,
    	    final String dhEvento,
    	    final String tpEvento,
    	    final long nSeqEvento,
    	    final String descEvento,
    	    final String xCorrecao,
    	    final String xCondUso) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZCCeXML(connector, idLote, cOrgao, CNPJ, chNFe, 
                            		DateUtils.getDate(dhEvento), tpEvento, nSeqEvento, descEvento, xCorrecao, xCondUso);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }

                });

    }
    
    /**
     * Takes only the connector and nRec, both passed on to MakerProxy without any check.
     */
    public static final String l2sSEFAZNfeRetAutorizacaoXML(
            final String connector, final String nRec) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() {
                        try {
                            return MakerProxy.l2sSEFAZNfeRetAutorizacaoXML(connector, nRec);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }
                });
    }
    
    /**
     * uf and doc are passed to MakerProxy with the connector, as given and without checks.
     */
    public static final String l2sSEFAZNfeConsultaCadastroXML(
            final String connector, final String uf, final String doc) throws Throwable {
        return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZNfeConsultaCadastroXML(connector, uf, doc);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }

                });

    }

	/**
	 * The CTe operations below follow the same pass-through pattern. Their parameters are not
	 * declared final; this compiles because the anonymous class only needs them to be effectively
	 * final, which Java 8 and later allow.
	 */
	public static final String l2sSEFAZCteRecepcao(String connector, String xmlDados) throws Throwable {
		return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZCteRecepcao(connector, xmlDados);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }

                });
	}

	public static final String l2sSEFAZCteRetRecepcao(String connector, String xmlDados) throws Throwable {
		return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZCteRetRecepcao(connector, xmlDados);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }

                });
	}
	
	public static final String l2sSEFAZCteCancelamento(String connector, String xmlDados) throws Throwable {
		return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZCteCancelamento(connector, xmlDados);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }

                });
	}
	
	public static final String l2sSEFAZCteInutilizacao(String connector, String xmlDados) throws Throwable {
		return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZCteInutilizacao(connector, xmlDados);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }

                });
	}
	
	public static final String l2sSEFAZCteConsultaProtocolo(String connector, String xmlDados) throws Throwable {
		return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZCteConsultaProtocolo(connector, xmlDados);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }

                });
	}
	
	/**
	 * Nothing is cached here, so each call reaches MakerProxy and returns its status response
	 * text.
	 */
	public static final String l2sSEFAZCteStatusServico(String connector, String xmlDados) throws Throwable {
		return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZCteStatusServico(connector, xmlDados);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }

                });
	}

	public static final String l2sSEFAZCteRecepcaoEvento(String connector, String xmlDados) throws Throwable {
		return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZCteRecepcaoEvento(connector, xmlDados);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }

                });
	}

	/**
	 * idLote and indSinc are primitives, so the caller must supply numbers for them. notas is
	 * passed on as a single string.
	 */
	public static final String l2sSEFAZNfeXMLMontarLote(String connector, String versao, long idLote, int indSinc, String notas) throws Throwable {
		return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZNfeXMLMontarLote(connector, versao, idLote, indSinc, notas);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }

                });
	}
	
	/**
	 * toString is called on the MakerProxy result here, so a null result becomes a
	 * NullPointerException, which is returned as error text.
	 */
	public static final String l2sSEFAZNfeXMLCriarNFe(String connector, String dhEmissao, String modelo, String serie, String nNF, int tpEmissao, String cNF, String versao) throws Throwable {
		return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZNfeXMLCriarNFe( connector,  dhEmissao,  modelo,  serie,  nNF,  tpEmissao,  cNF,  versao).toString();
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }

                });
	}
	
	/**
	 * Obtém a chave de acesso de uma NFe a partir do xml informado
	 * @param xmlObject
	 * @return A chave obtida, ou o erro no formato de buildException
	 * @throws Throwable
	 */
	public static final String l2sSEFAZNfeXMLObterChNFe(String xmlObject) throws Throwable {
		// Needs no connector: only the XML text is passed to MakerProxy, and the key, or error
		// text, is returned.
		return AccessController
                .doPrivileged(new PrivilegedExceptionAction<String>() {
                    public java.lang.String run() throws Exception {
                        try {
                            return MakerProxy.l2sSEFAZNfeXMLObterChNFe(xmlObject);
                        } catch (Throwable t) {
                            return buildException(t);
                        }
                    }

                });
	}
	
}
