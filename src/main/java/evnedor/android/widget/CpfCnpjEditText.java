package evnedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import evnedor.commons.utils.StringUtils;

/**
 * A CPF or CNPJ field: valid when empty or when its digits form a valid CPF or CNPJ.
 */
public class CpfCnpjEditText extends ClearableEditText {

	public CpfCnpjEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isValid() {
		String text = getText().toString();
		return StringUtils.isBlank(text) || StringUtils.isCpfOrCnpj(text);
	}
}
