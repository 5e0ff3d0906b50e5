package br.com.dorrenex.api.nfse;

/**
 * XML entity escaping used by Util: the five XML entities by name, characters above 0x7F as
 * numeric references; unescape turns named and numeric references back into characters.
 */
public class Entities {

	public static final Entities XML = new Entities(new String[] { "quot", "amp", "lt", "gt", "apos" }, new char[] { '"', '&', '<', '>', '\'' });

	private final String[] names;
	private final char[] chars;

	private Entities(String[] names, char[] chars) {
		this.names = names;
		this.chars = chars;
	}

	private String name(char c) {
		for (int i = 0; i < chars.length; i++) if (chars[i] == c) return names[i];
		return null;
	}

	public String escape(String str) {
		if (str == null) return null;
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String n = name(c);
			if (n != null) sb.append('&').append(n).append(';');
			else if (c > 0x7F) sb.append("&#").append((int) c).append(';');
			else sb.append(c);
		}
		return sb.toString();
	}

	public String unescape(String str) {
		if (str == null || str.indexOf('&') < 0) return str;
		StringBuilder sb = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			char c = str.charAt(i);
			int semi = c == '&' ? str.indexOf(';', i) : -1;
			if (semi > i + 1) {
				String ent = str.substring(i + 1, semi);
				Character r = null;
				try {
					if (ent.startsWith("#x") || ent.startsWith("#X")) r = (char) Integer.parseInt(ent.substring(2), 16);
					else if (ent.startsWith("#")) r = (char) Integer.parseInt(ent.substring(1));
					else for (int k = 0; k < names.length; k++) if (names[k].equals(ent)) r = chars[k];
				} catch (NumberFormatException e) {
					r = null;
				}
				if (r != null) {
					sb.append(r.charValue());
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
