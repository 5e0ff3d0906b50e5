package br.gov.saude.transport.cds;

import org.apache.thrift.protocol.TType;
import stubs.esus.ThriftStruct;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class AtendimentoHeaderFormThrift extends ThriftStruct<AtendimentoHeaderFormThrift> {

	private static final long serialVersionUID = 1L;

	public void setDataAtendimento(long v) {
		put(1, "dataAtendimento", TType.I64, v);
	}

	public void setTurno(TurnoThrift v) {
		put(2, "turno", TType.I32, v);
	}

	public void setLotacaoProfissional1(LotacaoLookupRowItemThrift v) {
		put(3, "lotacaoProfissional1", TType.STRUCT, v);
	}

	public void setCnesEquipe(String v) {
		put(4, "cnesEquipe", TType.STRING, v);
	}

	public void setCnesUnidade(CnesUnidadeLookupRowItemThrift v) {
		put(5, "cnesUnidade", TType.STRUCT, v);
	}
}
