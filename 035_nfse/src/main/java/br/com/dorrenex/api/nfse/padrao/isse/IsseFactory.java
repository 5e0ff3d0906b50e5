/*
 * Creates the ISSE municipality from the settings stored for a municipality code, and tells
 * whether a standard name belongs to ISSE.
 */
package br.com.dorrenex.api.nfse.padrao.isse;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class IsseFactory extends PadraoFactory
{

	/**
	 * Reads the homologation and production URLs from the webservices settings, with null when
	 * absent, and passes them with the parameter map to MunicipioIsse.
	 */
	public static Municipio get( final int codigoMunicipio ) throws XPathExpressionException, IOException, L2Exception
	{
		return new MunicipioIsse( codigoMunicipio, getParamValue( codigoMunicipio, "webservices/homologacao", null ), getParamValue( codigoMunicipio, "webservices/producao", null ), getParametros( codigoMunicipio) );
	}


	/**
	 * Case is ignored, so "isse" matches; null gives false.
	 */
	public static boolean isCompatible( final String padrao )
	{
		return "ISSE".equalsIgnoreCase( padrao );
	}
}
