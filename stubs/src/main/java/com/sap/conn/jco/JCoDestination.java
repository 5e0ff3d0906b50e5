// Stand-in for SAP JCo 3 (com.sap.conn.jco; not served by any registry, and SAP is a server that
// can't be had here): a thin layer over the JCo 2 stand-in (com.sap.mw.jco.JCO) and its in-memory
// function repository.
package com.sap.conn.jco;

import java.util.Properties;

import com.sap.mw.jco.JCO;

public class JCoDestination {
	private final String name;
	private final Properties properties;
	private JCO.Client client;

	JCoDestination(String name, Properties properties) {
		this.name = name;
		this.properties = properties;
	}

	JCO.Client client() throws JCoException {
		if (client == null) ping();
		return client;
	}

	/** logs on with the destination's properties */
	public void ping() throws JCoException {
		try {
			JCO.Client c = JCO.createClient(properties);
			c.connect();
			client = c;
		} catch (JCO.Exception e) {
			throw new JCoException(e.getMessage());
		}
	}

	public String getAttributes() {
		return "destination " + name + ", host " + properties.getProperty("jco.client.ashost") + ", client "
				+ properties.getProperty("jco.client.client") + ", user " + properties.getProperty("jco.client.user");
	}

	/** the properties, password left out */
	public Properties getProperties() {
		Properties p = new Properties();
		p.putAll(properties);
		p.remove("jco.client.passwd");
		return p;
	}

	public JCoRepository getRepository() throws JCoException {
		return new JCoRepository(new JCO.Repository(name, client()));
	}
}
