package evnedor.commons.utils;

import java.util.regex.Pattern;

/**
 * Phone-number rule for one country: calling code, area code length, allowed digit counts and an
 * optional pattern.
 */
public class InternationalDirectDialingValidator {
    private final String isoCode;
    private final String ddi;
    private final int dddLength;
    private final int minLength;
    private final int maxLength;
    private final Pattern validate;

    /**
     *
     * @param isoCode Codigo Iso do pais
     * @param ddi Código internacional de chamada
     * @param dddLength Comprimento do código de área
     * @param minLength Menor quantidade de dígitos de um número telefônico válido excluindo o código internacional
     * @param maxLength Maior quantidade de dígitos de um número telefônico válido excluindo o código internacional
     * @param validate Expressão regular para valida as combinações possíveis para números telefônicos deste país
     */
    public InternationalDirectDialingValidator(final String isoCode, final String ddi, final int dddLength,
                                               final int minLength, final int maxLength, final Pattern validate) {
        this.isoCode = isoCode;
        this.ddi = ddi;
        this.dddLength = dddLength;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.validate = validate;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getDdi() {
        return ddi;
    }

    public int getDddLength() {
        return dddLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isValid(final String phone) {
        // The length of ddi is subtracted whatever the phone begins with. For ddi "55",
        // "5511987654321" leaves 11 digits, and the pattern is matched against "11987654321". A
        // null pattern means only the length is checked.
        final int tamanhoNumero = phone.length() - this.ddi.length();
        return tamanhoNumero >= this.minLength && tamanhoNumero <= this.maxLength && (this.validate == null ||
                this.validate.matcher(phone.substring(this.ddi.length())).matches());
    }

    @Override
    public String toString() {
        return "InternationalDirectDialingValidator{" +
                "isoCode='" + isoCode + '\'' +
                ", ddi='" + ddi + '\'' +
                ", dddLength=" + dddLength +
                ", minLength=" + minLength +
                ", maxLength=" + maxLength +
                ", validate=" + validate +
                '}';
    }
}
