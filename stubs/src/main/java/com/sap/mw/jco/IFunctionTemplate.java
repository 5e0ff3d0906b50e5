// Stand-in for SAP JCo 2: the template a function call is made from.
package com.sap.mw.jco;

public interface IFunctionTemplate {
	JCO.Function getFunction();
}
