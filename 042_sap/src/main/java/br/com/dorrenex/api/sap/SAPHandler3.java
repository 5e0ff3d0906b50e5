/*
 * Implements the same connector on the JCo 3 API in com.sap.conn.jco, where a connection is a
 * destination that JCoDestinationManager resolves by name. connect writes the connection
 * properties to a destination file, lets the manager load it, deletes the file, pings the
 * destination and keeps its repository. execute, getFunctionMetadata and getFunction all rely on
 * the destination and repository that connect sets. Conversion applies per-type rules much like
 * the JCo 2 handler's, but walks fields with iterators and reads them by name.
 */
package br.com.dorrenex.api.sap;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

class SAPHandler3 extends SAPHandler implements Serializable {

	private static final long serialVersionUID = -227734067486763544L;
	/**
	 * Set by connect and cleared by disconnect.
	 */
	private JCoDestination destination = null;
	private JCoRepository repository;

	/**
	 * Prefix of every destination name; connect appends a hash of the connection properties to it.
	 */
	private static final String DESTINATION_NAME = "webrun-jco";

	public SAPHandler3() {
		super();
    }

	@Override
	public void connect(String sapClient, String user, String password, String language, String hostName, String systemNumber) throws JCoException {

		System.out.println("JCO 3.x");
		Properties connectProperties = new Properties();

		connectProperties.setProperty("jco.client.lang", language);// PT
		connectProperties.setProperty("jco.client.client", sapClient);// 500
		connectProperties.setProperty("jco.client.passwd", password);// *********
		connectProperties.setProperty("jco.client.user", user);// USER
		connectProperties.setProperty("jco.client.sysnr", systemNumber);// 0
		connectProperties.setProperty("jco.client.ashost", hostName);// www.sap.com

		// Tracing is requested through the destination's properties.
		connectProperties.setProperty("jco.client.trace", "1");

		// The hex hash of the properties makes the name depend on every setting. Connections that
		// differ in host, user or client get different names, while identical settings produce the
		// same name.
		String destinationName = DESTINATION_NAME + "-" + Integer.toHexString(connectProperties.hashCode());
		// The file must exist before getDestination runs, because the default lookup loads
		// destination data from a file named after the destination with the .jcoDestination suffix
		// in the working directory.
		createDestinationDataFile(destinationName, connectProperties);
		try {
			this.destination = JCoDestinationManager.getDestination(destinationName);
		} finally {
			// the file holds the password: JCo has read it, keep it no longer on disk
			new File(destinationName + ".jcoDestination").delete();
		}
		// ping makes a round trip to the server, so connection failures surface here inside
		// connect rather than on the first execute.
		this.destination.ping();

		System.out.println(this.destination.getAttributes());
		System.out.println(this.destination.getProperties());

		// Fetched once per connection and reused for every function and metadata lookup.
		this.repository = this.destination.getRepository();
		System.out.println("repository.isUnicode: " + repository.isUnicode());
	}

    /**
     * Overwrites any existing file of that name with the properties in Properties text form. Any
     * I/O error becomes an unchecked RuntimeException, which aborts connect before getDestination
     * runs.
     */
    static void createDestinationDataFile(String destinationName, Properties connectProperties) {
        File destCfg = new File(destinationName + ".jcoDestination");
        try {
            FileOutputStream fos = new FileOutputStream(destCfg, false);
            connectProperties.store(fos, "Example Vendor - www.vendor.example");
            fos.close();
        } catch (Exception e) {
            throw new RuntimeException("Unable to create the destination files", e);
        }
    }


 	private JCoFunction getFunction(String name) throws Exception {
		JCoFunctionTemplate ft;
		try {
			// Upper-cases the name before lookup, and a missing template gives null, which execute
			// reports with the function name. Lookup exceptions are replaced by a generic message
			// that drops the cause.
			ft = repository.getFunctionTemplate(name.toUpperCase());
			return ft == null ? null : ft.getFunction();
		} catch (Exception ex) {
			throw new Exception("Funï¿½ï¿½o nï¿½o encontrada neste servidor.");
		}
	}

	@Override
	public void disconnect() {
		// Only drops the references and closes nothing, so connect must run again before the
		// handler is used.
		this.destination = null;
		this.repository = null;
	}

	@Override
	public Map<String, Object> execute(String fName, Map<String, Object> input) throws Exception {
		Map<String, Object> outValues = new TreeMap<String, Object>();

		JCoFunction func = getFunction(fName);
		if (func == null) {
			throw new Exception("Funcao nao encontrada neste servidor: " + fName);
		}
		// Without an import list nothing is filled; otherwise every declared import field is
		// visited.
		JCoParameterList inputParams = func.getImportParameterList();

		if (inputParams != null) {
			fillupParameters(input, inputParams);
		}

		// Runs the call against the stored destination; func then holds the exports and tables
		// read below.
		func.execute(this.destination);

		JCoParameterList outputList = func.getExportParameterList();
		JCoParameterList tableList = func.getTableParameterList();

		convertOutputValues(outputList, outValues);
		// Tables are added after the exports, so a table that shares an export's name replaces it
		// in the sorted map.
		convertOutputValues(tableList, outValues);
		return outValues;
	}

	/**
	 * Integers become int, and CHAR, STRING, XSTRING and NUM become String. DATE and TIME go
	 * through getDate and getTime, BCD becomes BigDecimal and BYTE goes through getByte.
	 * Structures and tables become nested maps and lists, and fields of any other type are
	 * skipped.
	 */
	private static void convertOutputValues(JCoRecord outputList, Map<String, Object> outValues) {
		if (outputList == null) {
			return;
		}

		JCoFieldIterator fi = outputList.getFieldIterator();
		while (fi.hasNextField()) {
			JCoField f = fi.nextField();
			int pType = f.getType();
			String pName = f.getName();
			switch (pType) {
			case  JCoMetaData.TYPE_INT1:// 10:
			case  JCoMetaData.TYPE_INT2:// 9:
			case  JCoMetaData.TYPE_INT:// 8:
				outValues.put(pName, outputList.getInt(pName));
				break;
			case  JCoMetaData.TYPE_CHAR:// 0:
			case  JCoMetaData.TYPE_STRING:// 29:
			case  JCoMetaData.TYPE_XSTRING:// 30:
				outValues.put(pName, outputList.getString(pName));
				break;
			case  JCoMetaData.TYPE_DATE:// 1:
				outValues.put(pName, outputList.getDate(pName));
				break;
			case  JCoMetaData.TYPE_STRUCTURE:// 17:
				// Unlike the index-based lookup in the JCo 2 handler, structures and tables are
				// fetched here by field name.
				outValues.put(pName, convertStrucutureToMap(outputList.getStructure(pName)));
				break;
			case  JCoMetaData.TYPE_TABLE:// 99:
				outValues.put(pName, convertTableToList(outputList.getTable(pName)));
				break;
			case JCoMetaData.TYPE_BCD://2:
				outValues.put(pName, outputList.getBigDecimal(pName));
				break;
			case JCoMetaData.TYPE_BYTE://4:
				outValues.put(pName, outputList.getByte(pName));
				break;
			case JCoMetaData.TYPE_NUM:// 6:
				outValues.put(pName, outputList.getString(pName));
				break;
			case  JCoMetaData.TYPE_TIME:// 3:
				outValues.put(pName, outputList.getTime(pName));
				break;
			}
		}
	}


	/**
	 * Stores raw getValue values without per-type conversion; a null structure gives an empty map.
	 */
	private static Map<String, Object> convertStrucutureToMap(JCoStructure structure) {
		Map<String, Object> out = new TreeMap<String, Object>();
		if (structure == null) {
			return out;
		}

		JCoFieldIterator fi = structure.getFieldIterator();
		while (fi.hasNextField()){
			JCoField field = fi.nextField();
			out.put(field.getName(), field.getValue());
		}
		return out;
	}

	private static List<Map<String, Object>> convertTableToList(JCoTable table) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		if (table == null) {
			return out;
		}
		// The do-while reads a row before testing nextRow, so an empty table must return early
		// here or it would yield one row.
		if (table.isEmpty()) {
			return out;
		}
		table.firstRow();
		int cols = table.getFieldCount();

		do {
			Map<String, Object> tableRow = new TreeMap<String, Object>();
			// A fresh iterator for each row reads that row's fields, and cols bounds the loop, so
			// each row map holds getFieldCount entries.
			JCoFieldIterator fi = table.getRecordFieldIterator();
			for (int j = 0; j < cols; j++) {
				JCoField field = fi.nextField();
				tableRow.put(field.getName(), field.getValue());
			}
			out.add(tableRow);
		} while (table.nextRow());
		return out;
	}

	/**
	 * The function's declared fields drive this loop, not the map, so absent keys become null and
	 * extra keys are ignored. CHAR, STRING and XSTRING are set through the base convertToString,
	 * with no charset round trip. Errors from nested structures are wrapped again at each level
	 * with that level's parameter name.
	 */
	private void fillupParameters(Map<String, Object> input, JCoRecord inputList) throws Exception {
		JCoFieldIterator fi = inputList.getFieldIterator();
		while (fi.hasNextField()) {
			JCoField f = fi.nextField();
			String pName = f.getName();
			int pType = f.getType();
			try {
				Object value = input.get(pName);
				switch (pType) {
				case JCoMetaData.TYPE_NUM:// 6:
					if (value != null) {
						// Any fraction is dropped, so 12.7 becomes "12"; a null value leaves the
						// field unset.
						inputList.setValue(pName, value instanceof Number ? String.valueOf(((Number) value).longValue()) : String.valueOf(value));
					}
					break;
				case  JCoMetaData.TYPE_INT1:// 10:
				case  JCoMetaData.TYPE_INT2:// 9:
				case  JCoMetaData.TYPE_INT:// 8:
					if (value != null) {
						// Null must be skipped, because convertToInteger would fail trying to
						// parse the text null.
						inputList.setValue(pName, convertToInteger(value));
					}
					break;
				case  JCoMetaData.TYPE_CHAR:// 0:
				case  JCoMetaData.TYPE_STRING:// 29:
				case  JCoMetaData.TYPE_XSTRING:// 30:
					inputList.setValue(pName, convertToString(value));
					break;
				case  JCoMetaData.TYPE_DATE:// 1:
					inputList.setValue(pName, convertToDate(value));
					break;
				case  JCoMetaData.TYPE_STRUCTURE:// 17:
					JCoStructure structure = inputList.getStructure(pName);
					// Only a Map value fills the nested structure; any other value leaves its
					// defaults.
					if (value instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, Object> mValue = (Map<String, Object>) value;
						fillupParameters(mValue, structure);
					}
					break;
				case JCoMetaData.TYPE_BCD://2:
					// Null is written as null and an empty string as 0.0; text that cannot be
					// parsed raises NumberFormatException, which the catch below wraps.
					inputList.setValue(pName, convertToDecimal(value));
					break;
				case JCoMetaData.TYPE_BYTE://4:
					if (value == null) {
						inputList.setValue(pName, (byte[]) null);
					} else {
						Integer iValue;
						if (value instanceof Integer) {
							iValue = (Integer) value;
						} else if (value instanceof String) {
							iValue = Integer.parseInt((String) value);
						} else {
							iValue = Integer.parseInt(String.valueOf(value));
						}
						// Only the low 8 bits survive, so 300 becomes 44 and 255 becomes -1.
						inputList.setValue(pName, iValue.byteValue());
					}
					break;
				}
			} catch (Exception ex) {
				throw new Exception("Erro ao ler o valor do parï¿½metro '" + pName + "'", ex);
			}
		}
	}

	@Override
	public List<Map<String, Object>> getFunctionMetadata(String funcName) throws JCoException {

		// Returns null for an unknown function; the name is not upper-cased here.
		JCoMetaData m = this.repository.getFunctionInterface(funcName);
		if (m == null) {
			return null;
		}
		return encodeMetadata(m);
	}

	/**
	 * Turns metadata into a list of field maps keyed by the FIELD_ constants. Null metadata prints
	 * a marker and yields an empty list, which also covers a record type the repository returns as
	 * null.
	 */
	private List<Map<String, Object>>  encodeMetadata(JCoMetaData m) throws JCoException {
		List<Map<String, Object>> encoded = new ArrayList<Map<String, Object>>();
		if (m == null) {
			System.out.println("METADAT NULL**");
			return encoded;
		}
		for (int i = 0; i < m.getFieldCount(); i++) {
			Map<String, Object> field = new TreeMap<String, Object>();
			field.put(SAPHandler.FIELD_NAME, m.getName(i));
			field.put(SAPHandler.FIELD_DESCRIPTION, m.getDescription(i));
			field.put(SAPHandler.FIELD_TYPE, m.getTypeAsString(i));
			// Only list metadata, such as a function's parameter list, can report EXPORT. Fields
			// of structures and tables, whose metadata is not a list, are always marked IMPORT.
			field.put(SAPHandler.FIELD_IMPORT_EXPORT, m instanceof JCoListMetaData && !((JCoListMetaData) m).isImport(i) ? "EXPORT" : "IMPORT");
			// INTERNAL_LENGTH is the field's byte length, while LENGTH is its declared length.
			field.put(SAPHandler.FIELD_INTERNAL_LENGTH, new Integer(m.getByteLength(i)));
			field.put(SAPHandler.FIELD_LENGTH, new Integer(m.getLength(i)));
			if (m.isStructure(i)) {
				JCoMetaData fm = m.getRecordMetaData(i);

				// When the field carries no record metadata, it is looked up by record type name.
				// METADATA is set even if that lookup returns null, in which case it holds an
				// empty list.
				if (fm == null) {
					String tabName = m.getRecordTypeName(i);
					fm = this.repository.getRecordMetaData(tabName);
					field.put(SAPHandler.FIELD_METADATA, encodeMetadata(fm));
				}
				else {
					field.put(SAPHandler.FIELD_METADATA, encodeMetadata(fm));
				}
			} else if (m.isTable(i)) {
				JCoMetaData fm = m.getRecordMetaData(i);
				if (fm == null) {
					String tabName = m.getRecordTypeName(i);
					fm = this.repository.getRecordMetaData(tabName);
					field.put(SAPHandler.FIELD_METADATA, encodeMetadata(fm));
				}
				else {
					field.put(SAPHandler.FIELD_METADATA, encodeMetadata(fm));
				}
			}
			encoded.add(field);
		}
		return encoded;
	}

}
