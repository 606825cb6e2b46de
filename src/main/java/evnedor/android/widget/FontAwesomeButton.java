package evnedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import evnedor.android.utils.FontUtils;

/**
 * A button whose text is an icon of the FontAwesome font.
 */
public class FontAwesomeButton extends Button {

	public FontAwesomeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(FontUtils.getFontAwesome(context));
	}

	/**
	 * Shows the icon named like "fa-car", kept as the string resource "fa_car"; an unknown name
	 * keeps the current icon.
	 */
	public void setFaIcon(Context context, String icon) {
		if (icon != null) {
			int id = context.getResources().getIdentifier(icon.replace('-', '_'), "string", context.getPackageName());
			if (id != 0) {
				setText(id);
			}
		}
	}
}
