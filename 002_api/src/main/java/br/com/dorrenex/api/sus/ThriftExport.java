/*
 * Converts loosely typed maps of citizen and home-visit data into Apache Thrift transport structs
 * and writes each one, compact-protocol encoded, as its own entry in a zip archive. A caller opens
 * the archive with createZip, passes the returned stream (typed as Object) to addCidadao or
 * addVisitaDomiciliar once per record, and finishes with closeZip; the add methods cast the Object
 * back to ZipOutputStream. Each add method converts the map, derives an entry name from the
 * record's fields, opens a new entry and writes the serialized bytes. Small getters read map
 * values by key, coerce them through their string form, and return null, zero or false when a key
 * is absent.
 */
package br.com.dorrenex.api.sus;

import br.gov.saude.esus.thrift.thrift.CidadaoTransportThrift;
import br.gov.saude.esus.thrift.thrift.EnderecoTransportThrift;
import br.gov.saude.esus.thrift.thrift.SexoThrift;
import br.gov.saude.esus.thrift.thrift.TipoSanguineoThrift;
import br.gov.saude.transport.cds.AcompanhamentoThrift;
import br.gov.saude.transport.cds.AtendimentoHeaderFormThrift;
import br.gov.saude.transport.cds.AtendimentoVisitaDomiciliarFormThrift;
import br.gov.saude.transport.cds.BuscaDeFaltososThrift;
import br.gov.saude.transport.cds.CnesUnidadeLookupRowItemThrift;
import br.gov.saude.transport.cds.DesfechoThrift;
import br.gov.saude.transport.cds.LotacaoLookupRowItemThrift;
import br.gov.saude.transport.cds.LotacaoTransportThrift;
import br.gov.saude.transport.cds.MotivoVisitaThrift;
import br.gov.saude.transport.cds.TurnoThrift;
import br.gov.saude.transport.cds.VisitaDomiciliarFormThrift;
import br.gov.saude.transport.cds.VisitaDomiciliarTransportThrift;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TIOStreamTransport;

public class ThriftExport {
	
	static public void main(String[] args) throws Exception {
		
		teste2();
		
	}

	
	/**
	 * Writes a single citizen map holding only name, CNS and birth-municipality codes through
	 * l2sAddCidadao, then closes the archive.
	 */
	private static void teste1() throws Exception {
		
		ZipOutputStream z = createZip("C:\\TEMP\\tc.zip");
		
		Map<Object, Object> cidadao1 = new TreeMap<Object, Object>();
		cidadao1.put("NOME_COMPLETO", "NOME_COMPLETO");
		cidadao1.put("CNS", "88822266699");
		cidadao1.put("MUNICIPIO_NASCIMENTO_CEP", "44640000");
		cidadao1.put("MUNICIPIO_NASCIMENTO_DNE", "44640000");
		
		l2sAddCidadao(z, cidadao1);
		
		closeZip(z);
		
	}

	
	/**
	 * Builds one visit map with the keys convertToVisitaThrift cannot do without (ACOMPANHAMENTOS,
	 * BUSCA_FALTOSOS, INDIVIDUO_NASCIMENTO), writes it as one entry and closes the archive.
	 */
	private static void teste2() throws Exception {
		
		ZipOutputStream z = createZip("C:\\TEMP\\tv.zip");
		
		Map<Object, Object> cidadao1 = new TreeMap<Object, Object>();
		List<Integer> acompanhamentos = new ArrayList<>();
		acompanhamentos.add(13);
		cidadao1.put("ACOMPANHAMENTOS", acompanhamentos);
		cidadao1.put("AGENTE_CNS", "200055910360003");
		cidadao1.put("AGENTE_NOME", "Fulano de Tal");
		List<Integer> BUSCA_FALTOSOS = new ArrayList<>();
		BUSCA_FALTOSOS.add(0);
		cidadao1.put("BUSCA_FALTOSOS", BUSCA_FALTOSOS);
		Date d = new Date();
		cidadao1.put("DATA_VISITA", d);
		cidadao1.put("DESFECHO", 0);
		cidadao1.put("ID", 93);
		// The key is present but mapped to null, so getString returns null and the visit's cns
		// field is left null.
		cidadao1.put("INDIVIDUO_CNS", null);
		cidadao1.put("INDIVIDUO_NASCIMENTO", new Date());
		List<Integer> MOTIVO_VISITA = new ArrayList<>();
		MOTIVO_VISITA.add(0);
		cidadao1.put("MOTIVO_VISITA", MOTIVO_VISITA);
		cidadao1.put("PRONTUARIO", "12345               ");

		
		List<Integer> TIPO_VISITA = new ArrayList<>();
		TIPO_VISITA.add(0);
		
		cidadao1.put("UID", "9d8c3ebd-a9c5-4189-a505-0b80a884ac93");
		cidadao1.put("UNIDADE_CNES", "321456");
		cidadao1.put("UUID", "9d8c3ebd-a9c5-4189-a505-0b80a884ac93");
		cidadao1.put("MOTIVO_VISITA", MOTIVO_VISITA);
		
		
		
		l2AddVisitaDomiciliar(z, cidadao1);
		
		closeZip(z);
		
	}
	
	/**
	 * FileOutputStream creates or truncates the file and throws FileNotFoundException if it cannot
	 * be opened; the caller owns the returned stream until closeZip.
	 */
	public static ZipOutputStream createZip(String fileName) throws FileNotFoundException
	{
		
		File f = new File(fileName);
		return new ZipOutputStream(new FileOutputStream(f));
		
	}

	/**
	 * Both parameters are Object and are cast inside, so a stream that is not a ZipOutputStream or
	 * a visit that is not a Map fails with ClassCastException.
	 */
	public static void l2AddVisitaDomiciliar(Object zipOutO, Object visitaO) throws TException, IOException 
	{
		
		ZipOutputStream out = (ZipOutputStream) zipOutO;
		VisitaDomiciliarTransportThrift visitaDomiciliar = convertToVisitaThrift(visitaO);
		
		// The name comes from the map's UUID key; if that key is absent the uuid is null and the
		// entry is named "null.esus13".
		String entryName = visitaDomiciliar.getVisitaDomiciliarForm().getUuid()+".esus13";
		// putNextEntry closes any open entry first, which is why callers never close entries
		// between records; ZipOutputStream rejects a second entry with the same name with a
		// ZipException.
		out.putNextEntry(new ZipEntry(entryName));
		
		byte[] data = serialize(visitaDomiciliar);
		out.write(data);
		out.flush();
		
	}
	
	
	/**
	 * Delegates unchanged to l2AddVisitaDomiciliar.
	 */
	public static void addVisitaDomiciliar(Object zipOutO, Object visitaMapO) throws TException, IOException 
	{
		
		l2AddVisitaDomiciliar(zipOutO, visitaMapO);
		
	}
	
	
	/**
	 * Delegates unchanged to l2sAddCidadao.
	 */
	public static void addCidadao(Object zipOutO, Object cidadaoO) throws IOException, TException
	{
		
		l2sAddCidadao(zipOutO, cidadaoO);
		
	}
	
	
	/**
	 * Returns the MD5 digest as 32 lowercase hex characters, hashing the string's bytes in the
	 * platform default charset.
	 */
	private static String md5String(String value) {

		try {
			
		    java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
		    byte[] array = md.digest(value.getBytes());
		    StringBuffer sb = new StringBuffer();
		    
		    for (int i = 0; i < array.length; ++i) {
		        // OR-ing 0x100 forces three hex digits so substring keeps a leading zero: byte
		        // 0x0A becomes "10a", then "0a".
		        sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
		    }
		    
		    return sb.toString();
		    
		} catch (java.security.NoSuchAlgorithmException e) {

			// A null result is concatenated as text, so the entry name becomes "nom_null".
			return null;
			
		}
		
	}

	
	/**
	 * The entry name prefers the CNS, then the CNES/record-number pair, then a hash of name and
	 * mother's name. For example, CNS "123" and ID 7 give "cns_123-7.cidadao".
	 */
	public static void l2sAddCidadao(Object zipOutO, Object cidadaoO) throws IOException, TException
	{
		
		Map<Object, Object> cidadaoMap = (Map<Object, Object>) cidadaoO;
		CidadaoTransportThrift cidadao = convertToCidadaoThrift(cidadaoMap);
		
		ZipOutputStream out = (ZipOutputStream) zipOutO;
		String entryName = "";
		
		if (isNotBlank(cidadao.getCns()))
			entryName = "cns_"+cidadao.getCns();
		else {
			
			// Both record fields must be non-blank; if either one is blank, naming falls through
			// to the hash branch.
			if ( (isBlank(cidadao.getNumeroProntuarioCnes()) == false) && (isBlank(cidadao.getNumeroProntuario()) == false) ) {
				
				entryName = "prn_"+
							cidadao.getNumeroProntuarioCnes().trim()+
							"-"+
							cidadao.getNumeroProntuario().trim();
				
			} else {
				
				entryName = "nom_"+
							md5String(cidadao.getNomeCompleto()+"-"+cidadao.getNomeMae());
				
			}
			
		}
		
		// The ID suffix separates records that share a prefix; an absent ID appends "-null".
		entryName = entryName+"-"+cidadaoMap.get("ID");
		entryName = entryName+".cidadao";
		
		out.putNextEntry(new ZipEntry(entryName));
		
		byte[] data = serialize(cidadao);
		out.write(data);
		out.flush();
		
	}

	
	/**
	 * closeEntry ends the last entry written, and close writes the zip central directory; without
	 * close the archive is incomplete.
	 */
	public static void closeZip(Object zipOutO) throws IOException
	{
		
		ZipOutputStream out = (ZipOutputStream) zipOutO;
		
		out.closeEntry();
		out.close();
		
	}

	
	/**
	 * Builds one visit form holding exactly one individual attendance, plus one professional
	 * lotação made from AGENTE_CNS and UNIDADE_CNES.
	 */
	private static VisitaDomiciliarTransportThrift convertToVisitaThrift(Object visitaO) {
		
		Map<Object, Object> visitaMap = (Map<Object, Object>) visitaO;

		VisitaDomiciliarTransportThrift visitaDomiciliar = new VisitaDomiciliarTransportThrift();
		VisitaDomiciliarFormThrift visitaDomiciliarForm = new VisitaDomiciliarFormThrift();
		AtendimentoHeaderFormThrift headerForm = new AtendimentoHeaderFormThrift();
		Date dtAtendimento = getDate(visitaMap, "DATA_VISITA");

		if (dtAtendimento != null) {
			
			// Visit dates are stored in milliseconds, whereas convertToCidadaoThrift stores birth
			// dates in seconds.
			headerForm.setDataAtendimento(dtAtendimento.getTime());
			
			// Date.getHours reads the hour in the JVM default time zone, so the derived shift
			// depends on that zone.
			int hora = dtAtendimento.getHours(),
				turno;
			
			// explicit shift wins; otherwise derive it from the hour of the visit
			if (visitaMap.containsKey("VISITA_TURNO"))
				turno = (int) getLong(visitaMap, "VISITA_TURNO");
			else {
				
				// Hours 18–23 give 3, 12–17 give 2, and 0–11 give 1; a 14:30 visit yields 2. With
				// no DATA_VISITA, no date and no shift are set.
				if (hora >= 18)
					turno = 3;
				else if (hora >= 12)
					turno = 2;
				else
					turno = 1;
				
			}
			
			// Thrift findByValue returns null for a value with no enum constant, which leaves the
			// shift unset.
			headerForm.setTurno(TurnoThrift.findByValue(turno));

		} 
	
		LotacaoLookupRowItemThrift lotacaoProfissional1 = new LotacaoLookupRowItemThrift();
	
		lotacaoProfissional1.setCnsProfissional(getString(visitaMap, "AGENTE_CNS"));
		headerForm.setLotacaoProfissional1(lotacaoProfissional1);
		headerForm.setCnesEquipe(getString(visitaMap, "EQUIPE_CNES"));
		CnesUnidadeLookupRowItemThrift cnesUnidade = new CnesUnidadeLookupRowItemThrift(); 
		cnesUnidade.setNumeroCnes(getString(visitaMap, "UNIDADE_CNES"));
		cnesUnidade.setNomePessoa(getString(visitaMap, "AGENTE_NOME"));
		headerForm.setCnesUnidade(cnesUnidade);
		visitaDomiciliarForm.setHeaderForm(headerForm); 
		List< AtendimentoVisitaDomiciliarFormThrift > atendimentoVisitaDomiciliarList = new ArrayList<>();
		visitaDomiciliarForm.setAtendimentoVisitaDomiciliarList(atendimentoVisitaDomiciliarList);
		AtendimentoVisitaDomiciliarFormThrift atendimentoVisitaDomiciliarFormThrift = new AtendimentoVisitaDomiciliarFormThrift();
		atendimentoVisitaDomiciliarFormThrift.setStatusVisitaCompartilhadaOutroProfissional(false);
		
		List<AcompanhamentoThrift> acompanhamentos = new ArrayList<>();
		// ACOMPANHAMENTOS must be present as a list, because it is iterated without a null check.
		List<Object> acompanhamentosO = (List<Object>) visitaMap.get("ACOMPANHAMENTOS");

		for (Object aco : acompanhamentosO) {
			
			// Each element goes through its string form, so 13 and "13" both work, but 13.0 throws
			// NumberFormatException; an unknown id adds a null element.
			AcompanhamentoThrift item = AcompanhamentoThrift.findByValue(getLong(aco).intValue());
			acompanhamentos.add(item);
			
		}
		
		atendimentoVisitaDomiciliarFormThrift.setAcompanhamentos(acompanhamentos);
		
		List<MotivoVisitaThrift> motivos = new ArrayList<>();
		List<Object> motivosO = (List<Object>) visitaMap.get("MOTIVO_VISITA");
		
		if (motivosO != null) {
			
			for (Object mvt : motivosO) {
					
				int motivoId = getLong(mvt).intValue();
				
				// Ids of zero or below are skipped, and ids unknown to the enum are dropped, so
				// MOTIVO_VISITA may be absent or yield an empty list.
				if (motivoId > 0) {
					
					MotivoVisitaThrift item = MotivoVisitaThrift.findByValue(motivoId);

					if (item != null)
						motivos.add(item);
					
				}
				
			}
			
		}
		
		atendimentoVisitaDomiciliarFormThrift.setMotivosVisita(motivos);

		Date dtNascimento = getDate(visitaMap, "INDIVIDUO_NASCIMENTO");
		
		// INDIVIDUO_NASCIMENTO must be present, because getDate returns null for an absent key and
		// getTime would then throw.
		atendimentoVisitaDomiciliarFormThrift.setDataNascimento(dtNascimento.getTime());
		atendimentoVisitaDomiciliarFormThrift.setCns(getString(visitaMap, "INDIVIDUO_CNS"));
		// An absent DESFECHO reads as 0 and is looked up as enum value 0.
		atendimentoVisitaDomiciliarFormThrift.setDesfecho(DesfechoThrift.findByValue(((int) getLong(visitaMap, "DESFECHO"))));
		atendimentoVisitaDomiciliarList.add(atendimentoVisitaDomiciliarFormThrift);
		List<BuscaDeFaltososThrift> buscaDeFaltosos = new ArrayList<>();
		List<Object> buscaFaltososO = (List<Object>) visitaMap.get("BUSCA_FALTOSOS");

		// BUSCA_FALTOSOS must be present as a list; unlike the reasons, an unknown id adds null to
		// the list.
		for (Object bf : buscaFaltososO) {
			
			buscaDeFaltosos.add(BuscaDeFaltososThrift.findByValue(getLong(bf).intValue()));
			
		}
		
		atendimentoVisitaDomiciliarFormThrift.setBuscaDeFaltosos(buscaDeFaltosos);
		
		String visitaUuid = getString(visitaMap, "UUID"); 
		// An absent ID gives codigo 0, while an ID mapped to null throws NumberFormatException.
		visitaDomiciliarForm.setCodigo(getLong(visitaMap, "ID"));
		visitaDomiciliarForm.setUuid(visitaUuid);
		visitaDomiciliar.setVisitaDomiciliarForm(visitaDomiciliarForm);
		List<LotacaoTransportThrift> lotacoesTransport = new ArrayList<>();
		LotacaoTransportThrift lotacaoTransportThrift = new LotacaoTransportThrift();
		lotacaoTransportThrift.setProfissionalCns(getString(visitaMap, "AGENTE_CNS"));
		lotacaoTransportThrift.setUnidadeCnes(getString(visitaMap, "UNIDADE_CNES"));
		lotacoesTransport.add(lotacaoTransportThrift);
		visitaDomiciliar.setLotacoesTransport(lotacoesTransport );
		
		return visitaDomiciliar;
	}
	
	/**
	 * Maps flat keys onto the citizen struct and its nested address. Absent string keys become
	 * null, absent numbers 0, and absent flags false.
	 */
	private static CidadaoTransportThrift convertToCidadaoThrift(Map<Object, Object> dados)
	{
		
		CidadaoTransportThrift cidadao = new CidadaoTransportThrift();
		String cns = getString(dados, "CNS");
		
		// Only null or the empty string count as "no CNS"; a whitespace-only CNS sets the flag
		// false, yet l2sAddCidadao still treats it as blank.
		cidadao.setNaoPossuiCns((cns == null || "".equals(cns)));
		cidadao.setCns(cns);
		cidadao.setNisPisPasep(getString(dados, "PIS_PASEP"));
		cidadao.setNomeCompleto(getString(dados, "NOME_COMPLETO"));
		
		Date dtNascimento = getDate(dados, "DATA_NASCIMENTO"); 
		
		if (dtNascimento != null)
			cidadao.setDataNascimento(dtNascimento.getTime() / 1000);
		
		cidadao.setDesconheceNomeMae(false);
		cidadao.setNomeMae(getString(dados, "NOME_MAE"));
		cidadao.setEmail(getString(dados, "EMAIL"));
		// Schooling id and the "mother's name unknown" flag are fixed values, not read from the
		// map.
		cidadao.setEscolaridadeId(2);
		EnderecoTransportThrift endereco = new EnderecoTransportThrift();
		
		endereco.setArea(getString(dados, "AREA"));
		endereco.setMicroArea(getString(dados, "MICROAREA"));
		endereco.setLogradouro(getString(dados, "ENDERECO_LOGRADOURO"));
		endereco.setBairroNome(getString(dados, "ENDERECO_BAIRRO"));
		endereco.setComplemento(getString(dados, "ENDERECO_COMPLEMENTO"));
		endereco.setLocalidadeIbge(getString(dados, "LOCALIDADE_IBGE"));

		String endNumero = getString(dados, "ENDERECO_NUMERO");
		// semNumero is true only when ENDERECO_NUMERO is absent, null or empty.
		endereco.setSemNumero((endNumero == null || "".equals(endNumero)));
		
		endereco.setNumero(getString(dados, "ENDERECO_NUMERO"));
		endereco.setPontoReferencia(getString(dados, "ENDERECO_PONTO_REFERENCIA"));
		endereco.setUfSigla(getString(dados, "ENDERECO_UF"));
		cidadao.setEndereco(endereco);
		
		// An absent ESTADO_CIVIL gives 0, and a value present but null or non-numeric throws
		// NumberFormatException.
		cidadao.setEstadoCivilId(getInt(dados, "ESTADO_CIVIL"));
		cidadao.setEstrangeiro(getBoolean(dados, "ESTRANGEIRO"));
		cidadao.setEtniaId(getLong(dados, "ETINIA"));
		cidadao.setFaleceu(getBoolean(dados, "FALECEU"));
		cidadao.setMunicipioNascimentoDne(getString(dados, "MUNICIPIO_NASCIMENTO_DNE"));
		cidadao.setMunicipioNascimentoIbge(getString(dados, "MUNICIPIO_NASCIMENTO_IBGE"));
		cidadao.setMunicipioNascimentoCep(getString(dados, "MUNICIPIO_NASCIMENTO_CEP"));
		cidadao.setNumeroProntuario(getString(dados, "PROTUARIO_NUMERO"));
		cidadao.setNumeroProntuarioCnes(getString(dados, "PROTUARIO_CNES"));
		cidadao.setRacaCorId(getLong(dados, "RACA_COR"));
		// An absent SEXO or TIPO_SANGUINEO is looked up as 0; values without an enum constant
		// yield null.
		cidadao.setSexo(SexoThrift.findByValue(getInt(dados, "SEXO")));
		cidadao.setTelefoneCelular(getString(dados, "TELEFONE_CELULAR"));
		cidadao.setTelefoneContato(getString(dados, "TELEFONE_CONTATO"));
		cidadao.setTelefoneResidencial(getString(dados, "TELEFONE_RESIDENCIAL"));
		cidadao.setTipoSanguineo(TipoSanguineoThrift.findByValue(getInt(dados, "TIPO_SANGUINEO")));
		
		return(cidadao);

	}
	
	
	/**
	 * A Boolean value is returned as is; anything else is true only when its text is "true" in any
	 * case, so "yes", 1 or null all give false.
	 */
	private static boolean getBoolean(Map<Object, Object> map, String name) {
		
		return(map.containsKey(name)
				? (map.get(name) instanceof Boolean
					? ((Boolean) map.get(name))
					: Boolean.valueOf( String.valueOf(map.get(name)) )
				  )
			 		: false
			  );
		
	}
	
	/**
	 * Parses the value's string form, so a present key mapped to null or to "" throws
	 * NumberFormatException, while an absent key gives 0.
	 */
	private static int getInt(Map<Object, Object> map, String name) {
		
		return(
				map.containsKey(name)
				 ? Integer.valueOf(String.valueOf(map.get(name)))
				 : 0
			  );
		
	}

	private static long getLong(Map<Object, Object> map, String name) {
		
		return(
				map.containsKey(name)
				 ? Long.valueOf(String.valueOf(map.get(name)))
				 : 0
			  );
		
	}

	/**
	 * Same string-form parse for list elements; a null element throws NumberFormatException.
	 */
	private static Long getLong(Object value) {
		return Long.valueOf(String.valueOf(value));
	}
	
	
	/**
	 * Both an absent key and a null value give null; other values use String.valueOf, so a Date
	 * becomes its toString text.
	 */
	private static String getString(Map<Object, Object> map, String name) {
		Object o;
		
		return(
				map.containsKey(name)
				 ? ( (o = map.get(name)) == null
						 ? null
						 : String.valueOf( o )
						)
				: null
			  );

	}
	
	
	/**
	 * Date values pass through; any other value is parsed by the deprecated Date.parse, which
	 * throws IllegalArgumentException on text it cannot read.
	 */
	private static Date getDate(Map<Object, Object> map, String name) {
		
		return(
				map.containsKey(name)
					? (map.get(name) instanceof Date
							? (Date) map.get(name)
							: new Date( Date.parse(String.valueOf(map.get(name))) )
							)
				: null
			  );
		
	}
	
	/**
	 * Builds a fixed sample citizen; unlike the converter, it stores the birth date in
	 * milliseconds.
	 */
	private static CidadaoTransportThrift createCidadaoExemplo2()
	{
		
		CidadaoTransportThrift cidadao = new CidadaoTransportThrift();
		
		cidadao.setDataNascimento(new Date().getTime());
		cidadao.setDesconheceNomeMae(true);
		cidadao.setEstrangeiro(false);
		cidadao.setMunicipioNascimentoDne("00008452");
		cidadao.setMunicipioNascimentoIbge("420540");
		cidadao.setMunicipioNascimentoCep("88036003");
		cidadao.setNaoPossuiCns(false);
		cidadao.setCns("09876543210987");
		cidadao.setNomeCompleto("JOAO EXEMPLO");
		cidadao.setRacaCorId(4);
		cidadao.setSexo(SexoThrift.MASCULINO);
		
		return(cidadao);
		
	}
	

	/**
	 * Encodes the struct with the Thrift compact protocol into an in-memory buffer and returns all
	 * the bytes written.
	 */
	private static byte[] serialize(TBase<?, ? extends TFieldIdEnum> thrift) throws TException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		TIOStreamTransport transport = new TIOStreamTransport(baos);
		TCompactProtocol protocol = new TCompactProtocol(transport);
		thrift.write(protocol);
		return baos.toByteArray();
	}

	/**
	 * Converts numbers and numeric strings to Long and returns defaultValue for null, "",
	 * unparseable text or any other type.
	 */
	private static Long castToLong(Object value, Long defaultValue) {
		Long result = defaultValue;
		if (value != null) {
			if (value instanceof Long) {
				result = (Long) value;
			} else if (value instanceof Number) {
				// Fractions are truncated by longValue, so 2.9 gives 2.
				result = new Long(((Number) value).longValue());
			} else if (value instanceof String) {
				try {
					result = ((value.equals("")) ? defaultValue : new Long((String) value));
				} catch (NumberFormatException e) {
					result = defaultValue;
				}
			} else if (value instanceof java.math.BigInteger) {
				result = ((java.math.BigInteger) value).longValue();
			} else if (value instanceof java.math.BigDecimal) {
				result = ((java.math.BigDecimal) value).longValue();
			}
		} else {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Same conversion with a null default.
	 */
	private static Long castToLong(Object o) {
		return castToLong(o, null);
	}

	// whitespace-only text and the literal "null" count as blank
	private static boolean isBlank(String nome) {
		if ( (nome == null) || (nome.length() <= 0) ) {
			return true;
		}

		if (nome.trim().equals("")) {
			return true;
		}

		if (nome.trim().equalsIgnoreCase("null")) {
			return true;
		}

		return false;
	}

	private static boolean isNotBlank(String nome) {
		return !isBlank(nome);
	}

	/**
	 * Integer counterpart of castToLong, with the same defaults for null, "", unparseable text and
	 * other types.
	 */
	private static Integer castToInteger(Object value, Integer defaultValue) {
		Integer result = defaultValue;
		if (value != null) {
			if (value instanceof Integer) {
				result = (Integer) value;
			} else if (value instanceof Number) {
				// intValue narrows without range checks, so 3000000000L becomes -1294967296.
				result = new Integer(((Number) value).intValue());
			} else if (value instanceof java.math.BigInteger) {
				result = ((java.math.BigInteger) value).intValue();
			} else if (value instanceof java.math.BigDecimal) {
				result = ((java.math.BigDecimal) value).intValue();
			} else if (value instanceof String) {
				try {
					result = ((value.equals("")) ? defaultValue : new Integer((String) value));
				} catch (NumberFormatException e) {
					result = defaultValue;
				}
			}
		} else {
			result = defaultValue;
		}
		return result;
	}

	private static Integer castToInteger(Object o) {
		return castToInteger(o, null);
	}
	

}
