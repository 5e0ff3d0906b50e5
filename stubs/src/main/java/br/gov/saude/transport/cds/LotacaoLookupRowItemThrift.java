package br.gov.saude.transport.cds;

import org.apache.thrift.protocol.TType;
import stubs.esus.ThriftStruct;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class LotacaoLookupRowItemThrift extends ThriftStruct<LotacaoLookupRowItemThrift> {

	private static final long serialVersionUID = 1L;

	public void setCnsProfissional(String v) {
		put(1, "cnsProfissional", TType.STRING, v);
	}
}
