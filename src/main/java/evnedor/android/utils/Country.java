/*
 * Holds one country's phone settings, and its two-letter code (sigla) decides how a phone number
 * is formatted and checked. format edits an Editable in place: it strips every non-digit, caps the
 * digits at maxLength, then calls one private formatPhone_ method that inserts spaces, dashes or
 * brackets at fixed positions. isValid expects the string that format produces, because its length
 * bounds and the indexes it reads count that punctuation. A code that no branch names keeps bare
 * digits in format and passes isValid once the length check passes.
 */
package evnedor.android.utils;

import android.text.Editable;

import evnedor.commons.utils.StringUtils;

public class Country {

    private final String nome;
    private final String codigo;
    /**
     * Compared case-insensitively against fixed codes in isValid and format, and it is the only
     * field that selects which rules apply.
     */
    private final String sigla;
    /**
     * getBandeira returns this same array without a copy, so changes a caller makes to it show
     * here.
     */
    private final byte[] bandeira;
    /**
     * Bounds checked by isValid against the formatted string, so they count inserted punctuation
     * and not just digits. Each code's checks read fixed indexes (up to 5 for BR), so
     * minFormattedLength must exceed the largest index read for that code.
     */
    private final int minFormattedLength;
    private final int maxFormattedLength;
    /**
     * Cap on the number of digits that format keeps, applied after non-digits are stripped and
     * before punctuation is added.
     */
    private final int maxLength;

    public Country(final String nome, final String codigo, final String siglaPais, final byte[] bandeira, final int minFormattedLength, final int maxFormattedLength, final int maxLength) {

        this.nome = nome;
        this.codigo = codigo;
        this.sigla = siglaPais;
        this.bandeira = bandeira;
        this.minFormattedLength = minFormattedLength;
        this.maxFormattedLength = maxFormattedLength;
        this.maxLength = maxLength;
    }

    public String getCodigo() {
        return this.codigo;
    }

    public String getSigla() {
        return this.sigla;
    }

    public String getNome() {
        return this.nome;
    }

    public byte[] getBandeira() {
        return this.bandeira;
    }

    public int getMaxFormattedLength() {
        return this.maxFormattedLength;
    }

    /**
     * Empty input is valid. Input outside the formatted length bounds fails. Anything else must
     * match a prefix rule for its code, read at fixed indexes of the formatted string, and the
     * first branch whose code matches decides the result.
     */
    public boolean isValid(final String value) {
        // Returns true even when minFormattedLength is above zero.
        if (value.length() == 0) {
            return true;
        }
        if (value.length() < this.minFormattedLength || value.length() > this.maxFormattedLength) {
            return false;
        }
        // prefix rules per country, checked against the formatted number
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "BR")) {
            // Index 1 is the first area-code digit after "(" and index 5 is the first digit after
            // ") ". The number passes when index 1 is not 0 and either the length is 14 with index
            // 5 in 7, 8 or 9, or the length is 15 with index 5 equal to 9. For example,
            // 11987654321 formats as (11) 98765-4321: length 15, index 5 is 9, so it passes.
            return !(value.charAt(1) == '0' || (value.length() != 14 || value.charAt(5) != '7' && value.charAt(5) != '8' && value.charAt(5) != '9') && (value.length() != 15 || value.charAt(5) != '9'));
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "US") || StringUtils.equalsIgnoreCase(this.getSigla(), "CA")) {
            // Index 1 skips the "(" added by formatPhone_US, so the first digit must not be 0 or
            // 1; (212) 555-1234 passes.
            return !(value.charAt(1) == '0' || value.charAt(1) == '1');
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "AO") || StringUtils.equalsIgnoreCase(this.getSigla(), "PT")) {
            // Both codes use formatPhone_PT, which adds nothing in front, so index 0 is the first
            // digit.
            return value.charAt(0) == '9';
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "ES")) {
            // Passes when the first digit is 6, or when it is 7 and the second digit is not 0; 700
            // 123 456 fails.
            return !(value.charAt(0) != '6' && (value.charAt(0) != '7' || value.charAt(1) == '0'));
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "MZ")) {
            // Needs first digit 8 and a second digit other than 0, 8 or 9. Index 1 is still a
            // digit because formatPhone_MZ puts its space at index 2.
            return !(value.charAt(0) != '8' || value.charAt(1) == '0' || value.charAt(1) == '8' || value.charAt(1) == '9');
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "IT")) {
            return value.charAt(0) == '3';
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "PL")) {
            return !(value.charAt(0) != '4' && value.charAt(0) != '5' && value.charAt(0) != '6' && value.charAt(0) != '7' && value.charAt(0) != '8');
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "CN")) {
            return value.charAt(0) == '1';
        }
        if (StringUtils.equalsAnyIgnoreCase(this.getSigla(), "CZ", "FR")) {
            return !(value.charAt(0) != '6' && value.charAt(0) != '7');
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "CH")) {
            return value.charAt(0) == '7';
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "IN")) {
            return !(value.charAt(0) != '6' && value.charAt(0) != '7' && value.charAt(0) != '8' && value.charAt(0) != '9');
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "DE")) {
            // Needs first digit 1 and second digit 5, 6 or 7. formatPhone_DE puts its dash at
            // index 3 or 4, so indexes 0 and 1 are digits.
            return !(value.charAt(0) != '1' || value.charAt(1) != '5' && value.charAt(1) != '6' && value.charAt(1) != '7');
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "ZA")) {
            return !(value.charAt(0) != '6' && value.charAt(0) != '7' && value.charAt(0) != '8');
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "QA")) {
            // Passes only when the first two characters are 33, 55, 66 or 77.
            return !((value.charAt(0) != '3' || value.charAt(1) != '3') && (value.charAt(0) != '5' || value.charAt(1) != '5') && (value.charAt(0) != '6' || value.charAt(1) != '6') && (value.charAt(0) != '7' || value.charAt(1) != '7'));
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "AU")) {
            return !(value.charAt(0) != '4' && value.charAt(0) != '5');
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "LU")) {
            // With formatPhone_PT's first space at index 3, index 2 is the third digit.
            return !(value.charAt(0) != '6' || value.charAt(2) != '1');
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "NL")) {
            return !(value.charAt(0) != '6' || value.charAt(1) != '1' && value.charAt(1) != '2' && value.charAt(1) != '3' && value.charAt(1) != '4' && value.charAt(1) != '5' && value.charAt(1) != '8');
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "NZ")) {
            return value.charAt(0) == '2';
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "RU")) {
            // Index 1 is the first digit after the "(" added by formatPhone_RU_KZ.
            return value.charAt(1) == '9';
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "KZ")) {
            // Needs 7 at index 1 (after "(") and 0 or 7 at index 2.
            return !(value.charAt(1) != '7' || value.charAt(2) != '0' && value.charAt(2) != '7');
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "RS")) {
            return value.charAt(0) == '6';
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "SR")) {
            // Accepts 68, 7 followed by 1, 2 or 5, or 8 followed by anything but 0.
            // formatPhone_SR's dash is at index 3, so indexes 0 and 1 are digits.
            return !((value.charAt(0) != '6' || value.charAt(1) != '8') && (value.charAt(0) != '7' || value.charAt(1) != '1' && value.charAt(1) != '2' && value.charAt(1) != '5') && (value.charAt(0) != '8' || value.charAt(1) == '0'));
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "NG")) {
            return !(value.charAt(0) != '7' && value.charAt(0) != '8' && value.charAt(0) != '9');
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "MY")) {
            return value.charAt(0) == '1';
        }
        if (StringUtils.equalsIgnoreCase(this.getSigla(), "NO")) {
            return value.charAt(0) == '4';
        }
        // Only SA has a rule here (first digit 1 or 5); for every other code the expression is
        // true.
        return !(StringUtils.equalsIgnoreCase(this.getSigla(), "SA") && value.charAt(0) != '1' && value.charAt(0) != '5');
    }

    /**
     * A null argument is ignored. Each formatter inserts at indexes that already count its own
     * earlier inserts, so the order of inserts within it matters.
     */
    public void format(final Editable phoneNumberEt) {

        if (phoneNumberEt != null) {
            for (int indx = 0; indx < phoneNumberEt.length(); indx++) {
                final char numChar = phoneNumberEt.charAt(indx);
                if (numChar < '0' || numChar > '9') {
                    phoneNumberEt.delete(indx, indx + 1);
                    // Steps back after a delete so the character shifted into this position is
                    // examined too; without it, the second of two adjacent non-digits would stay.
                    indx = indx - 1;
                }
            }
            // Cuts digits only, so maxLength counts digits. For example, with maxLength 11, "(11)
            // 98765-43219" is stripped to 12 digits and cut to 11.
            if (phoneNumberEt.length() > this.maxLength) {
                phoneNumberEt.delete(maxLength, phoneNumberEt.length());
            }
            // A code that is not listed here leaves the stripped, truncated digits without
            // punctuation.
            if (StringUtils.equalsIgnoreCase(this.getSigla(), "BR")) {
                this.formatPhone_BR(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "US") || StringUtils.equalsIgnoreCase(this.getSigla(), "CA")) {
                this.formatPhone_US(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "AO") || StringUtils.equalsIgnoreCase(this.getSigla(), "PT") || StringUtils.equalsIgnoreCase(this.getSigla(), "ES") || StringUtils.equalsIgnoreCase(this.getSigla(), "PL") || StringUtils.equalsIgnoreCase(this.getSigla(), "CZ") || StringUtils.equalsIgnoreCase(this.getSigla(), "LU") || StringUtils.equalsIgnoreCase(this.getSigla(), "AU")) {
                this.formatPhone_PT(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "MZ")) {
                this.formatPhone_MZ(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "IT")) {
                this.formatPhone_IT(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "CN")) {
                this.formatPhone_CN(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "CH") || StringUtils.equalsIgnoreCase(this.getSigla(), "RS")) {
                this.formatPhone_CH_RS(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "FR")) {
                this.formatPhone_FR(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "IN")) {
                this.formatPhone_IN(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "DE")) {
                this.formatPhone_DE(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "ZA") || StringUtils.equalsIgnoreCase(this.getSigla(), "QA")) {
                this.formatPhone_ZA_NL(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "NL")) {
                this.formatPhone_ZA_NL(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "NZ")) {
                this.formatPhone_NZ(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "RU") || StringUtils.equalsIgnoreCase(this.getSigla(), "KZ")) {
                this.formatPhone_RU_KZ(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "SR")) {
                this.formatPhone_SR(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "NG")) {
                this.formatPhone_NG(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "MY")) {
                this.formatPhone_MY(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "NO")) {
                this.formatPhone_NO(phoneNumberEt);
            } else if (StringUtils.equalsIgnoreCase(this.getSigla(), "SA")) {
                this.formatPhone_SA(phoneNumberEt);
            }
        }
    }

    /**
     * 912345678 becomes 912 345678, then the second space at index 7 (shifted by the first space)
     * gives 912 345 678.
     */
    private void formatPhone_PT(final Editable phoneNumberEt) {
        if (phoneNumberEt.length() > 3) {
            phoneNumberEt.insert(3, " ");
        }
        if (phoneNumberEt.length() > 7) {
            phoneNumberEt.insert(7, " ");
        }

    }

    /**
     * Used for ZA, QA and NL: spaces at 2 and then 6, so 821234567 becomes 82 123 4567.
     */
    private void formatPhone_ZA_NL(final Editable phoneNumberEt) {
        for (final int prefix : new int[]{2, 6}) {
            if (phoneNumberEt.length() > prefix) {
                phoneNumberEt.insert(prefix, " ");
            }
        }
    }

    /**
     * More than 10 digits puts the dash after four digits, otherwise after three: 15112345678
     * becomes 1511-2345678 and 1511234567 becomes 151-1234567.
     */
    private void formatPhone_DE(final Editable phoneNumberEt) {
        if (phoneNumberEt.length() > 10) {
            phoneNumberEt.insert(4, "-");
        } else if (phoneNumberEt.length() > 3) {
            phoneNumberEt.insert(3, "-");
        }
    }

    private void formatPhone_IN(final Editable phoneNumberEt) {
        if (phoneNumberEt.length() > 4) {
            phoneNumberEt.insert(4, "-");
        }
    }

    /**
     * Each index already counts the spaces added before it, so 612345678 ends as 6 12 34 56 78.
     */
    private void formatPhone_FR(final Editable phoneNumberEt) {
        for (final int prefix : new int[]{1, 4, 7, 10}) {
            if (phoneNumberEt.length() > prefix) {
                phoneNumberEt.insert(prefix, " ");
            }
        }
    }

    /**
     * 791234567 becomes 79 123 45 67.
     */
    private void formatPhone_CH_RS(final Editable phoneNumberEt) {
        if (phoneNumberEt.length() > 2) {
            phoneNumberEt.insert(2, " ");
        }
        if (phoneNumberEt.length() > 6) {
            phoneNumberEt.insert(6, " ");
        }
        if (phoneNumberEt.length() > 9) {
            phoneNumberEt.insert(9, " ");
        }
    }

    /**
     * 13812345678 becomes 138 12345678, then the space at 8 gives 138 1234 5678.
     */
    private void formatPhone_CN(final Editable phoneNumberEt) {
        if (phoneNumberEt.length() > 3) {
            phoneNumberEt.insert(3, " ");
        }
        if (phoneNumberEt.length() > 8) {
            phoneNumberEt.insert(8, " ");
        }
    }

    private void formatPhone_IT(final Editable phoneNumberEt) {
        if (phoneNumberEt.length() > 3) {
            phoneNumberEt.insert(3, " ");
        }
    }

    private void formatPhone_MZ(final Editable phoneNumberEt) {
        if (phoneNumberEt.length() > 2) {
            phoneNumberEt.insert(2, " ");
        }
    }

    /**
     * The "(" shifts every later index by one and the ") " by two more, so 2125551234 becomes
     * (212) 555-1234.
     */
    private void formatPhone_US(final Editable phoneNumberEt) {
        if (phoneNumberEt.length() > 0) {
            phoneNumberEt.insert(0, "(");
        }

        if (phoneNumberEt.length() > 4) {
            phoneNumberEt.insert(4, ") ");
        }

        if (phoneNumberEt.length() > 9) {
            phoneNumberEt.insert(9, "-");
        }
    }

    private void formatPhone_BR(final Editable phoneNumberEt) {
        // Measured on the bare digit count before any insert changes the length.
        final boolean cel = phoneNumberEt.length() >= 11;

        if (phoneNumberEt.length() > 0) {
            phoneNumberEt.insert(0, "(");
        }

        if (phoneNumberEt.length() > 3) {
            phoneNumberEt.insert(3, ") ");
        }

        // 1187654321 becomes (11) 8765-4321; 11987654321 becomes (11) 98765-4321.
        if (cel) {
            if (phoneNumberEt.length() > 10) {
                phoneNumberEt.insert(10, "-");
            }
        } else {
            if (phoneNumberEt.length() > 9) {
                phoneNumberEt.insert(9, "-");
            }
        }
    }

    private void formatPhone_NZ(final Editable phoneNumberEt) {
        // 2112345678 gives 21 1234 5678; 211234567 gives 21 123 4567.
        final boolean cel = phoneNumberEt.length() >= 10;

        if (phoneNumberEt.length() > 2) {
            phoneNumberEt.insert(2, " ");
        }

        if (cel) {
            if (phoneNumberEt.length() > 7) {
                phoneNumberEt.insert(7, " ");
            }
        } else {
            if (phoneNumberEt.length() > 6) {
                phoneNumberEt.insert(6, " ");
            }
        }
    }

    /**
     * 9123456789 becomes (912) 345-67-89, because indexes 4, 9 and 12 each count everything
     * inserted before them.
     */
    private void formatPhone_RU_KZ(final Editable phoneNumberEt) {
        if (phoneNumberEt.length() > 0) {
            phoneNumberEt.insert(0, "(");
        }

        if (phoneNumberEt.length() > 4) {
            phoneNumberEt.insert(4, ") ");
        }

        if (phoneNumberEt.length() > 9) {
            phoneNumberEt.insert(9, "-");
        }

        if (phoneNumberEt.length() > 12) {
            phoneNumberEt.insert(12, "-");
        }
    }

    private void formatPhone_SR(final Editable phoneNumberEt) {
        if (phoneNumberEt.length() > 3) {
            phoneNumberEt.insert(3, "-");
        }
    }

    /**
     * 8031234567 becomes 80 31234 567.
     */
    private void formatPhone_NG(final Editable phoneNumberEt) {
        if (phoneNumberEt.length() > 2) {
            phoneNumberEt.insert(2, " ");
        }

        if (phoneNumberEt.length() > 7) {
            phoneNumberEt.insert(7, " ");
        }
    }

    private void formatPhone_MY(final Editable phoneNumberEt) {
        // 1234567890 gives 12-3456 7890; 123456789 gives 12-345 6789.
        final boolean cel = phoneNumberEt.length() >= 10;

        if (phoneNumberEt.length() > 2) {
            phoneNumberEt.insert(2, "-");
        }

        if (cel) {
            if (phoneNumberEt.length() > 7) {
                phoneNumberEt.insert(7, " ");
            }
        } else {
            if (phoneNumberEt.length() > 6) {
                phoneNumberEt.insert(6, " ");
            }
        }
    }

    /**
     * 41234567 becomes 412 34 567.
     */
    private void formatPhone_NO(final Editable phoneNumberEt) {
        if (phoneNumberEt.length() > 3) {
            phoneNumberEt.insert(3, " ");
        }

        if (phoneNumberEt.length() > 6) {
            phoneNumberEt.insert(6, " ");
        }
    }

    /**
     * 512345678 becomes 51 234 5678.
     */
    private void formatPhone_SA(final Editable phoneNumberEt) {
        if (phoneNumberEt.length() > 2) {
            phoneNumberEt.insert(2, " ");
        }

        if (phoneNumberEt.length() > 6) {
            phoneNumberEt.insert(6, " ");
        }
    }
}
