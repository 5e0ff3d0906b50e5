package br.gov.saude.transport.cds;

import stubs.esus.ThriftEnum;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class DesfechoThrift extends ThriftEnum {


	private DesfechoThrift(int value) {
		super(value);
	}

	public static DesfechoThrift findByValue(int value) {
		return new DesfechoThrift(value);
	}
}
