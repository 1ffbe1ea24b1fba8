/*
 * Stand-in for the colour picker library's ColorSelectorDialog, which no package registry serves.
 * Built from its callers only: the user types a colour (#RRGGBB or #AARRGGBB, or a colour name)
 * and Ok reports it to the listener; an unreadable colour keeps the dialog open with an error.
 */
package de.devmil.common.ui.color;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ColorSelectorDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final EditText colorText;

	public ColorSelectorDialog(Context context, final OnColorChangedListener listener, int initialColor) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		colorText = new EditText(context);
		colorText.setSingleLine(true);
		colorText.setText(String.format("#%08X", initialColor));
		colorText.setBackgroundColor(Color.WHITE);
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(v -> {
			try {
				listener.colorChanged(Color.parseColor(colorText.getText().toString().trim()));
				dismiss();
			} catch (IllegalArgumentException e) {
				colorText.setError("Not a colour");
			}
		});
		layout.addView(colorText);
		layout.addView(ok);
		setContentView(layout);
	}
}
