package evnedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import evnedor.commons.utils.StringUtils;

/**
 * An e-mail field: valid when empty or when it holds a well-formed address.
 */
public class EmailEditText extends ClearableEditText {

	public EmailEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isValid() {
		String text = getText().toString().trim();
		return text.isEmpty() || StringUtils.isEmailValid(text);
	}
}
