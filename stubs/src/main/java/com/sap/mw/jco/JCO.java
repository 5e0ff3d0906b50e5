// Stand-in for SAP JCo 2 (com.sap.mw.jco): SAP JCo is not served by any registry and an SAP ABAP
// server can't be had here. The client "connects" to an in-memory function repository
// (FUNCTIONS below) whose functions compute their export and table parameters from the imports.
package com.sap.mw.jco;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class JCO {
	public static final int TYPE_CHAR = IMetaData.TYPE_CHAR, TYPE_DATE = IMetaData.TYPE_DATE, TYPE_BCD = IMetaData.TYPE_BCD,
			TYPE_TIME = IMetaData.TYPE_TIME, TYPE_BYTE = IMetaData.TYPE_BYTE, TYPE_TABLE = IMetaData.TYPE_TABLE,
			TYPE_NUM = IMetaData.TYPE_NUM, TYPE_FLOAT = IMetaData.TYPE_FLOAT, TYPE_INT = IMetaData.TYPE_INT,
			TYPE_INT2 = IMetaData.TYPE_INT2, TYPE_INT1 = IMetaData.TYPE_INT1, TYPE_STRUCTURE = IMetaData.TYPE_STRUCTURE,
			TYPE_STRING = IMetaData.TYPE_STRING, TYPE_XSTRING = IMetaData.TYPE_XSTRING;

	public static class Exception extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public Exception(String message) { super(message); }
	}

	public static Client createClient(Properties p) {
		return new Client(p);
	}

	public static class Attributes {
		/**
		 * This stub always returns UTF-8, whatever the logon properties are, while JCo reports the
		 * character set of the actual connection.
		 */
		public String getOwnCharset() { return "UTF-8"; }
	}

	public static class Client {
		private final Properties props;
		private boolean connected;

		Client(Properties p) { this.props = p; }

		/**
		 * setTrace ignores its argument in this stub, while in SAP JCo 2 it switches tracing of
		 * the client's calls on or off.
		 */
		public void setTrace(boolean trace) { }

		/**
		 * No logon to a server happens here. connect only checks that host, client, user and
		 * password are present and not blank, and that the client is three digits. In SAP JCo,
		 * connect opens an RFC connection and the SAP system itself checks the credentials.
		 */
		public void connect() {
			for (String k : new String[] { "jco.client.ashost", "jco.client.client", "jco.client.user", "jco.client.passwd" })
				if (props.getProperty(k) == null || props.getProperty(k).trim().isEmpty())
					throw new Exception("Logon: " + k + " ausente");
			if (!props.getProperty("jco.client.client").matches("\\d{3}"))
				throw new Exception("Logon: mandante invalido " + props.getProperty("jco.client.client"));
			connected = true;
		}

		public Attributes getAttributes() { return new Attributes(); }

		/**
		 * The function's Java body runs in-process with the logon properties, instead of making a
		 * remote function call on an SAP system as JCo does.
		 */
		public void execute(Function f) {
			if (!connected) throw new Exception("Cliente nao conectado");
			f.def.body.run(f, props);
		}

		public void disconnect() { connected = false; }
	}

	public static class Repository {
		/**
		 * The name and client are ignored. Function interfaces and structures come from the static
		 * FUNCTIONS and STRUCTURES maps, while JCo's repository fetches this metadata from the
		 * server through the client.
		 */
		public Repository(String name, Client client) { }

		public IFunctionTemplate getFunctionTemplate(String name) {
			final FunctionDef d = FUNCTIONS.get(name.toUpperCase());
			if (d == null) return null;
			return new IFunctionTemplate() {
				public Function getFunction() { return new Function(d); }
			};
		}

		public IMetaData getFunctionInterface(String name) {
			FunctionDef d = FUNCTIONS.get(name.toUpperCase());
			if (d == null) return null;
			MetaData m = new MetaData(d.name);
			for (MetaData part : new MetaData[] { d.imports, d.exports, d.tables })
				for (FieldDef f : part.fields) m.fields.add(f);
			return m;
		}

		public IMetaData getStructureDefinition(String name) { return STRUCTURES.get(name); }

		public IMetaData getTableDefinition(String name) { return STRUCTURES.get(name); }
	}

	public static class Function {
		final FunctionDef def;
		private final ParameterList imports, exports, tables;

		Function(FunctionDef def) {
			this.def = def;
			imports = new ParameterList(def.imports);
			exports = new ParameterList(def.exports);
			tables = new ParameterList(def.tables);
		}

		public ParameterList getImportParameterList() { return imports; }
		public ParameterList getExportParameterList() { return exports; }
		public ParameterList getTableParameterList() { return tables; }
	}

	public static class Field {
		private final Record record;
		private final int index;

		Field(Record record, int index) { this.record = record; this.index = index; }

		public int getType() { return record.meta.getType(index); }
		public String getName() { return record.meta.getName(index); }
		public Object getValue() { return record.values()[index]; }
	}

	public static class FieldIterator {
		private final Record record;
		private int next;

		FieldIterator(Record record) { this.record = record; }

		public boolean hasNextFields() { return next < record.getFieldCount(); }
		public Field nextField() { return record.getField(next++); }
	}

	public static class Record {
		final MetaData meta;
		private final Object[] single;

		Record(MetaData meta) {
			this.meta = meta;
			this.single = meta == null ? null : newRow(meta);
		}

		Object[] values() { return single; }

		public int getFieldCount() { return meta.getFieldCount(); }
		public Field getField(int index) { return new Field(this, index); }
		public Field getField(String name) { return new Field(this, meta.indexOf(name)); }
		public FieldIterator fields() { return new FieldIterator(this); }

		private Object get(String name) { return values()[meta.indexOf(name)]; }

		public int getInt(String name) {
			Object v = get(name);
			return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
		}

		public String getString(String name) {
			Object v = get(name);
			if (v instanceof Date) return new SimpleDateFormat(meta.getType(meta.indexOf(name)) == TYPE_TIME ? "HHmmss" : "yyyyMMdd").format((Date) v);
			if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
			return v == null ? "" : v.toString();
		}

		public Date getDate(String name) { return (Date) get(name); }
		public Date getTime(String name) { return (Date) get(name); }

		public BigDecimal getBigDecimal(String name) {
			Object v = get(name);
			return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
		}

		public byte getByte(String name) {
			Object v = get(name);
			if (v instanceof byte[]) return ((byte[]) v).length == 0 ? 0 : ((byte[]) v)[0];
			return v == null ? 0 : v instanceof Number ? ((Number) v).byteValue() : Byte.parseByte(v.toString().trim());
		}

		public Structure getStructure(int index) { return (Structure) values()[index]; }
		public Structure getStructure(String name) { return (Structure) get(name); }
		public Table getTable(int index) { return (Table) values()[index]; }
		public Table getTable(String name) { return (Table) get(name); }

		public void setValue(String value, String name) { set(value, name); }
		public void setValue(int value, String name) { set(value, name); }
		public void setValue(byte value, String name) { set(new byte[] { value }, name); }
		public void setValue(byte[] value, String name) { set(value, name); }
		public void setValue(Double value, String name) { set(value, name); }
		public void setValue(Object value, String name) { set(value, name); }

		private void set(Object value, String name) {
			int i = meta.indexOf(name);
			values()[i] = convert(meta.fields.get(i), value);
		}
	}

	public static class ParameterList extends Record {
		ParameterList(MetaData meta) { super(meta); }
	}

	public static class Structure extends Record {
		Structure(MetaData meta) { super(meta); }
	}

	public static class Table extends Record {
		private final List<Object[]> rows = new ArrayList<Object[]>();
		private int row = -1;

		Table(MetaData meta) { super(meta); }

		@Override
		Object[] values() {
			if (row < 0) throw new Exception("Tabela sem linha corrente");
			return rows.get(row);
		}

		public boolean isEmpty() { return rows.isEmpty(); }
		public int getNumRows() { return rows.size(); }
		public void firstRow() { row = rows.isEmpty() ? -1 : 0; }
		public boolean nextRow() { if (row + 1 >= rows.size()) return false; row++; return true; }
		public void appendRow() { rows.add(newRow(meta)); row = rows.size() - 1; }
	}

	static class FieldDef {
		final String name, description, tabName;
		final int type, length, decimals;
		final boolean isImport;
		final MetaData sub;

		FieldDef(String name, int type, int length, int decimals, boolean isImport, MetaData sub, String description) {
			this.name = name; this.type = type; this.length = length; this.decimals = decimals;
			this.isImport = isImport; this.sub = sub; this.description = description;
			this.tabName = sub == null ? null : sub.name;
		}
	}

	static class MetaData implements IMetaData {
		final String name;
		final List<FieldDef> fields = new ArrayList<FieldDef>();

		MetaData(String name) { this.name = name; }

		MetaData add(String fname, int type, int length, int decimals, boolean isImport, MetaData sub, String description) {
			fields.add(new FieldDef(fname, type, length, decimals, isImport, sub, description));
			return this;
		}

		int indexOf(String fname) {
			for (int i = 0; i < fields.size(); i++)
				if (fields.get(i).name.equalsIgnoreCase(fname)) return i;
			throw new Exception("Campo " + fname + " inexistente em " + name);
		}

		public int getFieldCount() { return fields.size(); }
		public String getName(int i) { return fields.get(i).name; }
		public String getDescription(int i) { return fields.get(i).description; }
		public boolean isImport(int i) { return fields.get(i).isImport; }
		public int getLength(int i) { return fields.get(i).length; }
		public int getType(int i) { return fields.get(i).type; }
		public IMetaData getMetaData(int i) { return fields.get(i).sub; }
		public String getTabName(int i) { return fields.get(i).tabName; }

		public int getInternalLength(int i) {
			FieldDef f = fields.get(i);
			switch (f.type) {
			case TYPE_CHAR: case TYPE_NUM: case TYPE_DATE: case TYPE_TIME: return f.length * 2;
			case TYPE_BCD: return (f.length + 2) / 2;
			default: return f.length;
			}
		}

		public String getTypeAsString(int i) {
			switch (fields.get(i).type) {
			case TYPE_CHAR: return "CHAR";
			case TYPE_DATE: return "DATE";
			case TYPE_BCD: return "BCD";
			case TYPE_TIME: return "TIME";
			case TYPE_BYTE: return "BYTE";
			case TYPE_TABLE: return "TABLE";
			case TYPE_NUM: return "NUM";
			case TYPE_FLOAT: return "FLOAT";
			case TYPE_INT: return "INT";
			case TYPE_INT2: return "INT2";
			case TYPE_INT1: return "INT1";
			case TYPE_STRUCTURE: return "STRUCTURE";
			case TYPE_STRING: return "STRING";
			default: return "XSTRING";
			}
		}
	}

	private static Object[] newRow(MetaData meta) {
		Object[] row = new Object[meta.fields.size()];
		for (int i = 0; i < row.length; i++) {
			FieldDef f = meta.fields.get(i);
			if (f.type == TYPE_STRUCTURE) row[i] = new Structure(f.sub);
			else if (f.type == TYPE_TABLE) row[i] = new Table(f.sub);
			else row[i] = convert(f, null);
		}
		return row;
	}

	/** the value a field of this type holds, as an SAP server would store it */
	static Object convert(FieldDef f, Object v) {
		try {
			switch (f.type) {
			case TYPE_CHAR: {
				String s = v == null ? "" : v.toString();
				return s.length() > f.length ? s.substring(0, f.length) : s;
			}
			case TYPE_NUM: {
				String s = v == null ? "" : v instanceof Number ? String.valueOf(((Number) v).longValue()) : v.toString().trim();
				if (!s.matches("\\d*") || s.length() > f.length) throw new Exception("Valor NUMC invalido para " + f.name + ": " + s);
				StringBuilder b = new StringBuilder(s);
				while (b.length() < f.length) b.insert(0, '0');
				return b.toString();
			}
			case TYPE_DATE: case TYPE_TIME: {
				if (v == null || v instanceof Date) return v;
				String s = v.toString().replace("-", "").replace(":", "");
				return s.isEmpty() ? null : new SimpleDateFormat(f.type == TYPE_DATE ? "yyyyMMdd" : "HHmmss").parse(s);
			}
			case TYPE_BCD: case TYPE_FLOAT:
				return (v == null ? BigDecimal.ZERO : new BigDecimal(v.toString().trim())).setScale(f.decimals, RoundingMode.HALF_UP);
			case TYPE_INT: case TYPE_INT2: case TYPE_INT1:
				return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
			default:
				return v;
			}
		} catch (ParseException e) {
			throw new Exception("Data/hora invalida para " + f.name + ": " + v);
		}
	}

	// ---------------------------------------------------------------- the in-memory repository

	interface Body { void run(Function f, Properties logon); }

	static class FunctionDef {
		final String name;
		final MetaData imports, exports, tables;
		final Body body;

		FunctionDef(String name, MetaData imports, MetaData exports, MetaData tables, Body body) {
			this.name = name; this.imports = imports; this.exports = exports; this.tables = tables; this.body = body;
		}
	}

	static final Map<String, MetaData> STRUCTURES = new LinkedHashMap<String, MetaData>();
	static final Map<String, FunctionDef> FUNCTIONS = new LinkedHashMap<String, FunctionDef>();

	static {
		// STFC_CONNECTION: echoes the request text and describes the logon
		FUNCTIONS.put("STFC_CONNECTION", new FunctionDef("STFC_CONNECTION",
				new MetaData("IMPORT").add("REQUTEXT", TYPE_CHAR, 255, 0, true, null, "Texto enviado"),
				new MetaData("EXPORT").add("ECHOTEXT", TYPE_CHAR, 255, 0, false, null, "Texto devolvido")
						.add("RESPTEXT", TYPE_CHAR, 255, 0, false, null, "Resposta do sistema"),
				new MetaData("TABLES"), new Body() {
					public void run(Function f, Properties logon) {
						f.getExportParameterList().setValue(f.getImportParameterList().getString("REQUTEXT"), "ECHOTEXT");
						f.getExportParameterList().setValue("Sistema " + logon.getProperty("jco.client.ashost") + " mandante "
								+ logon.getProperty("jco.client.client") + " usuario " + logon.getProperty("jco.client.user").toUpperCase()
								+ " data " + new SimpleDateFormat("yyyyMMdd").format(new Date()), "RESPTEXT");
					}
				}));
		// Z_PARCELAR: splits an amount into monthly installments (cents of the rest go to the last one)
		MetaData parcela = new MetaData("ZPARCELA").add("SEQ", TYPE_NUM, 3, 0, false, null, "Numero da parcela")
				.add("VENCIMENTO", TYPE_DATE, 8, 0, false, null, "Vencimento").add("VALOR", TYPE_BCD, 15, 2, false, null, "Valor");
		STRUCTURES.put(parcela.name, parcela);
		FUNCTIONS.put("Z_PARCELAR", new FunctionDef("Z_PARCELAR",
				new MetaData("IMPORT").add("DOCNUM", TYPE_NUM, 10, 0, true, null, "Documento")
						.add("TOTAL", TYPE_BCD, 15, 2, true, null, "Valor total")
						.add("PARCELAS", TYPE_INT, 10, 0, true, null, "Quantidade de parcelas")
						.add("PRIMEIRO_VENC", TYPE_DATE, 8, 0, true, null, "Primeiro vencimento"),
				new MetaData("EXPORT").add("DOCNUM", TYPE_NUM, 10, 0, false, null, "Documento")
						.add("QTDE", TYPE_INT, 10, 0, false, null, "Parcelas geradas")
						.add("ULTIMO_VENC", TYPE_DATE, 8, 0, false, null, "Ultimo vencimento"),
				new MetaData("TABLES").add("T_PARCELAS", TYPE_TABLE, 0, 0, false, parcela, "Parcelas"), new Body() {
					public void run(Function f, Properties logon) {
						Record in = f.getImportParameterList(), out = f.getExportParameterList();
						int n = in.getInt("PARCELAS");
						if (n <= 0) throw new Exception("PARCELAS deve ser maior que zero");
						BigDecimal total = in.getBigDecimal("TOTAL");
						BigDecimal part = total.divide(BigDecimal.valueOf(n), 2, RoundingMode.DOWN);
						Calendar due = Calendar.getInstance();
						due.setTime(in.getDate("PRIMEIRO_VENC") == null ? new Date() : in.getDate("PRIMEIRO_VENC"));
						Table t = f.getTableParameterList().getTable("T_PARCELAS");
						for (int i = 1; i <= n; i++) {
							t.appendRow();
							t.setValue(i, "SEQ");
							t.setValue(due.getTime(), "VENCIMENTO");
							t.setValue(i < n ? part : total.subtract(part.multiply(BigDecimal.valueOf(n - 1))), "VALOR");
							if (i < n) due.add(Calendar.MONTH, 1);
						}
						out.setValue(in.getString("DOCNUM"), "DOCNUM");
						out.setValue(n, "QTDE");
						out.setValue(due.getTime(), "ULTIMO_VENC");
					}
				}));
	}
}
