package br.gov.saude.transport.cds;

import org.apache.thrift.protocol.TType;
import stubs.esus.ThriftStruct;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class CnesUnidadeLookupRowItemThrift extends ThriftStruct<CnesUnidadeLookupRowItemThrift> {

	private static final long serialVersionUID = 1L;

	public void setNumeroCnes(String v) {
		put(1, "numeroCnes", TType.STRING, v);
	}

	public void setNomePessoa(String v) {
		put(2, "nomePessoa", TType.STRING, v);
	}
}
