package evnedor.core.enums;

/**
 * What a user's phone is for. Bit flags: a set of them is the OR of their values.
 */
public enum UsuarioTipo {

	SMS_SERVER(1),
	APP_ESTOU_CHEGANDO(2),
	APP_CATRACA(4);

	private final int value;

	UsuarioTipo(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Whether the set of flags holds this one.
	 */
	public boolean match(int flags) {
		return (flags & value) == value;
	}
}
