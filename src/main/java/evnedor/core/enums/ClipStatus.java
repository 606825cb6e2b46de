package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

/**
 * State of a clip; sent and stored as its value, the ordinal.
 */
public enum ClipStatus implements IntEnumValue {

	POSTADO,
	EXCLUIDO,
	AGUARDANDO_UPLOAD,
	AGUARDANDO_PROCESSAMENTO,
	ERRO_UPLOAD;

	@Override
	public int getValue() {
		return ordinal();
	}

	/**
	 * The constant with this value, or null for any other value.
	 */
	public static ClipStatus get(int value) {
		for (ClipStatus item : values()) {
			if (item.getValue() == value) return item;
		}
		return null;
	}
}
