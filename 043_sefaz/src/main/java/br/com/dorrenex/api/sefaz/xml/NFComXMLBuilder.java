package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.L2Exception;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Monta a NFCom (modelo 62, envio síncrono: a própria NFCom é a raiz) a partir de pares
 * caminho/valor, como o MDFeXMLBuilder; leiaute em l2s-nfcom-xml-config.xml, caminhos a partir de
 * "infNFCom/".
 */
public class NFComXMLBuilder extends MDFeXMLBuilder {

	private static final long serialVersionUID = -3209532741950866148L;

	private static final String[] CHAVE_NFCOM = { "ide/cUF:2", "ide/dhEmi:AAMM", "emit/CNPJ:14", "ide/mod:2",
			"ide/serie:3", "ide/nNF:9", "ide/tpEmis:1", "ide/nSiteAutoriz:1", "ide/cNF:7" };

	private NFComXMLBuilder(SEFAZConector conn, String versao) throws ParserConfigurationException, L2Exception {
		super("NFCom", "infNFCom", "NFCom", "http://www.portalfiscal.inf.br/nfcom", "l2s-nfcom-xml-config.xml",
				CHAVE_NFCOM, versao, conn);
	}

	public static NFComXMLBuilder criarXML(SEFAZConector conn, String versao) throws ParserConfigurationException, L2Exception {
		return new NFComXMLBuilder(conn, versao);
	}
}
