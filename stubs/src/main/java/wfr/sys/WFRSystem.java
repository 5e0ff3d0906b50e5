/*
 * Stand-in of a host web platform system (the platform itself is not rebuilt): a system code.
 */
package wfr.sys;

public class WFRSystem {

	private final String realCode;

	public WFRSystem(String realCode) {
		this.realCode = realCode;
	}

	public String getRealCode() {
		return realCode;
	}
}
