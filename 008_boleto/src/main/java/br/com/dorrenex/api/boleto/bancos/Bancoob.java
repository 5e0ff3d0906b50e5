/*
 * Generates Sicoob/Bancoob (code 756) boleto data. prepare pads the nosso número to 7 digits and
 * the modalidade to 2. validate requires agência, nosso número, account, carteira, convênio with
 * its DV, and modalidade. The free field is composed from those values plus a computed nosso
 * número check digit and an installment number read from the boleto's generic data.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

/**
 * Classe utilizada para implementar os registros do banco Bancoob 756. Banco Cooperativo do Brasil S.A 
 */
public class Bancoob extends BancoCore {
	
		public Bancoob(DadosBoleto boleto) {
			super(boleto);
		}
		
	    /**
	     * Retorna a carteira sem formatação adicional.
	     * @return Retorna a carteira.
	     */
		public String getCarteiraFormatada() {
			return boleto.getCarteira();
		}
		
		/**
		 * Weighted sum with weights 3,1,9,7 repeating, expecting 21 digits: 4 agência + 9 convênio
		 * + 1 convênio DV + 7 nosso número. A different length is only printed, and more than 21
		 * digits overruns the weight array. DV is 11 minus the sum mod 11, with 10 and 11 mapped
		 * to 0, e.g. sum 25: 25 % 11 = 3, DV 8; sum 22 gives 11, DV 0.
		 */
		private static int calcNossoNumeroDv(String campo){
			int soma=0;
	        int[] multiplicadores = { 3, 1, 9, 7, 3, 1, 9, 7, 3, 1, 9, 7, 3, 1, 9, 7, 3, 1, 9, 7, 3 };
	        if(campo.length()!=multiplicadores.length){
	        	System.out.println("Número de caracteres no campo diferente do esperado: "+campo.length()+" esperados "+multiplicadores.length);
	        }
	        for (int i = 0; i < campo.length(); i++) {
	            soma += multiplicadores[i] * Integer.parseInt(campo.substring(i, i + 1));
	        }
	        
	        int dv = (11 - (soma % 11));
	        
	        return ( dv == 10 || dv == 11 ) ? 0 : dv;
		}
			
		@Override
		public void prepare() throws Exception {
			super.prepare();
			boleto.setNossoNumero(StrUtils.concatLeft(boleto.getNossoNumero(), 7,"0"));
			boleto.setCarteiraModalidade(StrUtils.concatLeft(boleto.getCarteiraModalidade(), 2,"0"));
		}
		
	    @Override
	    public void validate() throws Exception {
	    	super.validate();
	    	
			if (StrUtils.isNullOrEmpty(boleto.getAgencia())) {
				throw new L2Exception("O número da agência (AGENCIA_NUMERO) deve ser informado.");
			}
	        if (StrUtils.isNullOrEmpty(boleto.getNossoNumero())) {
	            throw new L2Exception("O nosso número (NOSSO_NUMERO) deve ser informado.");
	        }
	        if (StrUtils.isNullOrEmpty(boleto.getContaCorrente())) {
	            throw new L2Exception("O número da conta corrente (CONTA_CORRENTE_NUMERO) deve ser informado.");
	        }
	        if (StrUtils.isNullOrEmpty(boleto.getCarteira())) {
	            throw new L2Exception("A carteira (CARTEIRA) deve ser informada.");
	        }
	        if (StrUtils.isNullOrEmpty(boleto.getCarteiraConvenio())) {
	            throw new L2Exception("A número do convênio (CARTEIRA_CONVENIO) deve ser informado.");
	        }
	        if (StrUtils.isNullOrEmpty(boleto.getCarteiraConvenioDv())) {
	            throw new L2Exception("A número do DV do convênio (CARTEIRA_CONVENIO_DV) deve ser informado.");
	        }
	        if (StrUtils.isNullOrEmpty(boleto.getCarteiraModalidade())) {
	            throw new L2Exception("A modalidade da carteira (CARTEIRA_MODALIDADE) deve ser informada.");
	        }
	    }

		private String getTipoRegistro() {
			String tipoRegistro = boleto.getCarteiraModalidade();
			if (tipoRegistro.length()<1) {
				tipoRegistro = "0" + tipoRegistro;
			} 
			return tipoRegistro;
		}

		public static boolean isCompatible(String nomeBancoCodigo) {
			return ("Sicoob".equalsIgnoreCase(nomeBancoCodigo) || "756".equalsIgnoreCase(nomeBancoCodigo));
		}

		@Override
		public String getNumero() {
			return "756";
		}


		@Override
		public String getAgenciaCodCedenteFormatado() {
		    return boleto.getAgencia() + " / " + boleto.getCarteiraConvenio() + boleto.getCarteiraConvenioDv();
		}

		/**
		 * Retorna o dígito verificador do nosso número.
		 * @return Retorna o dígito verificador do nosso número.
		 */
	    public String getNossoNumeroDv() {
	    	if (StrUtils.isNullOrEmpty(boleto.getNossoNumeroDv())) {
		        // Here the convênio is padded to 9 digits, while the free field pads it to 6.
		        return String.valueOf(
		        	calcNossoNumeroDv(
		        		StrUtils.concatLeft(boleto.getAgencia(), 4, "0") +
		                StrUtils.concatLeft(boleto.getConvenioNumero(), 9, "0") +
		                boleto.getDvConvenioNumero() +
		                boleto.getNossoNumero()
	        		)
	        	);
	    	}
	    	else {
	    		return boleto.getNossoNumeroDv().trim();
	    	}
	    }
	
	    public String getNossoNumeroCompleto() {
	    	return boleto.getNossoNumero() + "-" + getNossoNumeroDv();
	    }
	    
		protected String montarCampoLivre() {
			// carteira + agência + modalidade + convênio + DV + nosso número + DV + parcela
			String campoLivre = boleto.getCarteira();
			// With a one-digit carteira this totals 1 + 4 + 2 + 6 + 1 + 7 + 1 + 3 = 25 characters,
			// relying on prepare having padded the modalidade to two digits.
			campoLivre += StrUtils.concatLeft(boleto.getAgencia(), 4, "0") + getTipoRegistro() + 
					StrUtils.concatLeft(boleto.getConvenioNumero(), 6, "0") + boleto.getDvConvenioNumero() + 
					StrUtils.concatLeft(boleto.getNossoNumero(), 7, "0");
			campoLivre+=getNossoNumeroDv() + getParcela();
			return campoLivre;

		}
		
		/**
		 * Installment defaults to "001"; a numeric PARCELA is truncated to int, other values are
		 * stripped to digits, the result is left-padded to 3 (e.g. "2" becomes "002"), and zero is
		 * replaced by "001".
		 */
		private String getParcela() {
			String sParcela = "001";
			Object parcela = boleto.get("PARCELA", String.class);
			if (parcela != null) {
				String parcelaStr;
				if (parcela instanceof Number) {
					parcelaStr = String.valueOf(((Number)parcela).intValue());
				} else {
					parcelaStr = StrUtils.somenteNumeros(String.valueOf(parcela));
				}
				sParcela = StrUtils.concatLeft(parcelaStr, 3, "0");
				if (sParcela.equals("000")) {
					sParcela = "001";
				}
			}
			return sParcela;
		}

}
