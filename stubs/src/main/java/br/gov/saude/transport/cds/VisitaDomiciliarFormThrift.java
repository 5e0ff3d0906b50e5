package br.gov.saude.transport.cds;

import org.apache.thrift.protocol.TType;
import stubs.esus.ThriftStruct;
import java.util.List;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class VisitaDomiciliarFormThrift extends ThriftStruct<VisitaDomiciliarFormThrift> {

	private static final long serialVersionUID = 1L;

	public void setHeaderForm(AtendimentoHeaderFormThrift v) {
		put(1, "headerForm", TType.STRUCT, v);
	}

	public void setAtendimentoVisitaDomiciliarList(List<AtendimentoVisitaDomiciliarFormThrift> v) {
		put(2, "atendimentoVisitaDomiciliarList", TType.LIST, TType.STRUCT, v);
	}

	public void setCodigo(long v) {
		put(3, "codigo", TType.I64, v);
	}

	public void setUuid(String v) {
		put(4, "uuid", TType.STRING, v);
	}

	public String getUuid() {
		return (String) get(4);
	}
}
