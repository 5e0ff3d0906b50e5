/*
 * Builds a new map from a source map under renamed keys, following a list of ItemMap rules that
 * each give source key, destination key, data type, mask and decimal separator. mapConverte walks
 * the rules in list order, skips source keys that are absent, maps null values to an empty string
 * and formats the rest by type. The result is a TreeMap, so it comes out sorted by destination
 * key, and a later rule with the same destination overwrites an earlier one.
 */
package br.com.dorrenex.api.boleto.ws;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MapConverter {
	/**
	 * Inner rather than static, so creating one needs an enclosing instance, as in new
	 * MapConverter().new ItemMap(...). The two-argument form means TIPO_STRING, and
	 * separadorDecimal stays "." unless the five-argument form sets it.
	 */
	public class ItemMap{
		String origem;
		String destino;
		String mascara;
		int tipoDado;
		String separadorDecimal = ".";
		
		public ItemMap(String origem, String destino){
			this.origem = origem;
			this.destino = destino;
			this.tipoDado = TIPO_STRING;
		}
		
		public ItemMap(String origem, String destino, int tipoDado, String mascara){
			this.origem = origem;
			this.destino = destino;
			this.tipoDado = tipoDado;
			this.mascara = mascara;
		}
		
		public ItemMap(String origem, String destino, int tipoDado, String mascara, String separadorDecimal){
			this.origem = origem;
			this.destino = destino;
			this.tipoDado = tipoDado;
			this.mascara = mascara;
			this.separadorDecimal = separadorDecimal;
		}
	}
	
	public static final int TIPO_STRING = 0;
	public static final int TIPO_DATE = 1;
	public static final int TIPO_FRACIONADO = 2;
	public static final int TIPO_INTEIRO = 3;
	
	public static Map<String, String> mapConverte(Map<String, String> origem, List<ItemMap> itens){
		Map<String, String> destino = new TreeMap<String, String>();
		
		for(ItemMap item : itens){
			
			if(!origem.containsKey(item.origem))continue;
			
			Object value = origem.get(item.origem);
			
			if(value == null){
				destino.put(item.destino, "");
				continue;				
			}
			
			// The value is parsed by DateUtils.getDate and rewritten with mascara as the format.
			if(item.tipoDado ==  TIPO_DATE){
				Date dt = DateUtils.getDate(value);
				String valueS = DateUtils.format(dt, item.mascara);
	 
				destino.put(item.destino, valueS);
				continue;				
			}
			
			// A Number loses any fraction through longValue(), so 12.9 gives "12"; any other value
			// goes through StrUtils.somenteNumeros.
			if(item.tipoDado ==  TIPO_INTEIRO){
				if(value instanceof Number){
					destino.put(item.destino, "" + ((Number)value).longValue() + "");
					continue;					
				}
				
				String vlr = String.valueOf(value);
				destino.put(item.destino, StrUtils.somenteNumeros(vlr));
				continue;				
			}
			
			if(item.tipoDado ==  TIPO_FRACIONADO){
				// The value may be a Number or a numeric string. String.valueOf(double) keeps a trailing ".0" and
				// switches to exponent form from 10^7: 10.5 with "," gives "10,5", and 10000000.0
				// gives "1.0E7".
				double vlr = (value instanceof Number) ? ((Number)value).doubleValue() : Double.parseDouble(String.valueOf(value));
				String vlrS = String.valueOf(vlr).replace(".", item.separadorDecimal);
				destino.put(item.destino, vlrS);
				continue;				
			}
			
			// TIPO_STRING and any unrecognised type code copy the value as text unchanged.
			destino.put(item.destino, String.valueOf(value));
		}
		
		return destino;
	}
}
