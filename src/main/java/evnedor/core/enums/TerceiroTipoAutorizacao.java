package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

/**
 * Kind of a third party's authorization, in the order of the screen's list.
 */
public enum TerceiroTipoAutorizacao implements IntEnumValue {

	AUTORIZACAO_PERMANENTE,
	AUTORIZACAO_TEMPORARIA;

	@Override
	public int getValue() {
		return ordinal();
	}

	/**
	 * The constant with this value, or null for any other value.
	 */
	public static TerceiroTipoAutorizacao get(int value) {
		for (TerceiroTipoAutorizacao item : values()) {
			if (item.getValue() == value) return item;
		}
		return null;
	}
}
