package stubs.esus;

import org.apache.thrift.TEnum;

/** STAND-IN base of the e-SUS AB thrift enums: the code given by the caller, written as i32. */
public abstract class ThriftEnum implements TEnum {

	private final int value;

	protected ThriftEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + value + ")";
	}
}
