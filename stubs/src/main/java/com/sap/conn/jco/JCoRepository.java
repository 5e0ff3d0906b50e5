// Stand-in for SAP JCo 3 (com.sap.conn.jco; not served by any registry, and SAP is a server that
// can't be had here): a thin layer over the JCo 2 stand-in (com.sap.mw.jco.JCO) and its in-memory
// function repository.
package com.sap.conn.jco;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IMetaData;
import com.sap.mw.jco.JCO;

public class JCoRepository {
	private final JCO.Repository repository;

	JCoRepository(JCO.Repository repository) { this.repository = repository; }

	public JCoFunctionTemplate getFunctionTemplate(String name) {
		IFunctionTemplate t = repository.getFunctionTemplate(name);
		return t == null ? null : new JCoFunctionTemplate(t);
	}

	public boolean isUnicode() { return true; }
	public JCoListMetaData getFunctionInterface(String name) {
		IMetaData m = repository.getFunctionInterface(name);
		return m == null ? null : new JCoListMetaData(m);
	}
	public JCoMetaData getRecordMetaData(String name) { return JCoMetaData.of(repository.getStructureDefinition(name)); }
}
