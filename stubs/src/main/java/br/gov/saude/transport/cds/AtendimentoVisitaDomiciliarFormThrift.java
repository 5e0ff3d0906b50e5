/*
 * Setters pass put a field id, name and thrift type; list setters add the element type, I32 for
 * enum lists.
 */
package br.gov.saude.transport.cds;

import org.apache.thrift.protocol.TType;
import stubs.esus.ThriftStruct;
import java.util.List;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class AtendimentoVisitaDomiciliarFormThrift extends ThriftStruct<AtendimentoVisitaDomiciliarFormThrift> {

	private static final long serialVersionUID = 1L;

	public void setStatusVisitaCompartilhadaOutroProfissional(boolean v) {
		put(1, "statusVisitaCompartilhadaOutroProfissional", TType.BOOL, v);
	}

	public void setAcompanhamentos(List<AcompanhamentoThrift> v) {
		put(2, "acompanhamentos", TType.LIST, TType.I32, v);
	}

	public void setMotivosVisita(List<MotivoVisitaThrift> v) {
		put(3, "motivosVisita", TType.LIST, TType.I32, v);
	}

	public void setDataNascimento(long v) {
		put(4, "dataNascimento", TType.I64, v);
	}

	public void setCns(String v) {
		put(5, "cns", TType.STRING, v);
	}

	public void setDesfecho(DesfechoThrift v) {
		put(6, "desfecho", TType.I32, v);
	}

	public void setBuscaDeFaltosos(List<BuscaDeFaltososThrift> v) {
		put(7, "buscaDeFaltosos", TType.LIST, TType.I32, v);
	}
}
