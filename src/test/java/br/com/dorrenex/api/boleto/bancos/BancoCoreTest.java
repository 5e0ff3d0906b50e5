package br.com.dorrenex.api.boleto.bancos;

import static org.junit.Assert.assertEquals;

import br.com.dorrenex.api.boleto.model.DadosBoleto;

import java.util.TreeMap;

import org.junit.Test;

public class BancoCoreTest {

	private static final DadosBoleto VAZIO = new DadosBoleto(new TreeMap<String, Object>());

	@Test
	public void digitoDoCodigoDeBarrasModulo11() {
		Bradesco b = new Bradesco(VAZIO);
		// Bank number DVs printed on the slip.
		assertEquals("237-2", b.getNumeroCompleto());
		assertEquals("341-7", new Itau(VAZIO).getNumeroCompleto());
		assertEquals("001-9", new BancoDoBrasil(VAZIO).getNumeroCompleto());
		// 43 digits, weights 2..9 from the right: DV = 11 - sum % 11, and 0, 10 and 11 become 1.
		String zeros = "000000000000000000000000000000000000000000";
		assertEquals("1", b.getDigitoCodigoBarras(zeros + "0")); // sum 0 → 11
		assertEquals("1", b.getDigitoCodigoBarras(zeros + "6")); // sum 12 → 10
		assertEquals("9", b.getDigitoCodigoBarras(zeros + "1")); // sum 2
		assertEquals("4", b.getDigitoCodigoBarras("0019167700000001000000001234567000000012317"));
	}
}
