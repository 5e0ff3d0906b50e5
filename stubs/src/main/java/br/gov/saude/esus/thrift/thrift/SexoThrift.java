package br.gov.saude.esus.thrift.thrift;

import stubs.esus.ThriftEnum;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class SexoThrift extends ThriftEnum {

	public static final SexoThrift MASCULINO = new SexoThrift(0);
	public static final SexoThrift FEMININO = new SexoThrift(1);

	private SexoThrift(int value) {
		super(value);
	}

	public static SexoThrift findByValue(int value) {
		return new SexoThrift(value);
	}
}
