// Stand-in for SAP JCo 3 (com.sap.conn.jco; not served by any registry, and SAP is a server that
// can't be had here): a thin layer over the JCo 2 stand-in (com.sap.mw.jco.JCO) and its in-memory
// function repository.
package com.sap.conn.jco;

import com.sap.mw.jco.IMetaData;

public class JCoMetaData {
	public static final int TYPE_CHAR = IMetaData.TYPE_CHAR, TYPE_DATE = IMetaData.TYPE_DATE, TYPE_BCD = IMetaData.TYPE_BCD,
			TYPE_TIME = IMetaData.TYPE_TIME, TYPE_BYTE = IMetaData.TYPE_BYTE, TYPE_TABLE = IMetaData.TYPE_TABLE,
			TYPE_NUM = IMetaData.TYPE_NUM, TYPE_INT = IMetaData.TYPE_INT, TYPE_INT2 = IMetaData.TYPE_INT2, TYPE_INT1 = IMetaData.TYPE_INT1,
			TYPE_STRUCTURE = IMetaData.TYPE_STRUCTURE, TYPE_STRING = IMetaData.TYPE_STRING, TYPE_XSTRING = IMetaData.TYPE_XSTRING;

	private final IMetaData meta;

	JCoMetaData(IMetaData meta) { this.meta = meta; }

	static JCoMetaData of(IMetaData meta) { return meta == null ? null : new JCoMetaData(meta); }

	public int getFieldCount() { return meta.getFieldCount(); }
	public String getName(int i) { return meta.getName(i); }
	public String getDescription(int i) { return meta.getDescription(i); }
	public String getTypeAsString(int i) { return meta.getTypeAsString(i); }
	public int getByteLength(int i) { return meta.getInternalLength(i); }
	public int getLength(int i) { return meta.getLength(i); }
	public boolean isStructure(int i) { return meta.getType(i) == TYPE_STRUCTURE; }
	public boolean isTable(int i) { return meta.getType(i) == TYPE_TABLE; }
	public JCoMetaData getRecordMetaData(int i) { return of(meta.getMetaData(i)); }
	public String getRecordTypeName(int i) { return meta.getTabName(i); }
}
