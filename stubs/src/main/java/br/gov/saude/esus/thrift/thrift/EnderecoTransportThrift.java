/*
 * Records each address value under a numbered Thrift field, name and wire type through the
 * inherited put.
 */
package br.gov.saude.esus.thrift.thrift;

import org.apache.thrift.protocol.TType;
import stubs.esus.ThriftStruct;

/** STAND-IN of the e-SUS AB thrift class of the same name (not served): only the members sus.ThriftExport calls; see stubs.esus.ThriftStruct. */
public class EnderecoTransportThrift extends ThriftStruct<EnderecoTransportThrift> {

	private static final long serialVersionUID = 1L;

	public void setArea(String v) {
		put(1, "area", TType.STRING, v);
	}

	public void setMicroArea(String v) {
		put(2, "microArea", TType.STRING, v);
	}

	public void setLogradouro(String v) {
		put(3, "logradouro", TType.STRING, v);
	}

	public void setBairroNome(String v) {
		put(4, "bairroNome", TType.STRING, v);
	}

	public void setComplemento(String v) {
		put(5, "complemento", TType.STRING, v);
	}

	public void setLocalidadeIbge(String v) {
		put(6, "localidadeIbge", TType.STRING, v);
	}

	public void setSemNumero(boolean v) {
		put(7, "semNumero", TType.BOOL, v);
	}

	public void setNumero(String v) {
		put(8, "numero", TType.STRING, v);
	}

	public void setPontoReferencia(String v) {
		put(9, "pontoReferencia", TType.STRING, v);
	}

	public void setUfSigla(String v) {
		put(10, "ufSigla", TType.STRING, v);
	}
}
