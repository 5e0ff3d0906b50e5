package stubs.licence;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;

import stubs.https.LoopbackHttps;

/**
 * STAND-IN for the licence server that utils.v3.ServerLicense calls (its four host names are
 * constants there): it ALWAYS REFUSES. POST api/v1/auth (login) and api/v1/license (licence file)
 * answer 403; it never hands out a token or a licence. Runs on the loopback HTTPS stand-in base
 * (stubs.https.LoopbackHttps): start the client JVM with @stubs/https/https.args.
 */
public class LicenceServerStandin {

	public static final String[] HOSTS = { "api.primary-license.example", "api.secondary-license.example",
			"api2.primary-license.example", "api2.secondary-license.example" };

	public static void start() throws IOException {
		for (String host : HOSTS) {
			LoopbackHttps.handle(host, "/api/v1/auth", LicenceServerStandin::refuse);
			LoopbackHttps.handle(host, "/api/v1/license", LicenceServerStandin::refuse);
		}
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		LoopbackHttps.reply(exchange, 403, "application/json; charset=UTF-8",
				"{\"status\":\"DENIED\",\"message\":\"licence refused (stand-in)\"}");
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("licence server stand-in: https://" + HOSTS[0] + "/api/v1/{auth,license} -> 403");
		Thread.currentThread().join();
	}
}
