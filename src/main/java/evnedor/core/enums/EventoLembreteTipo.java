package evnedor.core.enums;

/**
 * When an event's reminders go off, counted back from the event. Bit flags: a clip's lembretes
 * value is the OR of the reminders it wants.
 */
public enum EventoLembreteTipo {

	NO_DIA(0),
	UM_DIA_ANTES(1),
	UMA_SEMANA_ANTES(7);

	private final int diasAntes;

	EventoLembreteTipo(int diasAntes) {
		this.diasAntes = diasAntes;
	}

	public int getValue() {
		return 1 << ordinal();
	}

	public int getDiasAntes() {
		return diasAntes;
	}

	public boolean match(int lembretes) {
		return (lembretes & getValue()) != 0;
	}

	/**
	 * The reminders of a clip that names none: on the day and the day before.
	 */
	public static int getDefault() {
		return NO_DIA.getValue() | UM_DIA_ANTES.getValue();
	}
}
