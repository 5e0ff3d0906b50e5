package br.gov.saude.transport.cds;

import stubs.esus.ThriftEnum;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class BuscaDeFaltososThrift extends ThriftEnum {


	private BuscaDeFaltososThrift(int value) {
		super(value);
	}

	public static BuscaDeFaltososThrift findByValue(int value) {
		return new BuscaDeFaltososThrift(value);
	}
}
