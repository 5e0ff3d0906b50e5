package stubs.bancos;

/*
 * STAND-IN (issue 9): Caixa's SOAP (SIBAR) boleto services and Bradesco's signed-JSON
 * registration (see BankStandin).
 */

import static stubs.bancos.BankStandin.*;

import java.io.IOException;

class BancosSoap {

	static void start() throws IOException {
	}
}
