package evnedor.core.enums;

/**
 * What a third party may do for a student. Bit flags: a set of them is the OR of their values.
 */
public enum TerceiroPermissoes {

	RETIRAR(1),
	ACOMPANHAR(2);

	private final int value;

	TerceiroPermissoes(int value) {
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
