/*
 * Generates Banrisul (code 041) boleto data. prepare pads the nosso número and the account to 8
 * digits, which the agência label and the free field rely on when they cut the account by
 * position. A two-digit check pair (mod 10 then mod 11) serves both the nosso número and the free
 * field.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.ModUtil;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

/**
 * Classe utilizada para implementar os registros do banco Banrisul 041. Banco do Estado do Rio Grande do Sul 
 */
public class Banrisul extends BancoCore {
	
	public Banrisul(DadosBoleto boleto) {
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
		boleto.setNossoNumero(StrUtils.concatLeft(boleto.getNossoNumero(),8,"0"));
		boleto.setContaCorrente(StrUtils.concatLeft(boleto.getContaCorrente(),8,"0"));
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
            throw new L2Exception("A carteira (CARTEIRA) deve ser informada.");
        }
    }

	public static boolean isCompatible(String nomeBancoCodigo) {
		return ("Banrisul".equalsIgnoreCase(nomeBancoCodigo) || "041".equalsIgnoreCase(nomeBancoCodigo) || "41".equalsIgnoreCase(nomeBancoCodigo));
	}

	@Override
	public String getNumero() {
		return "041";
	}

	@Override
	public String getAgenciaCodCedenteFormatado() {
		// The padded 8-digit account splits into its first 6 and last 2 digits, e.g. 00123456
		// becomes 001234.56, followed by the account DV.
		return boleto.getAgencia() + "/" + boleto.getContaCorrente().substring(0, 6) + "." + boleto.getContaCorrente().substring(6) + "." + boleto.getDvContaCorrente();
	}

	/**
	 * Retorna os dígitos verificadores do nosso número.
	 * @return Retorna os dígitos verificadores do nosso número.
	 */
    public String getNossoNumeroDv() {
    	return (StrUtils.isNullOrEmpty(boleto.getNossoNumeroDv())) ? calcNossoNumeroDv(boleto.getNossoNumero()) : boleto.getNossoNumeroDv().trim();
    }
    
    private static String calcNC(String campo) {
    	return calcNossoNumeroDv(campo);
    }

    /**
     * The first digit is mod 10 of the field and the second is mod 11 of the field plus that
     * digit; a second result of 10 bumps the first digit (9 wraps to 0) and recomputes, and 11
     * becomes 0.
     */
    private static String calcNossoNumeroDv(String campo) {
        String NC = ModUtil.getModulo10(campo);
        String NM = ModUtil.getModulo11(campo + NC, 7, false);
        int NN = Integer.valueOf(NM);
        switch (NN){
        case 0:
        	break;
        case 10:
            NC = (NC.equals("9")) ? "0" : String.valueOf(Integer.valueOf(NC) + 1);
            NM = ModUtil.getModulo11(campo + NC, 7);
        	break;
        case 11:
        	NM = "0";
        	break;
        default:
        	break;
        }
       	return NC + NM;
    }

    public String getNossoNumeroCompleto() {
    	return boleto.getNossoNumero() + "." + getNossoNumeroDv();
    }
    
	protected String montarCampoLivre() {
		String campoLivre = "";
		
		// Drops the first of the account's 8 digits; with a 4-digit agência this is 2 + 4 + 7 + 8
		// + 2 = 23 digits, and the two check digits make 25.
		campoLivre +=
			"21" + 
			boleto.getAgencia() +
			boleto.getContaCorrente().substring(1, 8) +
			boleto.getNossoNumero() + 
			"40";
		campoLivre+=calcNC(campoLivre);
		
		return campoLivre;
	}

}
