/*
 * Starts MainActivity the way the home screen does, prints every visible text on the resulting
 * window plus any open alert's message, and saves a PNG of the window. Players are installed
 * first, the activity is set up and Host.settle runs, and only then is the view tree read, so the
 * output reflects the settled screen.
 */
package com.qualatia.notificationmediacontrols;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as the launcher does, on a stand-in device with the players named by -Dplayers
 * (comma-separated packages) installed, prints what the main screen shows and writes a screenshot
 * to target/main-screen.png. Not part of the test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws IOException {
		// A missing or empty property falls back to one default package. Otherwise each
		// comma-separated entry is trimmed and passed as both arguments, so "a, b" installs "a"
		// and "b".
		String players = System.getProperty("players", "");
		for (String player : (players.isEmpty() ? "com.google.android.music" : players).split(",")) {
			Host.installPlayer(player.trim(), player.trim());
		}
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Host.settle();

		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getTitle());
		print(screen);
		// This is null when no alert dialog was built during the run, for example when the
		// first-run dialog is skipped. isShowing excludes a dialog that was already dismissed.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
		}
		// The decor view must already be laid out, because a zero width or height makes
		// createBitmap throw. The relative path resolves against the working directory, and
		// FileOutputStream fails if target/ is missing.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first and drops whole subtrees that are GONE or INVISIBLE. An
	 * AdapterView is expanded from its adapter, with a fresh row per item because convertView is
	 * null, so off-screen items print too.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				print(list.getAdapter().getView(i, null, list));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
