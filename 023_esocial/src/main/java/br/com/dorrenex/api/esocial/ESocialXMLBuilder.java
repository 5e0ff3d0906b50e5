package br.com.dorrenex.api.esocial;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;

public class ESocialXMLBuilder extends AbsXMLBuilder implements RecoverableObject  {

	private static final long serialVersionUID = 6142903645561027252L;

  private static final SimpleDateFormat SDF_EVENTO = new SimpleDateFormat("yyyyMMddHHmmss");
  
  /**
   * @param sEvento ExemploId: S1000 ; S1005
   * @param sId Id do evento
   * @param sVersao Versao do XML enviado, exemplo: 1.00 ou 3.1.0
   * @throws ParserConfigurationException
   */	
	private ESocialXMLBuilder(String sEvento, String sId, String sVersao) throws ParserConfigurationException {
		super(sEvento, sId, sVersao);
		init();
	}


	// Servers...
	@Override protected InputSource getXMLServers(boolean customFile) {
		final String sTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
						"<esocial versao=\""+getVersao()+"\"></esocial>";
		return new InputSource(new ByteArrayInputStream(sTemplate.getBytes()));
	}

	@Override protected String getXMLSettingsFile() {
		return null;
	}

	/**
	 * Cria o evento.
	 *
	 * @param oConector ESocialConector  Conector com os dados do empregador
	 * @param sEvento String  Evento: S1000, S1005, S2220
	 * @param sId String Id do evento, ou somente o sequencial (até 5 caracteres)
	 * @param sVersao String - Versao do XML
	 * @throws ParserConfigurationException
	 * @return ESocialXMLBuilder
	 */
	public static ESocialXMLBuilder criarEvento(ESocialConector oConector, String sEvento, String sId, String sVersao) throws ParserConfigurationException {
    if (sId.length() <= 5) {
      // Somente o sequencial foi informado: monta o Id completo...
      String sSequencial = StrUtils.concatLeft(sId, 5, "0");
      sId = "ID";
      sId += oConector.getEmpregadorTpInsc();      
      sId += StrUtils.concatRight(oConector.getEmpregadorDoc(), "0", 14);
      synchronized (SDF_EVENTO) {
        sId += SDF_EVENTO.format(new Date());
      }
			sId += sSequencial;
    }
    return new ESocialXMLBuilder(sEvento, sId, sVersao);
	}

	public static ESocialXMLBuilder get(Object oXMLBuilder) {
		return (ESocialXMLBuilder) oXMLBuilder;
	}

	@Override protected String getXMLNS(String sEvento) {
		return	"http://www.esocial.gov.br/schema/evt/"+sEvento+"/"+getVersaoNS();
	}

}
