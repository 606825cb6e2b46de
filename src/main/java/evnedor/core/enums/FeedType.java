package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

/**
 * Where a posted clip goes; sent and stored as its ordinal.
 */
public enum FeedType implements IntEnumValue {

	GRUPO,
	ALUNO,
	CHAT;

	@Override
	public int getValue() {
		return ordinal();
	}

	/**
	 * The constant with this value, or null for any other value.
	 */
	public static FeedType get(int value) {
		for (FeedType item : values()) {
			if (item.getValue() == value) return item;
		}
		return null;
	}
}
