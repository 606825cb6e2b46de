/*
 * Lets a Spinner show no choice: a negative position only sets nothingSelected, and while it is
 * set getSelectedItemPosition answers -1 and getSelectedItem null without asking the Spinner.
 */
package evnedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A spinner that may have nothing chosen: setSelection(-1) clears it and
 * getSelectedItemPosition() is then -1.
 */
public class NoDefaultSpinner extends Spinner {

	private boolean nothingSelected;

	public NoDefaultSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSelection(int position) {
		// Any negative value counts, and the Spinner's own position is left as it was.
		nothingSelected = position < 0;
		if (!nothingSelected) {
			super.setSelection(position);
		}
	}

	@Override
	public int getSelectedItemPosition() {
		return nothingSelected ? -1 : super.getSelectedItemPosition();
	}

	@Override
	public Object getSelectedItem() {
		return nothingSelected ? null : super.getSelectedItem();
	}
}
