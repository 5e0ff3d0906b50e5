package br.gov.saude.transport.cds;

import stubs.esus.ThriftEnum;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class TurnoThrift extends ThriftEnum {


	private TurnoThrift(int value) {
		super(value);
	}

	public static TurnoThrift findByValue(int value) {
		return new TurnoThrift(value);
	}
}
