// Stand-in for SAP JCo 3 (com.sap.conn.jco; not served by any registry, and SAP is a server that
// can't be had here): a thin layer over the JCo 2 stand-in (com.sap.mw.jco.JCO) and its in-memory
// function repository.
package com.sap.conn.jco;

import com.sap.mw.jco.IMetaData;

public class JCoListMetaData extends JCoMetaData {
	private final IMetaData meta;

	JCoListMetaData(IMetaData meta) { super(meta); this.meta = meta; }

	public boolean isImport(int i) { return meta.isImport(i); }
}
