// Stand-in for SAP JCo 3 (com.sap.conn.jco; not served by any registry, and SAP is a server that
// can't be had here): a thin layer over the JCo 2 stand-in (com.sap.mw.jco.JCO) and its in-memory
// function repository.
package com.sap.conn.jco;

import com.sap.mw.jco.JCO;

public class JCoFieldIterator {
	private final JCO.Record record;
	private int next;

	JCoFieldIterator(JCO.Record record) { this.record = record; }

	public boolean hasNextField() { return next < record.getFieldCount(); }
	public JCoField nextField() { return new JCoField(record.getField(next++)); }
}
