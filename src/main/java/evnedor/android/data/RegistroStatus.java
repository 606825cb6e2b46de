package evnedor.android.data;

/**
 * Whether a turnstile registro still has to reach the server; stored as its ordinal.
 */
public enum RegistroStatus {
	A_ENVIAR,
	ENVIADO
}
