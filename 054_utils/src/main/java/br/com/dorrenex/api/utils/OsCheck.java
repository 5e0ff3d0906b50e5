/*
 * Classifies the running OS from the lower-cased os.name property; when that is unset, "generic"
 * falls to Other.
 */
package br.com.dorrenex.api.utils;

import java.util.Locale;

public class OsCheck {

	public enum OSType {
		Windows, MacOS, Linux, Other
	}

	public static OSType getOperatingSystemType() {
		String os = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
		// Checked before "win" because "darwin" contains "win".
		if (os.contains("mac") || os.contains("darwin")) return OSType.MacOS;
		if (os.contains("win")) return OSType.Windows;
		if (os.contains("nux")) return OSType.Linux;
		return OSType.Other;
	}
}
