/*
 * Settings screen that edits the same "mainConfig" preference file that MainActivity reads.
 * onStart first copies stored values into the widgets (loadConfig) and then attaches change
 * listeners (wireConfig), so filling the widgets does not save anything back. Every listener
 * funnels into saveConfig, which writes every key from the current widget state and restarts the
 * notification service. A separate picker dialog chooses the notification button image set and
 * stores its name. Leaving the screen finishes it, so each visit starts from the stored
 * preferences.
 */
package com.qualatia.notificationmediacontrols;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.config.ButtonImgEnum;
import com.qualatia.notificationmediacontrols.config.ButtonImgListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainSettingsActivity extends Activity {
	
    private static final String TAG = MainSettingsActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_config_activity);
	}
	
	/**
	 * The order matters: setEditText runs before the TextWatcher is attached, otherwise loading
	 * would trigger saveConfig. Because onStop finishes the activity, onStart normally runs once
	 * per instance.
	 */
	@Override 
	public void onStart(){
		super.onStart();
		loadConfig();
		wireConfig();
	}
	
	/**
	 * Each id here must also appear in loadConfig and saveConfig; a box wired here but missing
	 * from saveConfig would save nothing when clicked.
	 */
	private void wireConfig() {

        wireCheckBox(R.id.notificationEnabledCheck);
        wireCheckBox(R.id.notificationBackCheck);
        wireCheckBox(R.id.notificationSmartCheck);
        wireCheckBox(R.id.notificationShowMUCheck);
        wireCheckBox(R.id.notificationAutoPauseCheck);
        wireCheckBox(R.id.DirectModeCheck);
        wireCheckBox(R.id.AlternativeCollectionCheck);
        wireCheckBox(R.id.SaveCoverart);
        wireCheckBox(R.id.SendProgress);
        wireCheckBox(R.id.ZooperIntegrationCheck);
        wireCheckBox(R.id.UCCWIntegrationCheck);
        wireCheckBox(R.id.MinTextIntegrationCheck);
        wireCheckBox(R.id.PebbleCheck);
        wireCheckBox(R.id.GeneralCheck);
        wireCheckBox(R.id.OpenWhenInActiveCheck);
        wireCheckBox(R.id.BlankWhenPausedCheck);
		// The NA text saves on every keystroke through a TextWatcher. The size field saves only on
		// a keyboard editor action, or when any other widget triggers saveConfig, because that
		// rewrites every key.
		wireEditText(R.id.DefaultNAStringEditText);
		wireEditNum(R.id.SaveCoverartSize);
		wireSpinner(R.id.SaveCoverartShape, R.array.shape_array);

		// Widget
		ImageButton buttonImg = (ImageButton) findViewById(R.id.showCustButton);
        SharedPreferences pp = getConfig();
        // Falls back to the default set's name when the key is absent; getFromName maps the stored
        // name back to a constant.
        ButtonImgEnum buttonImgEnum = ButtonImgEnum.getFromName(pp.getString(MainActivity.MAIN_CONFIG_BTN_NOTIFICATION, ButtonImgEnum.getDefault().getName()));
		// The preview button shows the play image of the chosen set.
		buttonImg.setImageResource(buttonImgEnum.getPlay());
        buttonImg.setOnClickListener(new WidgetButtonImgListner());
		
		Button done = (Button) findViewById(R.id.doneButton);
		done.setOnClickListener(new DoneListenr());
	}
	
	
	
	private SharedPreferences getConfig (){
		return getSharedPreferences(MainActivity.MAIN_CONFIG, MODE_PRIVATE);
	}
	
	/**
	 * Stored defaults: every box unchecked except the one for SHOW_MU_ON_NOTIFICATION, NA text
	 * "---", cover art size "400" kept as a string, and shape "rectangle".
	 */
	private void loadConfig() {
		setCheckBox(R.id.notificationEnabledCheck, MainActivity.MAIN_CONFIG_SHOW_NOTIFICATION );
        setCheckBox(R.id.notificationBackCheck, MainActivity.MAIN_CONFIG_SHOW_PREV_ON_NOTIFICATION);
        setCheckBox(R.id.notificationSmartCheck, MainActivity.MAIN_CONFIG_SMART_NOTIFICATION);
		setCheckBox(R.id.notificationShowMUCheck, MainActivity.MAIN_CONFIG_SHOW_MU_ON_NOTIFICATION, true);
        setCheckBox(R.id.notificationAutoPauseCheck, MainActivity.MAIN_CONFIG_PAUSE_ON_EXIT_NOTIFICATION);
		setCheckBox(R.id.DirectModeCheck, MainActivity.MAIN_CONFIG_USE_STICKY);
		setCheckBox(R.id.AlternativeCollectionCheck, MainActivity.MAIN_CONFIG_USE_LEGACY);
		setCheckBox(R.id.SaveCoverart, MainActivity.MAIN_CONFIG_SAVE_COVERART);
		setCheckBox(R.id.SendProgress, MainActivity.MAIN_CONFIG_SEND_SONG_PROGRESS);
		setCheckBox(R.id.ZooperIntegrationCheck, MainActivity.MAIN_CONFIG_USE_ZOOPER);
		setCheckBox(R.id.UCCWIntegrationCheck, MainActivity.MAIN_CONFIG_USE_UCCW);
		setCheckBox(R.id.MinTextIntegrationCheck, MainActivity.MAIN_CONFIG_USE_MIN_TEXT);
		setCheckBox(R.id.PebbleCheck, MainActivity.MAIN_CONFIG_USE_PEBBLE);
		setCheckBox(R.id.GeneralCheck, MainActivity.MAIN_CONFIG_USE_GENERAL);
		setCheckBox(R.id.OpenWhenInActiveCheck, MainActivity.MAIN_CONFIG_OPEN_APP_IF_DEAD);
		setCheckBox(R.id.BlankWhenPausedCheck, MainActivity.MAIN_CONFIG_BLANK_IF_PAUSED);
		setEditText(R.id.DefaultNAStringEditText, MainActivity.MAIN_CONFIG_DEFAULT_NA_STRING, "---");
		setEditText(R.id.SaveCoverartSize, MainActivity.MAIN_CONFIG_SAVE_COVERART_SIZE, "400");
		// setupSpinner must precede setSpinner, because setSelection indexes into the adapter it
		// installs.
		setupSpinner(R.id.SaveCoverartShape, R.array.shape_array);
		setSpinner(R.id.SaveCoverartShape, MainActivity.MAIN_CONFIG_SAVE_COVERART_SHAPE, R.array.shape_array, "rectangle");

	}
	
	/**
	 * Opens a list dialog with one row per ButtonImgEnum constant, in declaration order; the
	 * clicked position indexes rowItems directly.
	 */
	class WidgetButtonImgListner implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
						final Dialog dia = new Dialog(MainSettingsActivity.this);
						dia.setContentView(R.layout.activity_app_list);
						dia.setTitle("Select Control Buttons");
						dia.setCancelable(true);
						final ListView listView = (ListView) dia.findViewById(R.id.appList);
						List<ButtonImgEnum> rowItems = new ArrayList<ButtonImgEnum>();
						
						for (ButtonImgEnum buttonImg : ButtonImgEnum.values()){
							rowItems.add(buttonImg);
						}

						ButtonImgListAdapter adapter = new ButtonImgListAdapter(MainSettingsActivity.this, R.layout.activity_app_list_row, rowItems);
						listView.setAdapter(adapter);
						
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								if (position >= 0) {
									SharedPreferences.Editor prefs = getConfig().edit();
									// The name is stored so that getFromName in wireConfig can
									// restore the same constant next time.
									prefs.putString(MainActivity.MAIN_CONFIG_BTN_NOTIFICATION, rowItems.get(position).getName());
									ImageButton buttonImg = (ImageButton) findViewById(R.id.showCustButton);
									buttonImg.setImageResource(rowItems.get(position).getPlay());
									prefs.commit();
								}
								// Dismiss and refresh run even without a stored choice, so the
								// notification is redrawn with whatever set is saved.
								dia.dismiss();
								refreshNotification();
							}
						});
						
						
						dia.show();
		}
		
	}
	
	
	/**
	 * Closes the screen; nothing is saved here because every change was already committed when it
	 * happened.
	 */
	class DoneListenr implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}
		
	}
	
	
	class OnItemSelectedLstnr implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Any selection, including one set programmatically, rewrites all settings.
			saveConfig();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}
	
	
	class OnEditorActionLsnr implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returning false leaves the action unconsumed, so the keyboard's default handling
			// still runs after the save.
			Log.d(TAG, "OnEditorActionLsnr");
			saveConfig();
			return false;
		}
		
	}
	
	
	class CheckBoxLsnr implements View.OnClickListener {
	
		@Override
		public void onClick(View v) {
			saveConfig();
		}
		
	}
	
	
	private void wireEditText(int id){
        EditText editText = (EditText) findViewById(id);
		editText.addTextChangedListener(new TextWatcherLsnr());
	}
	
	
	private void wireEditNum(int id){
        EditText editText = (EditText) findViewById(id);
		editText.setOnEditorActionListener(new OnEditorActionLsnr());
	}
	
	
	private void wireCheckBox (int id) {
        CheckBox checkBox = (CheckBox) findViewById(id);
		checkBox.setOnClickListener(new CheckBoxLsnr());
	}
	
	
	/**
	 * Rewrites all 19 keys (16 check boxes, 2 text fields, 1 spinner) from the widgets, each with
	 * its own synchronous commit, then redraws the notification; changing one widget therefore
	 * also persists the current state of every other.
	 */
	private void saveConfig() {
		updateCheckBox(R.id.notificationEnabledCheck, MainActivity.MAIN_CONFIG_SHOW_NOTIFICATION);
        updateCheckBox(R.id.notificationBackCheck, MainActivity.MAIN_CONFIG_SHOW_PREV_ON_NOTIFICATION);
        updateCheckBox(R.id.notificationSmartCheck, MainActivity.MAIN_CONFIG_SMART_NOTIFICATION);
		updateCheckBox(R.id.notificationShowMUCheck, MainActivity.MAIN_CONFIG_SHOW_MU_ON_NOTIFICATION);
        updateCheckBox(R.id.notificationAutoPauseCheck, MainActivity.MAIN_CONFIG_PAUSE_ON_EXIT_NOTIFICATION);
		updateCheckBox(R.id.DirectModeCheck, MainActivity.MAIN_CONFIG_USE_STICKY);
		updateCheckBox(R.id.AlternativeCollectionCheck, MainActivity.MAIN_CONFIG_USE_LEGACY);
		updateCheckBox(R.id.SaveCoverart, MainActivity.MAIN_CONFIG_SAVE_COVERART);
		updateCheckBox(R.id.SendProgress, MainActivity.MAIN_CONFIG_SEND_SONG_PROGRESS);
		updateCheckBox(R.id.ZooperIntegrationCheck, MainActivity.MAIN_CONFIG_USE_ZOOPER);
		updateCheckBox(R.id.UCCWIntegrationCheck, MainActivity.MAIN_CONFIG_USE_UCCW);
		updateCheckBox(R.id.MinTextIntegrationCheck, MainActivity.MAIN_CONFIG_USE_MIN_TEXT);
		updateCheckBox(R.id.PebbleCheck, MainActivity.MAIN_CONFIG_USE_PEBBLE);
		updateCheckBox(R.id.GeneralCheck, MainActivity.MAIN_CONFIG_USE_GENERAL);
		updateCheckBox(R.id.OpenWhenInActiveCheck, MainActivity.MAIN_CONFIG_OPEN_APP_IF_DEAD);
		updateCheckBox(R.id.BlankWhenPausedCheck, MainActivity.MAIN_CONFIG_BLANK_IF_PAUSED);
		updateEditText(R.id.DefaultNAStringEditText, MainActivity.MAIN_CONFIG_DEFAULT_NA_STRING);
		updateEditText(R.id.SaveCoverartSize, MainActivity.MAIN_CONFIG_SAVE_COVERART_SIZE);
		updateSpinner(R.id.SaveCoverartShape, MainActivity.MAIN_CONFIG_SAVE_COVERART_SHAPE);
        refreshNotification();

	}
	
	
	/**
	 * Saves the text of the selected row view rather than the adapter item; setSpinner later
	 * restores it by exact string match against the array, so the trimmed text must equal an array
	 * entry.
	 */
	private void updateSpinner(int id, String key){
		Spinner spinner = (Spinner) findViewById(id);
		TextView textView =(TextView) spinner.getSelectedView();


		String selectedText = textView.getText().toString().trim();
		SharedPreferences.Editor prefs = getConfig().edit();
		
		Log.d(TAG, "updateSpinner - " + key + " - " + selectedText);
		prefs.putString(key, selectedText);
		prefs.commit();
	}
	
	
	private void updateEditText(int id, String key){
		SharedPreferences.Editor prefs = getConfig().edit();
        EditText editText = (EditText) findViewById(id);
		Log.d(TAG, "updateEditText - " + key + " - " + editText.getText().toString().trim());
		prefs.putString(key, editText.getText().toString().trim());
		prefs.commit();
	}
	
	
	private void updateCheckBox(int id, String key) {
		SharedPreferences.Editor prefs = getConfig().edit();
        CheckBox checkBox = (CheckBox) findViewById(id);
		prefs.putBoolean(key, checkBox.isChecked());
		prefs.commit();
	}
	
	private void setEditText(int id, String key, String defValue){
        EditText editText = (EditText) findViewById(id);
		Log.d(TAG, "setEditText - " + key + " - " + getConfig().getString(key, defValue));
		editText.setText(getConfig().getString(key, defValue));
	}
	
	/**
	 * Selecting index 0 first makes a stored value with no match in the array fall back to the
	 * first entry; otherwise the loop stops at the first exact match, so a value equal to the
	 * third entry selects position 2.
	 */
	private void setSpinner(int id, String key, int arrayId, String defValue){
		
		Spinner spinner = (Spinner) findViewById(id);
		String val = getConfig().getString(key, defValue);

		String [] myResArray = getResources().getStringArray(arrayId);
		int x = 0;

		Log.d(TAG, "setSpinner - " + key + " - " + val);

		//Default
		spinner.setSelection(0);

		for (x=0;x < myResArray.length; x++){
			Log.d(TAG, "setSpinner - " + key + " - " + myResArray[x] + " - " + val);
			if (myResArray[x].equals(val)){
				spinner.setSelection(x);
				break;
			};
		}
	}
	
	/**
	 * Boxes with no stored value start unchecked.
	 */
	private void setCheckBox(int id, String key){
		setCheckBox(id, key, false);
	}
	
	private void setCheckBox(int id, String key, boolean defValue){
        CheckBox checkBox = (CheckBox) findViewById(id);
		SharedPreferences pp = getConfig();
		boolean checked = pp.getBoolean(key, defValue);
		checkBox.setChecked(checked);
	}
	
	/**
	 * Builds the adapter from the string array resource, so entry order in the resource fixes the
	 * positions used by setSpinner.
	 */
	private void setupSpinner (int id, int arrayId){
        Spinner spinner = (Spinner) findViewById(id);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                arrayId, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new OnItemSelectedLstnr());
	}
	
	private void wireSpinner (int id, int arrayId){

        Spinner spinner = (Spinner) findViewById(id);
		spinner.setOnItemSelectedListener(new OnItemSelectedLstnr());
	}

    /**
     * The service is always stopped first and started again only if showing the notification is
     * enabled, so unchecking that box removes the notification and any other change makes it
     * redraw.
     */
    private void refreshNotification() {
        // Re-draw notification if required
        Intent i = new Intent(getApplicationContext(), NotificationViewService.class);
        stopService(i);
        if (getConfig().getBoolean(MainActivity.MAIN_CONFIG_SHOW_NOTIFICATION, false)) {
            Intent j = new Intent(getApplicationContext(), NotificationViewService.class);
            startService(j);
        }
    }
	
	/**
	 * Leaving this screen destroys it; the next visit reloads every widget from the stored
	 * preferences.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}

	/**
	 * afterTextChanged fires on every edit of the watched field, so each typed character triggers
	 * a full save and notification restart.
	 */
	class TextWatcherLsnr implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			saveConfig();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
	}

	
}
