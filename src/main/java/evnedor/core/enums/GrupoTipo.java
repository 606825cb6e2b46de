package evnedor.core.enums;

/**
 * Kind of a clip's group; sent and stored as its ordinal.
 */
public enum GrupoTipo {

	MENSAGENS,
	EVENTOS;

	/**
	 * The constant with this ordinal; null for null or any other value.
	 */
	public static GrupoTipo get(Integer value) {
		if (value != null) {
			for (GrupoTipo item : values()) {
				if (item.ordinal() == value) return item;
			}
		}
		return null;
	}
}
