/*
 * Implements the reader interface without hardware. init and close only print a message and return
 * true, and capture builds its result from fixed templates. capture picks a template by objective,
 * parses a small JSON text into the map and adds the image from getDummyImage. The resulting keys
 * are OBJETIVO, TEMPLATE, TEMPLATE_FORMATO and IMAGEM_B64.
 */
package br.com.dorrenex.api.biometria.leitor.teste;

import br.com.dorrenex.api.biometria.leitor.LeitorBiometrico;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;

import java.util.Map;
import java.util.TreeMap;

public class LeitorBiometricoTeste extends LeitorBiometrico {

	/**
	 * These fixed templates are pasted straight into the JSON text in capture, so they must not
	 * contain a quote or backslash or the JSON breaks.
	 */
	public static final String TEMPLATE_VERIFICACAO = "AQAAABQAAADUAAAAAQASAAEAZAAAAAAA0AAAAIjpEF4CTAmQeXk3pAVjS2eLDTke7HTTQn6gAz*M*hhQSN20oHpdQNeGtl8eIS1Wm1LSJcQ42Qypki5UY3sFbPF2mVIBQy7ZMlwBCmiuWz7PEDwz2eceWgh5AvN5U4yl87NscIhzKHX46c9cGFFcrxtxraDFrJPmMDtT0uoYD4gObitWpqeztg8ktbu/auLH*ojq5r1MNqTlpIX2Swfem3dpwB0aLSI6H*UdizrX4DVg0L8mYcrCNryueg0re/c2QxUaniQfDovJisObMKDobJI";
	public static final String TEMPLATE_CADASTRO = "AQAAABQAAAC0AQAAAQASAAMAZAAAAAAAqAEAAMtYBrhnjKpq6lPMCwtGCCaU1uUSXdH0y6r9Lo0Azwh/4qTTA0dcnnx7EzGw3BwZNt0ugWzHyCGJdkoLIMwYEbXgQBfaNg0QFtw4hWmQXQHQuRgncPt5rYmzujKwT3m7DrV0/WRQ9/4QZ5*bv3ktyDK8aE579JqOzZY/jchNS6dgnYBTKq/sy8p9UYpvTFNaFEXOWwC97cJRMAOmB8LZkX7HB8jKuGwLLUdzz0nbgAoJ7MSrhchWkN4SkymJBWm2Wznq5iI7mRX6pa23LzULEA4gqzwl9tmaQJG7z2CasoTBbsIxmctTk6mgwWPrLyx*r2*SLindJ9/DnHflt98kn9H5gyzURpHGJrGB3ocFlWsGcwb5wmlzVhk7pwNAwGe1TbS0oIaq6DaEFfjkXDq*3aO7hokkInupkfdbTdsh6Hx*pm*yM01KjK9gQl27nehZlQvkHiCmT2ARkfCZwJj06xewE8vcUW2j0Sfqb54PHzbJYffXcTkJqLigRuG8cVm9HO8Xv554l6hVoVG1MqUk8Ml*o5QBd59bLuK3UwDDeyBEc1QOaLtmJEbt2WmCxMfjdQ";
	
	@Override
	public boolean init(Map<String, Object> parametros) throws L2Exception {
		System.out.println("Leitor de TESTE: init.");
		return true;
	}
	
	@Override
	public boolean close(Object leitor) {
		System.out.println("Leitor de TESTE: close.");
		return true;
	}
	
	@Override
	public Map<String, Object> capture(Object leitorBiometrico, int objetivoCaptura, int timeout) throws L2Exception{
		Map<String, Object> map = new TreeMap<String, Object>();
		String json = "";
		// Objective 2 yields the VERIFICACAO template; any other value, including 1, yields
		// CADASTRO. Both report TEMPLATE_FORMATO as NITGEN.
		if(objetivoCaptura==2){
			json = "{\"OBJETIVO\" :\"VERIFICACAO\", \"TEMPLATE\" : \""+TEMPLATE_VERIFICACAO+"\", \"TEMPLATE_FORMATO\" : \"NITGEN\"}";
		} else {
			json = "{\"OBJETIVO\" :\"CADASTRO\", \"TEMPLATE\" : \""+TEMPLATE_CADASTRO+"\", \"TEMPLATE_FORMATO\" : \"NITGEN\"}";
		}
		JsonUtils.jsonToMap(json, map);
		// Added after parsing, so this entry replaces any IMAGEM_B64 the JSON might carry.
		map.put("IMAGEM_B64", getDummyImage());
		return map;
	}
}
