// Stand-in for SAP JCo 3 (com.sap.conn.jco; not served by any registry, and SAP is a server that
// can't be had here): a thin layer over the JCo 2 stand-in (com.sap.mw.jco.JCO) and its in-memory
// function repository.
package com.sap.conn.jco;

import com.sap.mw.jco.JCO;

public class JCoTable extends JCoRecord {
	private final JCO.Table table;

	JCoTable(JCO.Table table) {
		super(table);
		this.table = table;
	}

	public boolean isEmpty() { return table.isEmpty(); }
	public void firstRow() { table.firstRow(); }
	public boolean nextRow() { return table.nextRow(); }
	public JCoFieldIterator getRecordFieldIterator() { return new JCoFieldIterator(table); }
}
