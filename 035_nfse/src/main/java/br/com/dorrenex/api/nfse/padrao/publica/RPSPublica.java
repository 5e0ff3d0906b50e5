package br.com.dorrenex.api.nfse.padrao.publica;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class RPSPublica extends RPSABRASF {

    public RPSPublica(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {

	super(lote, numero, serie, tipo, sequencia);

    }

    /**
     * Optional decimals with up to two places: 2.0 prints "2" and 2.5 prints "2.5".
     */
    protected String getNumberMask() {

        return "0.##";

    }

    public void setDadosServico(String p_CodigoServico,
				String p_CodigoCNAE,
				String p_CodigoTributacaoMunicipio,
				String p_Discriminacao,
				int p_CodigoMunicipio,
				int p_CodigoMunicipioIncidencia) {

        // The municipal taxation code is always sent empty, whatever is passed in.
        super.setDadosServico(p_CodigoServico,	// Código do serviço
        			p_CodigoCNAE,		// Código da Cnae
                		"",			// Código de Tributação do Municipio
                		p_Discriminacao,	// Discriminacao do Servico
                		p_CodigoMunicipio,	// Codigo do Municipio da Ocorencia do Fato Gerador
                		p_CodigoMunicipioIncidencia);	// Municipio de incidencia do ISS

    }

    @Override
    protected String getIdValue(int sequencia, int numero, String serie, int tipo) {

	// For sequencia 15, numero 1, serie "A" and tipo 1 this gives "Rps151A1".
	return "Rps" + String.valueOf(sequencia) + numero + serie + tipo;

    }
    
    protected double getValorAliquota(double aliquota) {
	// The rate is returned as given, with no scaling.
	return aliquota;
    }

    @Override
    protected String getNumberMask(String p_Field) {
        // Rate prints as a whole number with no decimals; number is padded to seven digits, so 15
        // prints "0000015".
        if ("Aliquota".equals(p_Field))
            return "0";
        if ("Numero".equals(p_Field))
            return "0000000";
        
        return super.getNumberMask(p_Field);
    }

}
