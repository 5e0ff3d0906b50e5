/*
 * Produces the Banco do Nordeste (code 004) boleto fields. prepare pads the nosso número to 7
 * digits and derives a two-digit modalidade from the carteira. The free field, the full nosso
 * número and its check digit are then assembled from those prepared values. validate rejects
 * boletos that are missing the nosso número, the account or the carteira.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.Modulo;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

public class BancoDoNordeste extends BancoCore {
	
	public BancoDoNordeste(DadosBoleto boleto) {
		super(boleto);
	}

	/**
     * Retorna a carteira sem formatação adicional.
     * @return Retorna a carteira.
     */
	public String getCarteiraFormatada() {
		return boleto.getCarteira();
	}

	@Override
	public void prepare() throws Exception {
		super.prepare();
		boleto.setNossoNumero(StrUtils.concatLeft(boleto.getNossoNumero(), 7,"0"));
		boleto.setCarteiraModalidade(StrUtils.concatLeft(boleto.getCarteira(), 2,"0"));
	}
	
    @Override
    public void validate() throws Exception {
    	super.validate();
        if (StrUtils.isNullOrEmpty(boleto.getNossoNumero())) {
            throw new L2Exception("O nosso número (NOSSO_NUMERO) deve ser informado.");
        }
        if (StrUtils.isNullOrEmpty(boleto.getContaCorrente())) {
            throw new L2Exception("O número da conta corrente (CONTA_CORRENTE_NUMERO) deve ser informado.");
        }
        if (StrUtils.isNullOrEmpty(boleto.getCarteira())) {
            throw new L2Exception("A carteira (CARTEIRA) deve ser informada com 02 dígitos.");
        }
    }
    
    public static boolean isCompatible(String nomeBancoCodigo) {
		return ("BNB".equalsIgnoreCase(nomeBancoCodigo) || "4".equalsIgnoreCase(nomeBancoCodigo) || "004".equalsIgnoreCase(nomeBancoCodigo)) ;
	}

	@Override
	public String getNumero() {
		return "004";
	}

	@Override
	public String getAgenciaCodCedenteFormatado() {
		return boleto.getAgencia() + "/" + boleto.getContaCorrente()+ "-" + getContaCorrenteDv();
	}

	@Override
	public String getNossoNumeroCompleto() {
		return boleto.getNossoNumero() + "-" + getNossoNumeroDv() + "    " + boleto.getCarteiraModalidade();
	}
	
    public String getNossoNumeroDv() {
    	// A supplied DV is trimmed and returned; otherwise it is computed over the nosso número
    	// padded to 7 digits.
    	if (StrUtils.isNullOrEmpty(boleto.getNossoNumeroDv())) {
	        String nnc = StrUtils.concatLeft(boleto.getNossoNumero(), 7, "0");
	        return String.valueOf(caclNossoNumeroDv(nnc));
    	}
    	else {
    		return boleto.getNossoNumeroDv().trim();
    	}
    }
    
    private int caclNossoNumeroDv(String campo) {
    	// The value from Modulo.calculeMod11 is treated as a remainder: 0 or 1 gives DV 0,
    	// anything else gives 11 minus it, e.g. 4 gives 7.
    	int resto = Modulo.calculeMod11(campo, 2, 8);
    	return (resto <= 1) ? 0 : 11 - resto;
    }

    protected String montarCampoLivre() {
    	// With a 4-digit agência and a one-digit account DV this is 4 + 7 + 1 + 7 + 1 + 2 + 3 = 25
    	// characters, the trailing "000" filling the end.
    	return
    			boleto.getAgencia() +
    			StrUtils.concatLeft(boleto.getContaCorrente(), 7, "0") +
    			getContaCorrenteDv() +
    			StrUtils.concatLeft(boleto.getNossoNumero(), 7, "0") +
    			getNossoNumeroDv() +
    			boleto.getCarteiraModalidade() +
    			"000";
    }

    private String getContaCorrenteDv() {
    	return boleto.getContaCorrenteDv();
    }
}
