package br.gov.saude.transport.cds;

import org.apache.thrift.protocol.TType;
import stubs.esus.ThriftStruct;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class LotacaoTransportThrift extends ThriftStruct<LotacaoTransportThrift> {

	private static final long serialVersionUID = 1L;

	public void setProfissionalCns(String v) {
		put(1, "profissionalCns", TType.STRING, v);
	}

	public void setUnidadeCnes(String v) {
		put(2, "unidadeCnes", TType.STRING, v);
	}
}
