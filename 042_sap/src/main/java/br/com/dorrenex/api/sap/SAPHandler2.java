/*
 * Implements the connector on the JCo client API in com.sap.mw.jco. connect opens a client and
 * builds a function repository on it. execute looks up a function template by its upper-cased
 * name, copies the caller's map into the import parameters, runs the function, and flattens the
 * export and table parameters into one sorted map. getFunctionMetadata walks the function
 * interface recursively into nested lists of field maps. Only connect sets jcoClient, repository
 * and ownCharset, and disconnect clears the first two, so connect must run before any other call.
 */
package br.com.dorrenex.api.sap;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IMetaData;
import com.sap.mw.jco.JCO;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

class SAPHandler2 extends SAPHandler implements Serializable {

	private static final long serialVersionUID = -227734067486763544L;
	/**
	 * Set by connect; execute needs both the client and the repository, while getFunctionMetadata
	 * needs only the repository.
	 */
	private JCO.Client jcoClient = null;
	private JCO.Repository repository;
	/**
	 * Holds the character set the live connection reports, and fillupParameters uses it to
	 * round-trip CHAR inputs.
	 */
	private String ownCharset;

	public SAPHandler2() {
		super();
	}

	@Override
	public void connect(String sapClient, String user, String password, String language, String hostName,
			String systemNumber) {
		Properties p = new Properties();
		p.setProperty("jco.client.lang", language);// PT
		p.setProperty("jco.client.client", sapClient);// 500
		p.setProperty("jco.client.passwd", password);// *********
		p.setProperty("jco.client.user", user);// USER
		p.setProperty("jco.client.sysnr", systemNumber);// 0
		p.setProperty("jco.client.ashost", hostName);// www.sap.com
		p.setProperty("jco.client.unicode", "1");
		p.setProperty("jco.server.unicode", "1");

		jcoClient = JCO.createClient(p);
		// Tracing is switched on for every connection this handler opens.
		jcoClient.setTrace(true);
		jcoClient.connect();
		// This must be read after connect, because the attributes come from the open connection.
		ownCharset = jcoClient.getAttributes().getOwnCharset();
		// All function and structure lookups go through this repository, which queries the
		// connected client.
		repository = new JCO.Repository("", jcoClient);

	}

	private JCO.Function getFunction(String name) throws Exception {
		IFunctionTemplate ft;
		try {
			// Names are upper-cased before lookup, so callers may pass lower case. A null template
			// yields null, which execute turns into an error naming the function. Any lookup
			// exception is replaced by a generic message that drops the cause.
			ft = repository.getFunctionTemplate(name.toUpperCase());
			return ft == null ? null : ft.getFunction();
		} catch (Exception ex) {
			throw new Exception("Funï¿½ï¿½o nï¿½o encontrada neste servidor.");
		}
	}

	@Override
	public void disconnect() {
		// Errors on disconnect are printed rather than thrown, and both fields are cleared either
		// way, so connect must run again before further use.
		if (jcoClient != null) {
			try {
				jcoClient.disconnect();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		jcoClient = null;
		repository = null;
	}

	@Override
	public Map<String, Object> execute(String fName, Map<String, Object> input) throws Exception {
		Map<String, Object> outValues = new TreeMap<String, Object>();

		JCO.Function func = getFunction(fName);
		if (func == null) {
			throw new Exception("Funcao nao encontrada neste servidor: " + fName);
		}
		// A function with no import list skips filling; otherwise every declared import field is
		// visited, whether or not the input map contains it.
		JCO.ParameterList inputParams = func.getImportParameterList();

		if (inputParams != null) {
			fillupParameters(input, inputParams);
		}

		// Runs the function on the connected client; the same func object then carries the results
		// read below.
		jcoClient.execute(func);

		JCO.ParameterList outputList = func.getExportParameterList();
		JCO.ParameterList tableList = func.getTableParameterList();

		convertOutputValues(outputList, outValues);
		// Table parameters go into the same map after the exports, so a table with the same name
		// as an export replaces it; the TreeMap keeps all keys sorted by name.
		convertOutputValues(tableList, outValues);
		return outValues;
	}

	/**
	 * Reads each field by index and stores a Java value chosen by its JCo type. Integers become
	 * int, and CHAR, NUM, STRING and XSTRING become String. DATE and TIME go through getDate and
	 * getTime, BCD becomes BigDecimal, and structures and tables become nested maps and lists.
	 * Types not listed in the switch are left out of the result.
	 */
	private static void convertOutputValues(JCO.Record outputList, Map<String, Object> outValues) {
		if (outputList == null) {
			return;
		}
		// iteração direta
		int count = outputList.getFieldCount();
		for (int i = 0; i < count; i++) {
			JCO.Field f = outputList.getField(i);
			int pType = f.getType();
			String pName = f.getName();
			switch (pType) {
			case JCO.TYPE_INT:
			case JCO.TYPE_INT2:
			case JCO.TYPE_INT1:
				outValues.put(pName, outputList.getInt(pName));
				break;
			case JCO.TYPE_CHAR:
				outValues.put(pName, outputList.getString(pName));
				break;
			case JCO.TYPE_DATE:
				outValues.put(pName, outputList.getDate(pName));
				break;
			case JCO.TYPE_STRUCTURE:
				// Structures and tables are fetched by the loop index i rather than by name.
				outValues.put(pName, convertStrucutureToMap(outputList.getStructure(i)));
				break;
			case JCO.TYPE_TABLE:
				outValues.put(pName, convertTableToList(outputList.getTable(i)));
				break;
			case JCO.TYPE_BCD:
				outValues.put(pName, outputList.getBigDecimal(pName));
				break;
			case JCO.TYPE_BYTE:
				outValues.put(pName, outputList.getByte(pName));
				break;
			case JCO.TYPE_NUM:
				outValues.put(pName, outputList.getString(pName));
				break;
			case JCO.TYPE_XSTRING:
				outValues.put(pName, outputList.getString(pName));
				break;
			case JCO.TYPE_STRING:
				outValues.put(pName, outputList.getString(pName));
				break;
			case JCO.TYPE_TIME:
				outValues.put(pName, outputList.getTime(pName));
				break;
			}
		}
	}


	/**
	 * Copies the raw field values without any per-type conversion; a null structure gives an empty
	 * map.
	 */
	private static Map<String, Object> convertStrucutureToMap(JCO.Structure structure) {
		Map<String, Object> out = new TreeMap<String, Object>();
		if (structure == null) {
			return out;
		}
		int cols = structure.getFieldCount();

		for (int j = 0; j < cols; j++) {
			JCO.Field field = structure.getField(j);
			out.put(field.getName(), field.getValue());
		}
		return out;
	}

	private static List<Map<String, Object>> convertTableToList(JCO.Table table) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		if (table == null) {
			return out;
		}
		// This check is needed because the do-while below reads the current row before testing
		// nextRow; without it, an empty table would still produce one row.
		if (table.isEmpty()) {
			return out;
		}
		// Moves the table's cursor, so after this method the table is left positioned on its last
		// row.
		table.firstRow();
		int cols = table.getFieldCount();
		do {
			Map<String, Object> tableRow = new TreeMap<String, Object>();
			for (int j = 0; j < cols; j++) {
				JCO.Field field = table.getField(j);
				tableRow.put(field.getName(), field.getValue());
			}
			out.add(tableRow);
		} while (table.nextRow());
		return out;
	}

	/**
	 * Walks the declared fields of the import list rather than the map, so a missing key reads as
	 * null and extra keys are ignored. Nested structures recurse with the sub-map, and an error
	 * raised there is wrapped again at each level, each message naming that level's parameter.
	 */
	private void fillupParameters(Map<String, Object> input, JCO.Record inputList) throws Exception {
		JCO.FieldIterator fi = inputList.fields();
		while (fi.hasNextFields()) {
			JCO.Field f = fi.nextField();
			String pName = f.getName();
			int pType = f.getType();
			try {
				Object value = input.get(pName);
				switch (pType) {
				case JCO.TYPE_CHAR:
					// CHAR input is round-tripped through the server's own charset, while the
					// STRING and XSTRING cases below use ISO-8859-1.
					inputList.setValue(convertToString(value, this.ownCharset), pName);
					break;
				case JCO.TYPE_DATE:
					inputList.setValue(convertToDate(value), pName);
					break;
				case JCO.TYPE_STRING:
				case JCO.TYPE_XSTRING:
					inputList.setValue(convertToString(value, "ISO-8859-1"), pName);
					break;
				case JCO.TYPE_NUM:
					if (value != null) {
						// Numbers lose any fraction before becoming text, so 12.7 is sent as "12";
						// a null value leaves the field untouched.
						inputList.setValue(value instanceof Number ? String.valueOf(((Number) value).longValue()) : String.valueOf(value), pName);
					}
					break;
				case JCO.TYPE_INT:
				case JCO.TYPE_INT2:
				case JCO.TYPE_INT1:
					if (value != null) {
						inputList.setValue(convertToInteger(value), pName);
					}
					break;
				case JCO.TYPE_STRUCTURE:
					JCO.Structure structure = inputList.getStructure(pName);
					// A value that is not a Map leaves the structure at its default values.
					if (value instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, Object> mValue = (Map<String, Object>) value;
						fillupParameters(mValue, structure);
					}
					break;
				case JCO.TYPE_BYTE:// 4
					if (value == null) {
						inputList.setValue((byte[]) null, pName);
					} else {
						Integer iValue;
						if (value instanceof Integer) {
							iValue = (Integer) value;
						} else if (value instanceof String) {
							iValue = Integer.parseInt(((String) value));
						} else {
							iValue = Integer.parseInt(String.valueOf(value));
						}
						// byteValue keeps only the low 8 bits, so 300 becomes 44 and 200 becomes
						// -56.
						inputList.setValue(iValue.byteValue(), pName);
					}
					break;
				case JCO.TYPE_BCD:// 2
					// Null reaches setValue as null, and an empty string is sent as 0.
					inputList.setValue(convertToDecimal(value), pName);
					break;
				}
			} catch (Exception ex) {
				throw new Exception("Erro ao ler o valor do parï¿½metro '" + pName + "'", ex);
			}
		}
	}

	/**
	 * Throws UnsupportedEncodingException when the JVM does not know the charset name.
	 */
	private String convertToString(Object value, String charset) throws UnsupportedEncodingException {
		String strValue = null;
		if (value != null) {
			if (value instanceof String) {
				strValue = ((String) value);
			} else {
				strValue = String.valueOf(value);
			}
			// round trip through the charset, replacing characters it cannot represent
			strValue = new String(strValue.getBytes(charset), charset);
		}
		return strValue;
	}

	@Override
	public List<Map<String, Object>> getFunctionMetadata(String funcName) {

		// Returns null when the repository knows no such function; here the name is passed as
		// given, not upper-cased as in getFunction.
		IMetaData m = repository.getFunctionInterface(funcName);

		if (m == null) {
			return null;
		}
		return encodeMetadata(m);
	}

	/**
	 * Builds one map per field holding its name, description, type name, direction, internal
	 * length and length. Structure and table fields also get a METADATA list, built recursively
	 * from the field's own metadata or, when that is missing, from the repository definition named
	 * by getTabName. If neither exists, the METADATA key is left out.
	 */
	private List<Map<String, Object>> encodeMetadata(IMetaData m) {
		List<Map<String, Object>> encoded = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < m.getFieldCount(); i++) {
			Map<String, Object> field = new TreeMap<String, Object>();
			field.put(SAPHandler.FIELD_NAME, m.getName(i));
			field.put(SAPHandler.FIELD_DESCRIPTION, m.getDescription(i));
			field.put(SAPHandler.FIELD_TYPE, m.getTypeAsString(i));
			field.put(SAPHandler.FIELD_IMPORT_EXPORT, m.isImport(i) ? "IMPORT" : "EXPORT");
			field.put(SAPHandler.FIELD_INTERNAL_LENGTH, new Integer(m.getInternalLength(i)));
			field.put(SAPHandler.FIELD_LENGTH, new Integer(m.getLength(i)));
			if (m.getType(i) == IMetaData.TYPE_STRUCTURE) {
				IMetaData fm = m.getMetaData(i);
				if (fm == null) {
					String tabName = m.getTabName(i);
					fm = repository.getStructureDefinition(tabName);
					if (fm != null) {
						field.put(SAPHandler.FIELD_METADATA, encodeMetadata(fm));
					}
				} else {
					field.put(SAPHandler.FIELD_METADATA, encodeMetadata(fm));
				}
			} else if (m.getType(i) == IMetaData.TYPE_TABLE) {
				IMetaData fm = m.getMetaData(i);
				if (fm == null) {
					String tabName = m.getTabName(i);
					fm = repository.getTableDefinition(tabName);
					if (fm != null) {
						field.put(SAPHandler.FIELD_METADATA, encodeMetadata(fm));
					}
				} else {
					field.put(SAPHandler.FIELD_METADATA, encodeMetadata(fm));
				}
			}
			encoded.add(field);
		}
		return encoded;
	}

}
