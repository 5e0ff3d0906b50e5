/*
 * Each setter hands the inherited put a field id, field name and thrift type, and each getter
 * reads back by the same id and casts to String, so a setter and its getter must share one id; the
 * sexo and tipoSanguineo setters store their values with type I32.
 */
package br.gov.saude.esus.thrift.thrift;

import org.apache.thrift.protocol.TType;
import stubs.esus.ThriftStruct;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class CidadaoTransportThrift extends ThriftStruct<CidadaoTransportThrift> {

	private static final long serialVersionUID = 1L;

	public void setNaoPossuiCns(boolean v) {
		put(1, "naoPossuiCns", TType.BOOL, v);
	}

	public void setCns(String v) {
		put(2, "cns", TType.STRING, v);
	}

	public String getCns() {
		return (String) get(2);
	}

	public void setNisPisPasep(String v) {
		put(3, "nisPisPasep", TType.STRING, v);
	}

	public void setNomeCompleto(String v) {
		put(4, "nomeCompleto", TType.STRING, v);
	}

	public String getNomeCompleto() {
		return (String) get(4);
	}

	public void setDataNascimento(long v) {
		put(5, "dataNascimento", TType.I64, v);
	}

	public void setDesconheceNomeMae(boolean v) {
		put(6, "desconheceNomeMae", TType.BOOL, v);
	}

	public void setNomeMae(String v) {
		put(7, "nomeMae", TType.STRING, v);
	}

	public String getNomeMae() {
		return (String) get(7);
	}

	public void setEmail(String v) {
		put(8, "email", TType.STRING, v);
	}

	public void setEscolaridadeId(long v) {
		put(9, "escolaridadeId", TType.I64, v);
	}

	public void setEndereco(EnderecoTransportThrift v) {
		put(10, "endereco", TType.STRUCT, v);
	}

	public void setEstadoCivilId(long v) {
		put(11, "estadoCivilId", TType.I64, v);
	}

	public void setEstrangeiro(boolean v) {
		put(12, "estrangeiro", TType.BOOL, v);
	}

	public void setEtniaId(long v) {
		put(13, "etniaId", TType.I64, v);
	}

	public void setFaleceu(boolean v) {
		put(14, "faleceu", TType.BOOL, v);
	}

	public void setMunicipioNascimentoDne(String v) {
		put(15, "municipioNascimentoDne", TType.STRING, v);
	}

	public void setMunicipioNascimentoIbge(String v) {
		put(16, "municipioNascimentoIbge", TType.STRING, v);
	}

	public void setMunicipioNascimentoCep(String v) {
		put(17, "municipioNascimentoCep", TType.STRING, v);
	}

	public void setNumeroProntuario(String v) {
		put(18, "numeroProntuario", TType.STRING, v);
	}

	public String getNumeroProntuario() {
		return (String) get(18);
	}

	public void setNumeroProntuarioCnes(String v) {
		put(19, "numeroProntuarioCnes", TType.STRING, v);
	}

	public String getNumeroProntuarioCnes() {
		return (String) get(19);
	}

	public void setRacaCorId(long v) {
		put(20, "racaCorId", TType.I64, v);
	}

	public void setSexo(SexoThrift v) {
		put(21, "sexo", TType.I32, v);
	}

	public void setTelefoneCelular(String v) {
		put(22, "telefoneCelular", TType.STRING, v);
	}

	public void setTelefoneContato(String v) {
		put(23, "telefoneContato", TType.STRING, v);
	}

	public void setTelefoneResidencial(String v) {
		put(24, "telefoneResidencial", TType.STRING, v);
	}

	public void setTipoSanguineo(TipoSanguineoThrift v) {
		put(25, "tipoSanguineo", TType.I32, v);
	}
}
