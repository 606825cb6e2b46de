package evnedor.core.enums;

import evnedor.commons.types.ByteEnumValue;

/**
 * Kind of a clip's content; sent and stored as its byte value.
 */
public enum ClipType implements ByteEnumValue {

	TEXTO,
	GDOC_IMAGEM,
	GDOC_ALBUM,
	GDOC_PDF,
	VIMEO_VIDEO,
	YOUTUBE_VIDEO;

	@Override
	public byte getValue() {
		return (byte) ordinal();
	}

	/**
	 * The constant with this value, or null for any other value.
	 */
	public static ClipType get(int value) {
		for (ClipType item : values()) {
			if (item.getValue() == value) return item;
		}
		return null;
	}
}
