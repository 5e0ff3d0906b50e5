// Stand-in for SAP JCo 3 (com.sap.conn.jco; not served by any registry, and SAP is a server that
// can't be had here): a thin layer over the JCo 2 stand-in (com.sap.mw.jco.JCO) and its in-memory
// function repository.
package com.sap.conn.jco;

import java.math.BigDecimal;
import java.util.Date;

import com.sap.mw.jco.JCO;

public class JCoRecord {
	final JCO.Record record;

	JCoRecord(JCO.Record record) { this.record = record; }

	public int getFieldCount() { return record.getFieldCount(); }
	public JCoFieldIterator getFieldIterator() { return new JCoFieldIterator(record); }
	public int getInt(String name) { return record.getInt(name); }
	public String getString(String name) { return record.getString(name); }
	public Date getDate(String name) { return record.getDate(name); }
	public Date getTime(String name) { return record.getTime(name); }
	public BigDecimal getBigDecimal(String name) { return record.getBigDecimal(name); }
	public byte getByte(String name) { return record.getByte(name); }
	public JCoStructure getStructure(String name) { return new JCoStructure(record.getStructure(name)); }
	public JCoTable getTable(String name) { return new JCoTable(record.getTable(name)); }
	public void setValue(String name, Object value) { record.setValue(value, name); }
	public void setValue(String name, String value) { record.setValue(value, name); }
	public void setValue(String name, int value) { record.setValue(value, name); }
	public void setValue(String name, Double value) { record.setValue(value, name); }
	public void setValue(String name, byte value) { record.setValue(value, name); }
	public void setValue(String name, byte[] value) { record.setValue(value, name); }
}
