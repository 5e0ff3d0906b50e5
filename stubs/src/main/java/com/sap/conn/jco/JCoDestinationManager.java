// Stand-in for SAP JCo 3 (com.sap.conn.jco; not served by any registry, and SAP is a server that
// can't be had here): a thin layer over the JCo 2 stand-in (com.sap.mw.jco.JCO) and its in-memory
// function repository.
package com.sap.conn.jco;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class JCoDestinationManager {
	/** the destination whose properties are in NAME.jcoDestination in the working directory */
	public static JCoDestination getDestination(String name) throws JCoException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(name + ".jcoDestination"))) {
			p.load(in);
		} catch (IOException e) {
			throw new JCoException("Destination " + name + " does not exist: " + e.getMessage());
		}
		return new JCoDestination(name, p);
	}
}
