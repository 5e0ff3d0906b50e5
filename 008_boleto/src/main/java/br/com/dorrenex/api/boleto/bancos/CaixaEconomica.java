/*
 * Builds Caixa (104) boleto fields in one of two layouts, SIGCB or SICOB, which prepare selects
 * and stores in padraoCobranca. prepare takes the layout from CARTEIRA_TIPO or the carteira
 * modalidade, zero-fills a SIGCB nosso número to 15 digits and appends "4" to a one-character
 * carteira. montarCampoLivre, getNossoNumeroDv, getNossoNumeroCompleto, getCarteiraFormatada and
 * getAgenciaCodCedenteFormatado switch on that layout. Their layout branches apply only after
 * prepare has run; while the field is 0 they fall to their default results.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.ModUtil;
import br.com.dorrenex.api.boleto.utils.Modulo;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

public class CaixaEconomica extends BancoCore {
	public CaixaEconomica(DadosBoleto boleto) {
		super(boleto);
	}
	
	/**
	 * Prefers the carteira convênio and falls back to the agency-supplied code;
	 * getCarteiraConvenioDv tests the same field, so value and DV come from the same source.
	 */
	private String getCarteiraConvenio() {
		if (!StrUtils.isNullOrEmpty(boleto.getCarteiraConvenio())) {
			return boleto.getCarteiraConvenio();
		}
		return boleto.getCodigoFornecidoAgencia();
	}
	private String getCarteiraConvenioDv() {
		if (!StrUtils.isNullOrEmpty(boleto.getCarteiraConvenio())) {
			return boleto.getCarteiraConvenioDv();
		}
		return boleto.getDvCodigoFornecidoAgencia();
	}
	
	@Override
	public String getAgenciaCodCedenteFormatado() {
		switch(padraoCobranca) {
		case PADRAO_SIGCB: {
			String beneficiarioCodigo = (String) boleto.get("BENEFICIARIO_CODIGO", String.class);
			// Only an 8-character BENEFICIARIO_CODIGO is split into its first 7 characters, a dash
			// and its last one; any other length falls back to the convênio pair.
			if (StrUtils.isNullOrEmpty(beneficiarioCodigo) || beneficiarioCodigo.length() != 8) {
				return getAgencia4Digitos(boleto.getAgencia()) + " / " + getCarteiraConvenio() + "-" + getCarteiraConvenioDv();
			}
			return getAgencia4Digitos(boleto.getAgencia()) + " / " + beneficiarioCodigo.substring(0, 7) + "-" + beneficiarioCodigo.substring(7); 
		}
		case PADRAO_SICOB: {
			String contaCedente = boleto.getAgencia() + "." + getCodigoOperacao() + "." + getNumeroConta();
			String dvCodigoCedente = boleto.getCarteiraConvenioDv();
			if (dvCodigoCedente == null || dvCodigoCedente.trim().equals("")) {
				// With no stored DV, the DV is computed by modulo 11 over the digits of agency,
				// operation and account, with the dots removed.
				dvCodigoCedente = String.valueOf(Modulo.getMod11(ModUtil.keepOnlyNumbers(contaCedente), 9, 2));
			}
			return  contaCedente + "-" + dvCodigoCedente;
		}}
		return "DESCONHECIDO";
	}
	
	private String getNumeroConta() {
		return boleto.getCarteiraConvenio().substring(3);
	}
	private String getCodigoOperacao() {
		return boleto.getCarteiraConvenio().substring(0, 3);
	}
	@Override
	protected String montarCampoLivre() {
		switch(getPadraoCobranca()) {
		case PADRAO_SIGCB: {
			String nossoNumero = boleto.getNossoNumero();

			String ordemCarteira;
			String ndossoNumero_T;

			// A 15-digit nosso número takes the carteira's tens digit as ordem and its units digit
			// as T, so carteira 14 gives 1 and 4. A carteira below 10 is used whole, with T = "4".
			// A 17-digit number carries ordem and T in its first two characters and keeps the
			// remaining 15.
			if (nossoNumero.length() == 15) {
				int carteira = Integer.valueOf(boleto.getCarteira());
				if (carteira >= 10) {
					ordemCarteira = String.valueOf(carteira / 10);
					ndossoNumero_T = String.valueOf(carteira % 10);
				}
				else {
					ordemCarteira = String.valueOf((Integer.valueOf(boleto.getCarteira()) >= 10) ? (Integer.valueOf(boleto.getCarteira()) / 10) : Integer.valueOf(boleto.getCarteira()));
					ndossoNumero_T = "4";
				}
			}
			else if (nossoNumero.length() == 17) {
				ordemCarteira = nossoNumero.substring(0, 1);
				ndossoNumero_T = nossoNumero.substring(1, 2);
				nossoNumero = nossoNumero.substring(2);
			}
			else {
				// Other lengths use the carteira's units digit, or the whole carteira when it is
				// below 10, with T = "4".
				ordemCarteira = String.valueOf((Integer.valueOf(boleto.getCarteira()) >= 10) ? (Integer.valueOf(boleto.getCarteira()) % 10) : Integer.valueOf(boleto.getCarteira()));
				ndossoNumero_T = "4";
			}
			
			String retorno;

			// The slices need at least 15 characters. Example: convênio 1234567, nosso número
			// 000000000000001 and carteira 14 give 1234567 000 1 000 4 000000001, which is 24
			// digits, and the modulo-11 DV makes 25. A convênio of any other length keeps its last
			// 6 characters plus its DV.
			if (getCarteiraConvenio().length() == 7) {
				retorno =        getCarteiraConvenio()
						+ nossoNumero.substring(0,  3)
						+ ordemCarteira
						+ nossoNumero.substring(3,  6)
						+ ndossoNumero_T
						+ nossoNumero.substring(6, 15);
			}
			else {
				retorno =        getCarteiraConvenio().substring(getCarteiraConvenio().length() - 6, getCarteiraConvenio().length()) 
						+ getCarteiraConvenioDv()
						+ nossoNumero.substring(0,  3)
						+ ordemCarteira
						+ nossoNumero.substring(3,  6)
						+ ndossoNumero_T
						+ nossoNumero.substring(6, 15);
			}
			return retorno + Modulo.getMod11(retorno, 9, 2);
		}
		case PADRAO_SICOB: {
			String nossoNumero = StrUtils.concatLeft(boleto.getNossoNumero(), 10, "0");
			return nossoNumero + boleto.getAgencia() + getCodigoOperacao() + getNumeroConta() + getCarteiraConvenioDv(); 
		}}
		return "NAO SUPORTADO";
	}
	
	private int getPadraoCobranca() {
		return padraoCobranca;
	}
	
	@Override
	public String getCarteiraFormatada() {
		switch(padraoCobranca) {
		case PADRAO_SIGCB: {
			// Modalidades 1, 9 and 11 print "RG" and every other value prints "SR"; a stored "RG"
			// reads as 1 and "SR" as 24.
			switch(getCarteiraModalidade()) {
				case 9:
				case 1:
				case 11:
					return "RG";
				case 2:
					return "SR";
				default:
					return "SR";
			}
		}
		case PADRAO_SICOB: {
			switch(Integer.valueOf(boleto.getCarteira())) {
				case  8: // Normal / Simples / Garantida
				case 80:
				case 82:
				case 14:
					return "SR";
				case 12: // Rápida
				case  9:
					return "CR";
				case 11: // Caução Simples
					return "CS";

				case 33: // Emis.Total 
					return "TD";
				case 41: // Descontada
					// Carteira 41 prints "TD" for an 11-character nosso número and "DE" otherwise.
					// Unlisted numeric carteiras print as given, and a non-numeric one makes
					// valueOf throw.
					return boleto.getNossoNumero().length() == 11 ? "TD" : "DE";
				default:
					return boleto.getCarteira();
			}
		}}
		return null;
	}

	/**
	 * "SR" maps to modalidade 24 and "RG" to modalidade 1. Any other non-numeric value makes valueOf throw.
	 */
	private int getCarteiraModalidade() {
		if ("SR".equals(boleto.getCarteiraModalidade())) {
			return 24;
		}
		if ("RG".equals(boleto.getCarteiraModalidade())) {
			return 1;
		}
		return Integer.valueOf(boleto.getCarteiraModalidade());
	}
	
	@Override
	public String getNossoNumeroDv() {
		if (StrUtils.isNullOrEmpty(boleto.getNossoNumeroDv())) {
			String n = boleto.getNossoNumero();
			switch(padraoCobranca) {
				case PADRAO_SIGCB:
					if (n.length() == 15) {
						// A 15-digit SIGCB number is prefixed with the carteira, or with a
						// one-digit carteira followed by "4"; carteira 14 therefore makes a
						// 17-digit input.
						n = ((Integer.valueOf(boleto.getCarteira()) >= 10) ? boleto.getCarteira() : boleto.getCarteira() + "4") + n;
						break;
					}
					// other lengths continue with the SICOB rule
				case PADRAO_SICOB:
					// Prefixes the carteira only to an 8-digit number, or to a 9-digit one when
					// the carteira has one character; other lengths are used as they are.
					if (n.length() == 8 || (n.length() == 9 && boleto.getCarteira().length() == 1)) {
						n = boleto.getCarteira() + n;
					}
				break;
				default: {
					n = boleto.getCarteira() + n;
				}
			}
			return String.valueOf(Modulo.getMod11(n, 9, 1));
		}
		return boleto.getNossoNumeroDv();
	}
	@Override
	public String getNossoNumeroCompleto() {
		switch(padraoCobranca) {
			case PADRAO_SIGCB: {
				String nossoNumero = boleto.getNossoNumero();
				// A 17-digit nosso número already holds ordem and T, so it prints whole. Otherwise
				// a carteira below 10 gets "4" appended, giving for example 14/000000000000001-DV.
				if (nossoNumero.length() == 17) {
					return nossoNumero + "-" + getNossoNumeroDv();
				}
				int carteiraCob = Integer.parseInt(boleto.getCarteira());
				String ordemCarteira;
				if (carteiraCob < 10) {
					ordemCarteira = carteiraCob + "4";
				}
				else {
					ordemCarteira = "" + carteiraCob;
				}
				return ordemCarteira + "/" + nossoNumero + "-" + getNossoNumeroDv();
			}
			case PADRAO_SICOB: {
				String nossoNumero = boleto.getNossoNumero();
				if (nossoNumero.length() == 8 || nossoNumero.length() == 9) {
					String carteira = boleto.getCarteira();
					// Carteiras 9 and 82 join the number with no dot, so 82 and 12345678 give
					// 8212345678-DV; carteira 11 would give 11.12345678-DV.
					nossoNumero = carteira + (carteira.equals("9") || carteira.equals("82") ? "" : ".") + nossoNumero;
				}

				return nossoNumero + "-" + getNossoNumeroDv();
			}
		}
		return boleto.getCarteira() + "." + boleto.getNossoNumero() + "-" + getNossoNumeroDv();
	}
	
	@Override
	public String getNumero() {
		return "104";
	}
	
	@Override
	public String getNumeroCompleto() {
		return "104-0";
	}

	public static final int PADRAO_SIGCB = 1;
	public static final int PADRAO_SICOB = 2;
	int padraoCobranca = 0;
	
	private void setPadrao(int padrao) {
		padraoCobranca = padrao;
	}
	
	@Override
	public void validate() throws Exception {
		if (StrUtils.isNullOrEmpty(boleto.getCarteira())) {
			throw new br.com.dorrenex.api.utils.L2Exception("O par\ufffdmetro 'CARTEIRA' deve ser informado.");
		}
	}
	
	@Override
	public void prepare() throws Exception {
		Object carteiraTipo = boleto.get("CARTEIRA_TIPO", java.lang.String.class);
        // A non-empty CARTEIRA_TIPO decides the layout; otherwise the modalidade is read as the
        // type, and a null or unknown value makes setPadrao throw L2Exception.
        if (carteiraTipo != null && !StrUtils.isNullOrEmpty(String.valueOf(carteiraTipo))) {
        	setPadrao(String.valueOf(carteiraTipo));
        }
        else {
        	setPadrao(boleto.getCarteiraModalidade());
        }

		if (getPadraoCobranca() != PADRAO_SICOB) {
			String nossoNumero = boleto.getNossoNumero(); 
			
			if (nossoNumero.length() < 15) {
				nossoNumero = StrUtils.concatLeft(nossoNumero, 15, "0");
			}
			boleto.setNossoNumero(nossoNumero, 15);
		}
		if (boleto.getCarteira().length() < 2) {
			boleto.setCarteira(boleto.getCarteira() + "4");
		}
		
		super.prepare();
	}
	
	private void setPadrao(String carteiraTipo) throws L2Exception {
		// SIGCB, 14 and 24 select SIGCB and, when no modalidade is set, store "RG" for a type
		// starting with 1 and "SR" otherwise, so 14 gives RG and 24 gives SR. Only SICOB selects
		// SICOB, which later gets "SR" when its modalidade is empty.
		if ("SIGCB".equalsIgnoreCase(carteiraTipo) || "14".equalsIgnoreCase(carteiraTipo) || "24".equalsIgnoreCase(carteiraTipo)) {
			setPadrao(PADRAO_SIGCB);
			if (StrUtils.isNullOrEmpty(boleto.getCarteiraModalidade())) {
				boleto.setCarteiraModalidade(carteiraTipo.startsWith("1") ? "RG" : "SR");
			}
		}
		else if ("SICOB".equalsIgnoreCase(carteiraTipo)) {
			setPadrao(PADRAO_SICOB);
		}
		else {
			throw new L2Exception("Informe o padr\ufffdo da carteira: '" + carteiraTipo + "'.");
		}
		if (StrUtils.isNullOrEmpty(boleto.getCarteiraModalidade())) {
			boleto.setCarteiraModalidade(carteiraTipo.startsWith("1") ? "RG" : "SR");
		}
	}
	
	public static boolean isCompatible(String nomeBanco) {
		if (   "CAIXA ECONOMICA FEDERAL".equalsIgnoreCase(nomeBanco)
			|| "CAIXA ECON\ufffdMICA FEDERAL".equalsIgnoreCase(nomeBanco)
			|| "CAIXA".equalsIgnoreCase(nomeBanco)
			|| "CEF".equalsIgnoreCase(nomeBanco)
			|| "104".equalsIgnoreCase(nomeBanco)
			) {
			return true;
		}
		return false;
	}
}
