package br.gov.saude.transport.cds;

import org.apache.thrift.protocol.TType;
import stubs.esus.ThriftStruct;
import java.util.List;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class VisitaDomiciliarTransportThrift extends ThriftStruct<VisitaDomiciliarTransportThrift> {

	private static final long serialVersionUID = 1L;

	public void setVisitaDomiciliarForm(VisitaDomiciliarFormThrift v) {
		put(1, "visitaDomiciliarForm", TType.STRUCT, v);
	}

	public VisitaDomiciliarFormThrift getVisitaDomiciliarForm() {
		return (VisitaDomiciliarFormThrift) get(1);
	}

	public void setLotacoesTransport(List<LotacaoTransportThrift> v) {
		put(2, "lotacoesTransport", TType.LIST, TType.STRUCT, v);
	}
}
