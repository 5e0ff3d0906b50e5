/*
 * Writes numbered fields in id order through a libthrift protocol and skips null values. Unlike
 * generated thrift classes, it cannot read, deep-copy or compare field by field.
 */
package stubs.esus;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * STAND-IN base of the e-SUS AB thrift transport classes (br.gov.saude.*Thrift), which are not
 * served by any registry: each subclass holds only the members sus.ThriftExport calls, as numbered
 * fields (own numbering, in the order of the setters), and is written through libthrift's
 * protocol like generated code (strings, i64, bool, i32 enums, nested structs, lists).
 */
public abstract class ThriftStruct<T extends ThriftStruct<T>> implements TBase<T, ThriftStruct.Field> {

	private static final long serialVersionUID = 1L;

	/** Field id and name. */
	public static class Field implements TFieldIdEnum {
		final short id;
		final String name;
		final byte type, elemType;

		Field(int id, String name, byte type, byte elemType) {
			this.id = (short) id;
			this.name = name;
			this.type = type;
			this.elemType = elemType;
		}

		public short getThriftFieldId() {
			return id;
		}

		public String getFieldName() {
			return name;
		}
	}

	private final Map<Short, Field> fields = new TreeMap<Short, Field>();
	private final Map<Short, Object> values = new TreeMap<Short, Object>();

	protected void put(int id, String name, byte type, byte elemType, Object value) {
		fields.put((short) id, new Field(id, name, type, elemType));
		values.put((short) id, value);
	}

	protected void put(int id, String name, byte type, Object value) {
		put(id, name, type, TType.STOP, value);
	}

	protected Object get(int id) {
		return values.get((short) id);
	}

	public void write(TProtocol out) throws TException {
		out.writeStructBegin(new TStruct(getClass().getSimpleName()));
		for (Field f : fields.values()) {
			Object v = values.get(f.id);
			if (v != null) {
				out.writeFieldBegin(new TField(f.name, f.type, f.id));
				writeValue(out, f.type, f.elemType, v);
				out.writeFieldEnd();
			}
		}
		out.writeFieldStop();
		out.writeStructEnd();
	}

	private static void writeValue(TProtocol out, byte type, byte elemType, Object v) throws TException {
		switch (type) {
		case TType.STRING: out.writeString((String) v); break;
		case TType.I64: out.writeI64((Long) v); break;
		case TType.BOOL: out.writeBool((Boolean) v); break;
		case TType.I32: out.writeI32(((ThriftEnum) v).getValue()); break;
		case TType.STRUCT: ((TBase<?, ?>) v).write(out); break;
		case TType.LIST:
			List<?> l = (List<?>) v;
			out.writeListBegin(new TList(elemType, l.size()));
			for (Object o : l) {
				writeValue(out, elemType, TType.STOP, o);
			}
			out.writeListEnd();
			break;
		default: throw new TException("tipo " + type);
		}
	}

	public void read(TProtocol in) throws TException {
		throw new UnsupportedOperationException("stand-in: the export only writes");
	}

	public Field fieldForId(int id) {
		return fields.get((short) id);
	}

	public boolean isSet(Field f) {
		return values.get(f.id) != null;
	}

	public Object getFieldValue(Field f) {
		return values.get(f.id);
	}

	public void setFieldValue(Field f, Object value) {
		put(f.id, f.name, f.type, f.elemType, value);
	}

	public TBase<T, Field> deepCopy() {
		throw new UnsupportedOperationException("stand-in: not used by the export");
	}

	public void clear() {
		values.clear();
	}

	/**
	 * Orders by the toString text, not field by field as generated thrift code does.
	 */
	public int compareTo(T o) {
		return toString().compareTo(o.toString());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("(");
		for (Field f : fields.values()) {
			sb.append(f.name).append(":").append(values.get(f.id)).append(" ");
		}
		return sb.append(")").toString();
	}
}
