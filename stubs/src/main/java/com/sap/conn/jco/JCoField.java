// Stand-in for SAP JCo 3 (com.sap.conn.jco; not served by any registry, and SAP is a server that
// can't be had here): a thin layer over the JCo 2 stand-in (com.sap.mw.jco.JCO) and its in-memory
// function repository.
package com.sap.conn.jco;

import com.sap.mw.jco.JCO;

public class JCoField {
	private final JCO.Field field;

	JCoField(JCO.Field field) { this.field = field; }

	public int getType() { return field.getType(); }
	public String getName() { return field.getName(); }
	public Object getValue() { return field.getValue(); }
}
