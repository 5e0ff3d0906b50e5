package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.sefaz.utils.OutputErrorHandle;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.File;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

/**
 * Valida o texto de um XML contra um arquivo XSD (os imports e includes do XSD são resolvidos a
 * partir da pasta do arquivo).
 */
public class XMLValidator {

	/**
	 * Retorna "" quando o XML é válido, senão as mensagens de erro, uma por linha.
	 */
	public static String validarXML(String xml, String xsdPath, boolean debug) throws Exception {
		if (xsdPath == null || !new File(xsdPath).isFile()) {
			throw new L2Exception("Arquivo XSD não encontrado: '" + xsdPath + "'.");
		}
		OutputErrorHandle erros = new OutputErrorHandle(debug);
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		factory.setErrorHandler(erros);
		Schema schema = factory.newSchema(new File(xsdPath));
		if (erros.hasErros()) {
			return erros.toString();
		}
		Validator validator = schema.newValidator();
		validator.setErrorHandler(erros);
		validator.validate(new StreamSource(new StringReader(xml)));
		return erros.toString();
	}
}
