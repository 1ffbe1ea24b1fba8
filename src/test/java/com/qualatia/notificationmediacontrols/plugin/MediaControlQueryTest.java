/*
 * Tests the automation condition plugin. query() sends a QUERY_CONDITION ordered broadcast for one
 * query action and reads back the result code and the Tasker variables the plugin's receiver left.
 * It reuses NowPlayingTest's helpers to get a playing player first. The editor test checks that a
 * list choice becomes the saved query and its blurb. The change queries are checked for the order
 * in which they report.
 */
package com.qualatia.notificationmediacontrols.plugin;

import static com.qualatia.notificationmediacontrols.mediamanager.NowPlayingTest.MUSIC;
import static com.qualatia.notificationmediacontrols.mediamanager.NowPlayingTest.app;
import static com.qualatia.notificationmediacontrols.mediamanager.NowPlayingTest.last;
import static com.qualatia.notificationmediacontrols.mediamanager.NowPlayingTest.startPlayer;
import static com.qualatia.notificationmediacontrols.mediamanager.NowPlayingTest.state;
import static com.qualatia.notificationmediacontrols.mediamanager.NowPlayingTest.track;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.widget.ListView;

import com.qualatia.notificationmediacontrols.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaControlQueryTest {

	private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	/**
	 * Overwritten by every query() call, so the assertions read the variables of the most recent
	 * query.
	 */
	private Bundle variables;

	/** The host's QUERY_CONDITION for the saved query; returns the result code (0 when unanswered). */
	private int query(String action) {
		Bundle condition = new Bundle();
		condition.putString(PluginConstants.QUERY_ACTION_TAG, action);
		// Starts at 0 and keeps that value only if no receiver set a result code.
		final int[] code = {0};
		// The final receiver runs after the plugin's receiver, so it sees the result code and
		// extras that receiver set.
		app().sendOrderedBroadcast(new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION").putExtra(BUNDLE, condition),
				null, new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						code[0] = getResultCode();
						// getResultExtras(true) gives an empty bundle instead of null when no
						// extras were set, so only the Tasker bundle may come out null.
						variables = getResultExtras(true).getBundle("net.dinglisch.android.tasker.extras.VARIABLES");
					}
				}, null, 0, null, null);
		Host.settle();
		return code[0];
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void editConditionReturnsTheChosenQueryAndBlurb() {
		Activity editor = Robolectric.buildActivity(MediaControlQueryPlugin.class,
				new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION")).setup().get();
		ListView list = editor.findViewById(android.R.id.list);
		// Row 3 is clicked with its own view, position 3 and id 3. It must map to "New Track" and
		// QUERY_ACTION_TRACK_UPDATED.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);

		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Intent result = shadowOf(editor).getResultIntent();
		assertEquals("New Track", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
		assertEquals(PluginConstants.QUERY_ACTION_TRACK_UPDATED, result.getBundleExtra(BUNDLE).getString(PluginConstants.QUERY_ACTION_TAG));
	}

	@Test
	public void queryAnswersWhetherPlayingAndAttachesTheVariables() {
		// With no player started, the condition is not answered and the code stays 0.
		assertEquals(0, query(PluginConstants.QUERY_ACTION_IS_PLAYING));
		MediaController player = startPlayer();
		track(player, "Song", "Band", "Disc", 200000);
		state(player, PlaybackState.STATE_PLAYING, 0);

		assertEquals(MediaControlPluginQueryReceiver.RESULT_CONDITION_SATISFIED, query(PluginConstants.QUERY_ACTION_IS_PLAYING));
		assertEquals(MediaControlPluginQueryReceiver.RESULT_CONDITION_UNSATISFIED, query(PluginConstants.QUERY_ACTION_IS_NOT_PLAYING));
		// These come from the IS_NOT_PLAYING query just above, the last one sent.
		assertEquals("Song", variables.getString("%track"));
		assertEquals("Disc", variables.getString("%album"));
		assertEquals("Band", variables.getString("%artist"));
		assertEquals("Play Music", variables.getString("%appname"));
		assertEquals(MUSIC, variables.getString("%packagename"));
		// With no cover art, the URI variable is an empty string rather than missing.
		assertEquals("", variables.getString("%coverart_uri"));
		assertEquals("true", variables.getString("%isplaying"));
	}

	@Test
	public void eachKindOfChangeIsReportedOnceOnTheQueryAfterItIsSeen() {
		MediaController player = startPlayer();
		track(player, "Song", "Band", "Disc", 200000);
		state(player, PlaybackState.STATE_PLAYING, 0);
		// Written straight into "CURRENT_MEDIA" so the cover art query has a value to report.
		app().getSharedPreferences("CURRENT_MEDIA", 0).edit().putString("currentCoverart", "cover.jpg").commit();
		int unsatisfied = MediaControlPluginQueryReceiver.RESULT_CONDITION_UNSATISFIED;
		int satisfied = MediaControlPluginQueryReceiver.RESULT_CONDITION_SATISFIED;
		for (String kind : new String[] {PluginConstants.QUERY_ACTION_METADATA_UPDATED, PluginConstants.QUERY_ACTION_TRACK_UPDATED,
				PluginConstants.QUERY_ACTION_APP_UPDATED, PluginConstants.QUERY_ACTION_COVERART_UPDATED,
				PluginConstants.QUERY_ACTION_PLAY_STATE_UPDATED}) {
			shadowOf(app()).clearBroadcastIntents();
			// Each kind must answer unsatisfied, then satisfied, then unsatisfied again over three
			// queries in a row.
			assertArrayEquals(kind, new int[] {unsatisfied, satisfied, unsatisfied}, new int[] {query(kind), query(kind), query(kind)});
			// Broadcasts were cleared at the start of this round, so this REQUEST_QUERY was sent
			// during this kind's queries.
			assertNotNull(last("com.twofortyfouram.locale.intent.action.REQUEST_QUERY"));
		}

		// After a new title, TRACK_UPDATED again answers unsatisfied and then satisfied.
		track(player, "Other", "Band", "Disc", 200000);
		assertArrayEquals(new int[] {unsatisfied, satisfied}, new int[] {query(PluginConstants.QUERY_ACTION_TRACK_UPDATED),
				query(PluginConstants.QUERY_ACTION_TRACK_UPDATED)});
	}
}
