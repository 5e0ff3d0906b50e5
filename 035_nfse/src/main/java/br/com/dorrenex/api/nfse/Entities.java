package br.com.dorrenex.api.nfse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * XML entity escaping used by Util (commons-lang: the five XML entities by name, characters above
 * 0x7F as numeric references; unescape turns named and numeric references back into characters).
 */
public class Entities {

	public static final Entities XML = new Entities();

	public String escape(String str) {
		return StringEscapeUtils.escapeXml(str);
	}

	public String unescape(String str) {
		return StringEscapeUtils.unescapeXml(str);
	}
}
