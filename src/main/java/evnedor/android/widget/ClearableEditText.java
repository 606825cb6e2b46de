package evnedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The form's text field; a mandatory one shows an asterisk after its hint.
 */
public class ClearableEditText extends EditText {

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMandatoryHint() {
		CharSequence hint = getHint();
		if (hint != null && !hint.toString().endsWith(" *")) {
			setHint(hint + " *");
		}
	}
}
