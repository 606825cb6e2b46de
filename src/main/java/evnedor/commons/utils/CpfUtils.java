package evnedor.commons.utils;

import java.util.Locale;

public class CpfUtils {

	/**
	 * The CPF as its digits alone. In Brazil an invalid CPF gives null; elsewhere the document is
	 * kept as typed, trimmed. Blank gives null.
	 */
	public static String getCpf(String cpf, Locale locale) {
		if (StringUtils.isBlank(cpf)) {
			return null;
		}
		if (locale != null && !"BR".equals(locale.getCountry())) {
			return cpf.trim();
		}
		return StringUtils.isCpfValid(cpf) ? StringUtils.filtraNumeros(cpf) : null;
	}
}
