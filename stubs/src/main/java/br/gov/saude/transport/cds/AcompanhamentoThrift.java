package br.gov.saude.transport.cds;

import stubs.esus.ThriftEnum;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class AcompanhamentoThrift extends ThriftEnum {


	private AcompanhamentoThrift(int value) {
		super(value);
	}

	public static AcompanhamentoThrift findByValue(int value) {
		return new AcompanhamentoThrift(value);
	}
}
