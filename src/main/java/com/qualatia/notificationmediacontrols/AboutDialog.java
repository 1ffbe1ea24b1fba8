/*
 * Shows a dialog whose three text views are filled with the full text of three raw resources, each
 * read as UTF-8.
 */
package com.qualatia.notificationmediacontrols;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.qualatia.notificationmediacontrols.alpha.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The About box: shows the info, legal and version texts kept in res/raw.
 */
public class AboutDialog extends Dialog {

	public AboutDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they find no views.
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.info_text)).setText(readRaw(R.raw.info));
		((TextView) findViewById(R.id.legal_text)).setText(readRaw(R.raw.legal));
		((TextView) findViewById(R.id.version_text)).setText(readRaw(R.raw.version));
	}

	private String readRaw(int id) {
		try (InputStream in = getContext().getResources().openRawResource(id);
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			// With the start-of-input anchor as delimiter, the whole stream is one token. An empty
			// resource has no token, so the empty string is returned instead of next throwing.
			return scanner.hasNext() ? scanner.next() : "";
		} catch (IOException e) {
			return "";
		}
	}
}
