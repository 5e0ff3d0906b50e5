// Stand-in for the PagSeguro 2.x Java library: the process-wide environment switch.
package br.com.uol.pagseguro.properties;

public class PagSeguroConfig {
	private static boolean sandbox = false;

	public static void setProductionEnvironment() {
		sandbox = false;
	}

	public static void setSandboxEnvironment() {
		sandbox = true;
	}

	public static boolean isSandbox() {
		return sandbox;
	}

	/** base of the checkout links: the stand-in keeps requests in memory, nothing is served there */
	public static String getCheckoutUrl() {
		return sandbox ? "https://sandbox.pagseguro.uol.com.br/v2/checkout/payment.html?code="
				: "https://pagseguro.uol.com.br/v2/checkout/payment.html?code=";
	}
}
