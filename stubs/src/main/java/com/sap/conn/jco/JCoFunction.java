// Stand-in for SAP JCo 3 (com.sap.conn.jco; not served by any registry, and SAP is a server that
// can't be had here): a thin layer over the JCo 2 stand-in (com.sap.mw.jco.JCO) and its in-memory
// function repository.
package com.sap.conn.jco;

import com.sap.mw.jco.JCO;

public class JCoFunction {
	private final JCO.Function function;

	JCoFunction(JCO.Function function) { this.function = function; }

	public JCoParameterList getImportParameterList() { return new JCoParameterList(function.getImportParameterList()); }
	public JCoParameterList getExportParameterList() { return new JCoParameterList(function.getExportParameterList()); }
	public JCoParameterList getTableParameterList() { return new JCoParameterList(function.getTableParameterList()); }

	public void execute(JCoDestination destination) throws JCoException {
		try {
			destination.client().execute(function);
		} catch (JCO.Exception e) {
			throw new JCoException(e.getMessage());
		}
	}
}
