package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

/**
 * State of one file of a clip's album; stored as its ordinal.
 */
public enum ClipAlbumStatus implements IntEnumValue {

	AGUARDANDO_UPLOAD,
	AGUARDANDO_PROCESSAMENTO,
	FINALIZADO,
	ERRO_UPLOAD;

	@Override
	public int getValue() {
		return ordinal();
	}

	/**
	 * The constant with this value, or null for any other value.
	 */
	public static ClipAlbumStatus get(int value) {
		for (ClipAlbumStatus item : values()) {
			if (item.getValue() == value) return item;
		}
		return null;
	}
}
