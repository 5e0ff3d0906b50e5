package br.gov.saude.transport.cds;

import stubs.esus.ThriftEnum;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class MotivoVisitaThrift extends ThriftEnum {


	private MotivoVisitaThrift(int value) {
		super(value);
	}

	public static MotivoVisitaThrift findByValue(int value) {
		return new MotivoVisitaThrift(value);
	}
}
