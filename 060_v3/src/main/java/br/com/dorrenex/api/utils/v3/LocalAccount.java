package br.com.dorrenex.api.utils.v3;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Conta da licença local: o arquivo l2s-licencas.xml ao lado do jar (ou da pasta de classes),
 * o mesmo caminho padrão da licença v1.
 */
class LocalAccount extends LicAccount {

	private static final String LICENSE_FILE_NAME = "l2s-licencas.xml";

	@Override
	protected File getLicFileXml() {
		String path = LocalAccount.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		path = path.substring(0, path.lastIndexOf("/"));
		if (path.contains("%")) {
			try {
				path = URLDecoder.decode(path, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return new File(path + File.separator + LICENSE_FILE_NAME);
	}

	@Override
	protected boolean allowDynamicLics() {
		return false;
	}

}
