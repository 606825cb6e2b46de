package evnedor.core.enums;

/**
 * Kind of one file of a clip's album; stored as its ordinal.
 */
public enum ClipAlbumType {

	IMAGEM(ClipType.GDOC_IMAGEM),
	VIDEO(ClipType.VIMEO_VIDEO);

	private final ClipType clipType;

	ClipAlbumType(ClipType clipType) {
		this.clipType = clipType;
	}

	/**
	 * The type of a clip made of this one file.
	 */
	public ClipType getClipType() {
		return clipType;
	}
}
