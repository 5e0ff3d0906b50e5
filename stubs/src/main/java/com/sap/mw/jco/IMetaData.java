// Stand-in for SAP JCo 2 (com.sap.mw.jco; not served by any registry, and SAP is a server that
// can't be had here): the description of a parameter list, structure or table.
package com.sap.mw.jco;

public interface IMetaData {
	int TYPE_CHAR = 0, TYPE_DATE = 1, TYPE_BCD = 2, TYPE_TIME = 3, TYPE_BYTE = 4, TYPE_TABLE = 5, TYPE_NUM = 6,
			TYPE_FLOAT = 7, TYPE_INT = 8, TYPE_INT2 = 9, TYPE_INT1 = 10, TYPE_STRUCTURE = 17, TYPE_STRING = 29,
			TYPE_XSTRING = 30;

	int getFieldCount();
	String getName(int index);
	String getDescription(int index);
	String getTypeAsString(int index);
	boolean isImport(int index);
	int getInternalLength(int index);
	int getLength(int index);
	int getType(int index);
	IMetaData getMetaData(int index);
	String getTabName(int index);
}
