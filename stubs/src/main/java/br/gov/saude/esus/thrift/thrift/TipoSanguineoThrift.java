package br.gov.saude.esus.thrift.thrift;

import stubs.esus.ThriftEnum;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class TipoSanguineoThrift extends ThriftEnum {


	private TipoSanguineoThrift(int value) {
		super(value);
	}

	public static TipoSanguineoThrift findByValue(int value) {
		return new TipoSanguineoThrift(value);
	}
}
