package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

/**
 * Direction of a turnstile registro; sent and stored as its ordinal.
 */
public enum ClipEntradaSaida implements IntEnumValue {

	ENTRADA,
	SAIDA;

	@Override
	public int getValue() {
		return ordinal();
	}

	/**
	 * The constant with this value, or null for any other value.
	 */
	public static ClipEntradaSaida get(int value) {
		for (ClipEntradaSaida item : values()) {
			if (item.getValue() == value) return item;
		}
		return null;
	}
}
