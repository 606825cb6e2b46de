package evnedor.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import evnedor.android.utils.Country;
import evnedor.commons.utils.StringUtils;

/**
 * A phone field formatted as the chosen country writes its numbers.
 */
public class PhoneEditText extends ClearableEditText implements TextWatcher {

	private Country country;
	private boolean formatting;

	public PhoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(this);
	}

	public void setCountry(Country country) {
		this.country = country;
		afterTextChanged(getText());
	}

	/**
	 * Valid when no country is chosen yet or when the country accepts the formatted number.
	 */
	public boolean isValid() {
		return country == null || country.isValid(getText().toString());
	}

	/**
	 * The country's calling code and the digits typed, or "" when nothing was typed.
	 */
	public String getCompletePhoneNumber() {
		String digits = StringUtils.filtraNumeros(getText().toString());
		return digits.isEmpty() || country == null ? digits : country.getCodigo() + digits;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (country != null && !formatting) {
			formatting = true;
			country.format(s);
			formatting = false;
		}
	}
}
