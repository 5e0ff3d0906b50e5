/*
 * Builds the Banco do Brasil (code 001) boleto fields from a DadosBoleto: the bar code free field,
 * the full nosso número, its check digit and the agency/account label. The convênio length, and
 * for six-digit convênios also the carteira, selects one of four layouts. montarCampoLivre and
 * getNossoNumeroCompleto both switch on that same choice. prepare can fill in the convênio from
 * other boleto fields and can shorten a long nosso número, so it has to run before the
 * layout-dependent getters for those adjustments to apply.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.Format;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

/**
 * Classe para geracao do boleto do Banco do Brasil.
 */
public class BancoDoBrasil extends BancoCore {

	public static final String CODIGO = "001";
	public static final String NOME = "BANCO DO BRASIL";

	/**
	 * Internal tags for the four layouts; they are only compared in the switches below and never
	 * written to any output.
	 */
	private static final int CONVENIO_04_POSICOES = 10; 
	private static final int CONVENIO_06_POSICOES_COM_REGISTRO = 21;
	private static final int CONVENIO_06_POSICOES_SEM_REGISTRO = 22;
	private static final int CONVENIO_07_POSICOES = 30; 
	
	public BancoDoBrasil(DadosBoleto boleto) {
		super(boleto);
	}
	
	/**
	 * @return the numero
	 */
	public String getNumero() {
		return "001";
	}
	
	/**
	 * A convênio of 4 or 7 digits picks that layout; 6 digits picks the no-registration layout for
	 * carteira 16 or 18 and the registered one otherwise; empty or any other length falls back to
	 * the registered six-digit layout.
	 */
	private int getTipoConvenio() {
		if (!StrUtils.isNullOrEmpty(boleto.getConvenioNumero())) {
			switch(boleto.getConvenioNumero().length()) {
			case 4:
				return CONVENIO_04_POSICOES;
			case 6:
				return ("16".equals(boleto.getCarteira()) || "18".equals(boleto.getCarteira())) ? CONVENIO_06_POSICOES_SEM_REGISTRO : CONVENIO_06_POSICOES_COM_REGISTRO;
			case 7:
				return CONVENIO_07_POSICOES;
			}
		}
		return CONVENIO_06_POSICOES_COM_REGISTRO;
	}
	
	/**
	 * With a two-digit carteira and values that fit their padding, each layout yields 25
	 * characters, e.g. four-digit convênio: 4 + 7 + 4 + 8 + 2.
	 */
	protected String montarCampoLivre() {
		String cl = "";
		switch(getTipoConvenio()) {
		case CONVENIO_04_POSICOES:
			cl +=
				boleto.getConvenioNumero() +
				StrUtils.concatLeft(boleto.getNossoNumero(), 7, "0") +
				StrUtils.concatLeft(boleto.getAgencia(), 4, "0") +
				StrUtils.concatLeft(boleto.getContaCorrente(), 8, "0") +
				boleto.getCarteira();
			break;
		case CONVENIO_06_POSICOES_COM_REGISTRO:
			cl +=
				boleto.getConvenioNumero() +
				StrUtils.concatLeft(boleto.getNossoNumero(), 5, "0") +
				StrUtils.concatLeft(boleto.getAgencia(), 4, "0") +
				StrUtils.concatLeft(boleto.getContaCorrente(), 8, "0") +
				boleto.getCarteira();
			break;
		case CONVENIO_06_POSICOES_SEM_REGISTRO:
			// The fixed "21" fills the place the other layouts give to the carteira: 6 + 17 + 2 =
			// 25.
			cl +=
				boleto.getConvenioNumero() +
				StrUtils.concatLeft(boleto.getNossoNumero(), 17, "0") +
	            "21";
			break;
		case CONVENIO_07_POSICOES:
			// Six zeros, then the 7-digit convênio, 10-digit nosso número and 2-digit carteira: 6
			// + 7 + 10 + 2 = 25.
			cl +=
			"000000" +
			boleto.getConvenioNumero() +
			StrUtils.concatLeft(boleto.getNossoNumero(), 10, "0") +
			boleto.getCarteira();
			break;
		default:
			cl += "**NAO SUPORTADO**";
			break;
		}
		return cl;
	}
	
    /**
     * Retorna a carteira sem formatação adicional.
     * @return Retorna a carteira.
     */
	public String getCarteiraFormatada() {
		return boleto.getCarteira();
	}

	@Override
	public String getAgenciaCodCedenteFormatado() {
		return 
				"0"+getAgencia4Digitos(boleto.getAgencia())+"-"+boleto.getDvAgencia()+" / "+
                boleto.getContaCorrente()+"-"+boleto.getDvContaCorrente();
	}
	
	/**
	 * Retorna o nosso número formatado de acordo com o tipo de convênio.
	 * @return Retorna o nosso número formatado.
	 */
	public String getNossoNumeroCompleto() {
		// Each case repeats the free field's convênio plus padded nosso número prefix, with no
		// check digit appended.
		String nnc = "";
		switch(getTipoConvenio()) {
		case CONVENIO_04_POSICOES:
			nnc +=
				boleto.getConvenioNumero() +
				StrUtils.concatLeft(boleto.getNossoNumero(), 7, "0");
			break;
		case CONVENIO_06_POSICOES_COM_REGISTRO:
			nnc +=
				boleto.getConvenioNumero() +
				StrUtils.concatLeft(boleto.getNossoNumero(), 5, "0");
			break;
		case CONVENIO_06_POSICOES_SEM_REGISTRO:
			nnc +=
				boleto.getConvenioNumero() +
				StrUtils.concatLeft(boleto.getNossoNumero(), 17, "0");
			break;
		case CONVENIO_07_POSICOES:
			nnc +=
			boleto.getConvenioNumero() +
			StrUtils.concatLeft(boleto.getNossoNumero(), 10, "0");
			break;
		default:
			nnc =
				getCarteiraFormatada().concat(" / ").
				concat(boleto.getNossoNumero())+" - "+getNossoNumeroDv();
			break;
		}
		return nnc;
	}

    /**
     * Método que gera o dígito verificador do nosso número do Banco do Brasil.
     * @return Retorna o dígito verificador do nosso número.
     */
    public String getNossoNumeroDv() {
    	// A supplied DV is trimmed and returned; otherwise it is calculated over carteira followed
    	// by nosso número.
    	return  (boleto.getNossoNumeroDv()==null||"".equals(boleto.getNossoNumeroDv()))?    	
    	    caclDvNossoNumero((boleto.getCarteira()+boleto.getNossoNumero()))
    	  :boleto.getNossoNumeroDv().trim();
    }

    /**
     * Mod 11 with weights 2,7,6,5,4,3 repeating from the left; input must be all digits and at
     * most 13 long, or parsing or array indexing throws. Example "171234": 2+49+6+10+12+12 = 91,
     * 91 % 11 = 3, result "8"; remainder 1 gives "P", 0 gives "0".
     */
    private static String caclDvNossoNumero(String campo) {
        int soma = 0;
        int[] multiplicadores = { 2, 7, 6, 5, 4, 3, 2, 7, 6, 5, 4, 3, 2 };
        for (int i = 0; i < campo.length(); i++) {
            soma += multiplicadores[i] * Integer.parseInt(campo.substring(i, i + 1));
        }

        int resto = soma % 11;
        if (resto == 1) {
			return "P";
        }
		else if (resto == 0) {
			return "0";
        }
		else {            
			return String.valueOf(11 - resto);
		}
    }

    @Override
    protected void validate() throws Exception {
    	super.validate();
        if (StrUtils.isNullOrEmpty(boleto.getNossoNumero())) {
            throw new L2Exception(String.format("O item '%s' deve ser informado.", "NOSSO_NUMERO"));
        }
    }

	@Override
	public void prepare() {
		// Left-pads the account to 7 digits; longer accounts are left unchanged.
		if (boleto.getContaCorrente().length()<7){
			boleto.setContaCorrente(Format.concatLeft(boleto.getContaCorrente(),7,"0"));
		}
		// Without a convênio the client code is tried first, then the agency-supplied code; the
		// result decides which layout getTipoConvenio returns.
		if (StrUtils.isNullOrEmpty(boleto.getConvenioNumero())) {
			if (!StrUtils.isNullOrEmpty(boleto.getCodCliente())) {
				boleto.setConvenioNumero(boleto.getCodCliente());
			}
			else if (!StrUtils.isNullOrEmpty(boleto.getCodigoFornecidoAgencia())) {
				boleto.setConvenioNumero(boleto.getCodigoFornecidoAgencia());
			}
		}
		if (getTipoConvenio() == CONVENIO_07_POSICOES) {
			String nossoNumero = boleto.getNossoNumero();
			// In the seven-digit layout a 17-digit nosso número keeps only its last 10 digits, the
			// width that layout writes.
			if (nossoNumero.length() == 17) {
				boleto.setNossoNumero(nossoNumero.substring(7));
			}
		}
	}
	
	public static boolean isCompatible(String nomeBancoCodigo) {
		return ("Banco do Brasil".equalsIgnoreCase(nomeBancoCodigo) || "BB".equalsIgnoreCase(nomeBancoCodigo) || "001".equalsIgnoreCase(nomeBancoCodigo) || "01".equalsIgnoreCase(nomeBancoCodigo) || "1".equalsIgnoreCase(nomeBancoCodigo)); 
	}

}
