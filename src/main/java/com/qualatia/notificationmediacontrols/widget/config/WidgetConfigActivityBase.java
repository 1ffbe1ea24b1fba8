/*
 * Lets the user style one home-screen media widget before it is placed, showing a live preview and
 * saving the choices to shared preferences under keys made of a prefix plus the widget id.
 * onCreate reads the id from the launching intent and records a start marker. It then inflates the
 * subclass's widget layout into the preview area and attaches a listener to each control; onStart
 * copies the checkbox states into the fields and draws the preview. Listeners change the m-fields
 * and then call setBackgroundColor or setTextColor, which read those fields and repaint the
 * preview. The done button writes every field, broadcasts refreshes and finishes; finishing any
 * other way makes onDestroy release the pending widget id.
 */
package com.qualatia.notificationmediacontrols.widget.config;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.config.ButtonImgEnum;
import com.qualatia.notificationmediacontrols.config.ButtonImgListAdapter;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;
import com.qualatia.notificationmediacontrols.widget.MediaAppBaseWidgetConfig;

import de.devmil.common.ui.color.ColorSelectorDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base configuration screen for the media control AppWidgets.
 */
public abstract class WidgetConfigActivityBase extends Activity {

    private static final String TAG = WidgetConfigActivityBase.class.getName();
    public static String URI_SCHEME = "com.qualatia.notificationmediacontrols.config";    
    public static String PREFS_NAME = "com.qualatia.notificationmediacontrols.prefs";    
    /**
     * Every key below is joined directly to a widget id, so bgColor1 for widget 42 is stored as
     * bgColor142.
     */
    public static String COLOR1_PREF_PREFIX = "bgColor1";    
    public static String COLOR2_PREF_PREFIX = "bgColor2";    
    public static String TEXT_PREF_PREFIX = "textColor";    
    public static String BORDER_COLOR_PREF_PREFIX = "borderColor";    
    public static String BORDER_RADIUS_PREF_PREFIX = "borderRadius";    
    public static String BORDER_WIDTH_PREF_PREFIX = "borderWidth";    
    public static String SHOW_HIDDEN_PREFIX = "showHiddenOnClick";    
    public static String HIDE_WIDGET_PREFIX = "hideWidgetOnPause";    
    /**
     * The playing and show-time keys are not written on this screen, but cleanupConfig still
     * removes them.
     */
    public static String WIDGET_PLAYING_PREFIX = "widgetPlaying";    
    public static String WIDGET_SHOW_TIME_PREFIX = "widgetShowTime";    
    public static String DISABLE_BUTTONS_PREFIX = "disableButtons";    
    public static String WIDGET_VERT_ALIGN = "widgetVerticalAlign";    
    /**
     * Holds the time configuration began; onCreate writes it, and both the done button and
     * cleanupConfig remove it.
     */
    public static String CONFIG_PREFIX = "configureStart";    
    public static String SHOW_CURRENT_APP_PREFIX = "showCurrentApp";
    public static String SHOW_SELF_PREFIX = "showSelf";
    public static String BUTTON_IMG_PREFIX = "buttonImg";
    public static String SHOW_BACK_BUTTON_PREFIX = "showBackButton";
    public static String TEXT_SIZE_PREFIX = "textSize";

    /**
     * Stays -1 until the intent supplies an id; onDestroy only releases ids of zero or more.
     */
    int mAppWidgetId = -1;
    /**
     * Set only by the done button; while it is false, finishing the activity releases the pending
     * widget id in onDestroy.
     */
    boolean doneCalled = false;
    ButtonImgEnum buttonImgEnum = ButtonImgEnum.getDefault();

    int mWidgetSampleColor = Color.WHITE;
    /**
     * Holds a color resource id rather than a color until onCreate replaces both background fields
     * with the resolved color.
     */
    int mBackgroundColorStart = R.color.transparentdark;
    int mBackgroundColorEnd = R.color.transparentdark;
    int mTextColor = Color.WHITE;
    int mTextSize = 16;
    int mBorderColor = Color.BLACK;
    int mBorderRadius = 10;
    int mBorderThickness = 4;
    /**
     * Auto-hide delay: -1 means never hide, otherwise the leading number of the spinner label
     * times 60.
     */
    int mhideWidgetDelay = -1;
    int mWidgetAlign = Gravity.CENTER;
    boolean mShowHiddenWidget = true;
    boolean mShowCurrentApp = true;
    boolean mDisableButtons = false;
    boolean mShowSelf = true;
    /**
     * When false, the end color follows the start color, so the preview gradient is one solid
     * color.
     */
    boolean mUseGradient = false;
    boolean mEnableBack = false;
    boolean mRoundedCorners = false;

    /**
     * Removes every per-widget key for the given id in a single editor and commits synchronously,
     * so a read made afterwards no longer finds them. Removing a key that was never written does
     * nothing. The keys cover all that DoneListenr writes plus the playing and show-time keys.
     */
    public static void cleanupConfig(int appWidgetId, Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        prefs.remove(COLOR1_PREF_PREFIX + appWidgetId);
        prefs.remove(COLOR2_PREF_PREFIX + appWidgetId);
        prefs.remove(TEXT_PREF_PREFIX + appWidgetId);
        prefs.remove(BORDER_COLOR_PREF_PREFIX + appWidgetId);
        prefs.remove(BORDER_RADIUS_PREF_PREFIX + appWidgetId);
        prefs.remove(BORDER_WIDTH_PREF_PREFIX + appWidgetId);
        prefs.remove(SHOW_CURRENT_APP_PREFIX + appWidgetId);
        prefs.remove(SHOW_SELF_PREFIX + appWidgetId);
        prefs.remove(SHOW_BACK_BUTTON_PREFIX + appWidgetId);
        prefs.remove(BUTTON_IMG_PREFIX + appWidgetId);
        prefs.remove(TEXT_SIZE_PREFIX + appWidgetId);
        prefs.remove(HIDE_WIDGET_PREFIX + appWidgetId);
        prefs.remove(SHOW_HIDDEN_PREFIX + appWidgetId);
        prefs.remove(WIDGET_PLAYING_PREFIX + appWidgetId);
        prefs.remove(WIDGET_SHOW_TIME_PREFIX + appWidgetId);
        prefs.remove(WIDGET_VERT_ALIGN + appWidgetId);
        prefs.remove(DISABLE_BUTTONS_PREFIX + appWidgetId);
        prefs.remove(CONFIG_PREFIX + appWidgetId);
        prefs.commit();
    }

    @Override
    protected void onDestroy() {
        // Finishing without the done button means placement was abandoned, so the allocated id is
        // released through a host with id 0. Being destroyed without finishing, or after the done
        // button, leaves the id alone.
        if (this.isFinishing() && !doneCalled && mAppWidgetId >= 0) {
            AppWidgetHost host = new AppWidgetHost(this, 0);
            host.deleteAppWidgetId(mAppWidgetId);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaAppBaseWidgetConfig config = getConfig();
        // Replaces the resource ids left in these fields by their initializers with the actual
        // color value.
        mBackgroundColorStart = mBackgroundColorEnd = getResources().getColor(R.color.transparentdark);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // With no id extra this falls back to INVALID_APPWIDGET_ID, which the check below
            // handles.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // Stores a start timestamp under the configure key; because the done button removes
            // it, its presence marks a widget whose setup was never completed.
            SharedPreferences.Editor prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            prefs.putLong(CONFIG_PREFIX + mAppWidgetId, System.currentTimeMillis());
            prefs.commit();
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() does not return from onCreate, so the rest of the setup still runs before
            // the activity closes.
            finish();
        }

        setTheme(R.style.AppTheme);

        setContentView(R.layout.widget_config_activity);

        // The subclass's widget layout is inflated into this container as the preview. Ids looked
        // up later, such as the track title, prev, self and app buttons, come from that layout,
        // which is why the text lines are null-checked.
        ViewGroup rl = findViewById(R.id.widgetExample);

        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(config.layoutId, rl);

        SeekBar seekCurve = this.findViewById(R.id.widgetCurve);
        // Both bars share one listener class that repaints the preview on any change.
        seekCurve.setOnSeekBarChangeListener(new TransparencyListenr());
        SeekBar seekBorderWidth = this.findViewById(R.id.widgetBorderWidth);
        seekBorderWidth.setOnSeekBarChangeListener(new TransparencyListenr());

        CheckBox showCurrentApp = this.findViewById(R.id.showCurrentApp);
        RelativeLayout showCurrentAppView = this.findViewById(R.id.showCurrentAppView);
        // Each optional section appears only if the subclass config supports it; otherwise its
        // whole row is hidden.
        if (this.getConfig().currentApp) {
            showCurrentApp.setVisibility(View.VISIBLE);
            showCurrentApp.setOnClickListener(new ShowActiveListenr());
        } else {
            showCurrentAppView.setVisibility(View.GONE);
        }

        CheckBox showSelf = this.findViewById(R.id.showSelf);
        RelativeLayout showSelfView = this.findViewById(R.id.showSelfView);
        if (this.getConfig().myApp) {
            showSelf.setVisibility(View.VISIBLE);
            showSelf.setOnClickListener(new ShowSelfListenr());
        } else {
            showSelfView.setVisibility(View.GONE);
        }

        if (this.getConfig().canDisableButtons) {
            CheckBox disableButtons = this.findViewById(R.id.disableButtons);
            // mDisableButtons is still false at this point, so the box always starts unchecked.
            disableButtons.setChecked(mDisableButtons);
            disableButtons.setOnClickListener(new DisableButtonListenr());
            disableButtons.setVisibility(View.VISIBLE);
        } else {
            CheckBox disableButtons = this.findViewById(R.id.disableButtons);
            disableButtons.setVisibility(View.GONE);
        }

        CheckBox useGradient = this.findViewById(R.id.useGrandient);
        useGradient.setOnClickListener(new UseGraidentListenr());

        CheckBox showBack = this.findViewById(R.id.showBack);
        showBack.setOnClickListener(new ShowBackButtonListenr());

        CheckBox roundedCorners = this.findViewById(R.id.roundedCorners);
        roundedCorners.setOnClickListener(new ShowRoundedListenr());

        ImageButton backgroudColor = this.findViewById(R.id.widgetBackgroundColor);
        backgroudColor.setOnClickListener(new BackgroupColorListenr());

        ImageButton backgroudColor2 = this.findViewById(R.id.widgetBackgroundColor2);
        backgroudColor2.setOnClickListener(new BackgroupColorListenr2());

        ImageButton sampleBackground = this.findViewById(R.id.button_sample_background);
        sampleBackground.setOnClickListener(new WidgetSampleListenr());

        ImageButton borderColor = this.findViewById(R.id.widgetBorderColor);
        borderColor.setOnClickListener(new BorderColorListenr());

        ImageButton textColor = this.findViewById(R.id.widgetTextColor);
        RelativeLayout layout = findViewById(R.id.widgetTextColorView);
        LinearLayout widgetTextConfig = findViewById(R.id.widgetTextConfig);

        // When the controls are hidden the button-image picker row is removed; setBackgroundColor
        // also skips button updates in that case.
        if (this.getConfig().controlsHidden) {
            RelativeLayout custLayout = findViewById(R.id.showCustButtonView);
            custLayout.setVisibility(View.GONE);
        } else {
            ImageButton buttonImg = this.findViewById(R.id.showCustButton);
            buttonImg.setOnClickListener(new WidgetButtonImgListner());
        }

        EditText textSizeField = this.findViewById(R.id.widgetTextSize);
        RelativeLayout widgetTextSizeView = this.findViewById(R.id.widgetTextSizeView);
        if (this.getConfig().textSize) {
            widgetTextSizeView.setVisibility(View.VISIBLE);
            textSizeField.setOnEditorActionListener(new FontSizeListener());
        } else {
            widgetTextSizeView.setVisibility(View.GONE);
        }

        // Text color settings appear only if the layout has at least one text line.
        if (!this.getConfig().textLine1 && !this.getConfig().textLine2) {
            widgetTextConfig.setVisibility(View.GONE);
        } else {
            textColor.setVisibility(View.VISIBLE);
            textColor.setOnClickListener(new TextColorListenr());
        }

        if (this.getConfig().textLine1) {
            TextView text1 = this.findViewById(R.id.mediaAppSmallTrackTitle);
            if (text1 != null) {
                // Placeholder text, so color and size changes are visible in the preview.
                text1.setText("[[ Song Title ]]");
            }
        }

        if (this.getConfig().textLine2) {
            TextView text2 = this.findViewById(R.id.mediaAppSmallTrackArtist);
            if (text2 != null) {
                text2.setText("[[ Artist ]] - [[ Album ]]");
            }
        }

        Button doneButton = this.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new DoneListenr());

        Spinner spinner = this.findViewById(R.id.autoHide);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.auto_hide_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        // A spinner reports its initial selection once it is laid out, so mhideWidgetDelay is set
        // from the first entry even if the user never touches it.
        spinner.setOnItemSelectedListener(new AutoHideListenr());

        CheckBox showAutoHide = this.findViewById(R.id.showAutoHide);
        showAutoHide.setChecked(mShowHiddenWidget);
        showAutoHide.setOnClickListener(new ShowHiddenListenr());

        Spinner alignSpinner = this.findViewById(R.id.widgetVAlign);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.vert_align_array, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        alignSpinner.setAdapter(adapter2);
        // Index 1 is preselected; WidgetVAlignListenr turns its label into a gravity.
        alignSpinner.setSelection(1);
        alignSpinner.setOnItemSelectedListener(new WidgetVAlignListenr());
    }

    /**
     * Supplies the preview layout, the widget provider class and the feature flags that decide
     * which controls this screen shows.
     */
    abstract MediaAppBaseWidgetConfig getConfig();

    @Override
    public void onStart() {
        super.onStart();
        
        // setSelected changes the view's selected state, not its checked state; each field is
        // taken from isChecked, so it matches what the box currently shows.
        CheckBox showCurrentApp = this.findViewById(R.id.showCurrentApp);
        showCurrentApp.setSelected(true);
        mShowCurrentApp = showCurrentApp.isChecked();
        CheckBox showSelf = this.findViewById(R.id.showSelf);
        showSelf.setSelected(true);
        mShowSelf = showSelf.isChecked();
        CheckBox useGradient = this.findViewById(R.id.useGrandient);
        useGradient.setSelected(true);
        mUseGradient = useGradient.isChecked();
        CheckBox showBack = this.findViewById(R.id.showBack);
        showBack.setSelected(true);
        mEnableBack = showBack.isChecked();
        CheckBox roundedCorners = this.findViewById(R.id.roundedCorners);
        roundedCorners.setSelected(false);
        mRoundedCorners = roundedCorners.isChecked();
        // Draws the preview once from the current fields before the user changes anything.
        setBackgroundColor();
        setTextColor();
    }

    /**
     * Rebuilds the preview background, border and color swatches from the fields and the two seek
     * bars on every call. Any listener that changes a color, the curve or the button set simply
     * calls this afterwards.
     */
    protected void setBackgroundColor() {
        ImageButton backgroudColor = this.findViewById(R.id.widgetBackgroundColor);
        ImageButton backgroudColor2 = this.findViewById(R.id.widgetBackgroundColor2);
        ImageButton sampleBackground = this.findViewById(R.id.button_sample_background);
        RelativeLayout widgetExampleWrapper = this.findViewById(R.id.widgetExampleWrapper);
        ImageButton borderColor = this.findViewById(R.id.widgetBorderColor);
        SeekBar seekCurve = this.findViewById(R.id.widgetCurve);
        SeekBar seekBorderWidth = this.findViewById(R.id.widgetBorderWidth);
        ViewGroup rl = this.findViewById(R.id.mediaAppWidgetLayout);

        mBorderRadius = seekCurve.getProgress();
        // The width bar is scaled down by ten: progress 37 gives floor(3.7) = 3 pixels of stroke.
        mBorderThickness = (int) Math.floor(seekBorderWidth.getProgress() / 10d);
        int[] colors = {mBackgroundColorStart, mBackgroundColorEnd};
        // TOP_BOTTOM fades from the start color to the end color; when both are equal the fill is
        // solid.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

        gd.setCornerRadius(mBorderRadius);
        gd.setStroke(mBorderThickness, mBorderColor);
        // setBackground is used from API 17; older platforms take the setBackgroundDrawable path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rl.setBackground(gd);
        } else {
            rl.setBackgroundDrawable(gd);
        }
        // Repaints the backdrop behind the preview and each color swatch button with its current
        // value.
        widgetExampleWrapper.setBackgroundColor(mWidgetSampleColor);
        backgroudColor.setBackgroundColor(mBackgroundColorStart);
        backgroudColor2.setBackgroundColor(mBackgroundColorEnd);
        borderColor.setBackgroundColor(mBorderColor);
        sampleBackground.setBackgroundColor(mWidgetSampleColor);

        // Repaints the preview's control buttons with the chosen image set, and shows that set's
        // play image on the picker button.
        if (!this.getConfig().controlsHidden) {
            buttonImgEnum.updateButtonsForActivity(this, false);
            ImageButton buttonImg = this.findViewById(R.id.showCustButton);
            buttonImg.setImageResource(buttonImgEnum.getPlay());
        }
    }

    /**
     * Applies the text color and size to both preview text lines when the inflated layout has
     * them, and paints the color swatch.
     */
    protected void setTextColor() {
        ImageButton textColor = this.findViewById(R.id.widgetTextColor);
        textColor.setBackgroundColor(mTextColor);
        TextView text1 = this.findViewById(R.id.mediaAppSmallTrackTitle);
        if (text1 != null) {
            text1.setTextColor(mTextColor);
            text1.setTextSize(mTextSize);
        }
        TextView text2 = this.findViewById(R.id.mediaAppSmallTrackArtist);
        if (text2 != null) {
            text2.setTextColor(mTextColor);
            text2.setTextSize(mTextSize);
        }
    }

    /**
     * Parses the text size field when the keyboard's done action is pressed.
     */
    class FontSizeListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            Log.d(TAG, "onEditorAction : " + actionId + " : " + EditorInfo.IME_ACTION_DONE);
            // Only the done action is handled; other editor actions leave the size unchanged.
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                String num = v.getText().toString();
                Log.d(TAG, "onEditorAction STR : " + num + " : " + num.length());
                if(num.length() > 0) {

                    // Integer.valueOf throws NumberFormatException for text that is not a whole
                    // number, such as 12.5.
                    Integer val = Integer.valueOf(num);
                    Log.d(TAG, "onEditorAction NUM : " + val);
                    if (val != null) {
                        mTextSize = val;
                    }
                    Log.d(TAG, "onEditorAction SIZE : " + mTextSize);
                }
                // Runs even when the field is empty, repainting with the previous size.
                WidgetConfigActivityBase.this.setTextColor();
            }
            // Returning false leaves the action unconsumed, so the keyboard's default handling
            // still runs.
            return false;
        }
    }

    /**
     * Each toggle listener of this kind copies its checkbox into a field that DoneListenr saves,
     * and shows or hides the matching button in the preview.
     */
    class ShowActiveListenr implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CheckBox checkBox = WidgetConfigActivityBase.this.findViewById(R.id.showCurrentApp);
            ImageButton button = WidgetConfigActivityBase.this.findViewById(R.id.mediaAppSmallApp);
            if (checkBox.isChecked()) {
                button.setVisibility(View.VISIBLE);
                mShowCurrentApp = true;
            } else {
                button.setVisibility(View.GONE);
                mShowCurrentApp = false;
            }
        }
    }

    class ShowBackButtonListenr implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ImageButton button = WidgetConfigActivityBase.this.findViewById(R.id.mediaAppSmallPrev);
            CheckBox checkBox = WidgetConfigActivityBase.this.findViewById(R.id.showBack);
            if (checkBox.isChecked()) {
                button.setVisibility(View.VISIBLE);
                mEnableBack = true;
            } else {
                button.setVisibility(View.GONE);
                mEnableBack = false;
            }
        }
    }

    class ShowSelfListenr implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CheckBox checkBox = WidgetConfigActivityBase.this.findViewById(R.id.showSelf);
            ImageButton button = WidgetConfigActivityBase.this.findViewById(R.id.mediaAppSelf);
            if (checkBox.isChecked()) {
                button.setVisibility(View.VISIBLE);
                mShowSelf = true;
            } else {
                button.setVisibility(View.GONE);
                mShowSelf = false;
            }
        }
    }

    /**
     * Sets the curve bar to 20 or 0. setProgress notifies TransparencyListenr when the value
     * changes, and the explicit redraw covers a bar already at that value.
     */
    class ShowRoundedListenr implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            SeekBar seekCurve = WidgetConfigActivityBase.this.findViewById(R.id.widgetCurve);
            CheckBox checkBox = WidgetConfigActivityBase.this.findViewById(R.id.roundedCorners);
            if (checkBox.isChecked()) {
                seekCurve.setProgress(20);
            } else {
                seekCurve.setProgress(0);
            }
            setBackgroundColor();
        }
    }

    /**
     * Shows the second color row only while the gradient is on and relabels the first color to
     * match.
     */
    class UseGraidentListenr implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CheckBox useGradient = WidgetConfigActivityBase.this.findViewById(R.id.useGrandient);
            mUseGradient = useGradient.isChecked();
            TextView backgroudColorText = WidgetConfigActivityBase.this.findViewById(R.id.widgetBackgroundColorText);
            RelativeLayout backgroundLayout2 = WidgetConfigActivityBase.this.findViewById(R.id.widgetBackgroundColorView2);
            ImageButton backgroudColor2 = WidgetConfigActivityBase.this.findViewById(R.id.widgetBackgroundColor2);
    
            if (mUseGradient) {
                backgroundLayout2.setVisibility(View.VISIBLE);
                backgroudColorText.setText(R.string.background_color_top);
            } else {
                backgroundLayout2.setVisibility(View.GONE);
                backgroudColorText.setText(R.string.background_color);
                backgroudColor2.setBackgroundColor(mBackgroundColorStart);
                // Turning the gradient off collapses the end color onto the start color, so the
                // saved background is one color and re-enabling starts from a solid fill.
                mBackgroundColorEnd = mBackgroundColorStart;
            }
            setBackgroundColor();
        }
    }

    class DisableButtonListenr implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CheckBox checkBox = WidgetConfigActivityBase.this.findViewById(R.id.disableButtons);
            mDisableButtons = checkBox.isChecked();
        }
    }

    /**
     * Opens a dialog that lists every ButtonImgEnum value. Picking one stores it as the current
     * button set and repaints the preview.
     */
    class WidgetButtonImgListner implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            final Dialog dia = new Dialog(WidgetConfigActivityBase.this);

            dia.setContentView(R.layout.activity_app_list);
            dia.setTitle("Select Control Buttons");
            dia.setCancelable(true);

            final ListView listView = dia.findViewById(R.id.appList);
            List<ButtonImgEnum> rowItems = new ArrayList<>();
            for (ButtonImgEnum buttonImg : ButtonImgEnum.values()) {
                rowItems.add(buttonImg);
            }
            ButtonImgListAdapter adapter = new ButtonImgListAdapter(WidgetConfigActivityBase.this, R.layout.activity_app_list_row, rowItems);
            listView.setAdapter(adapter);
    
            listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // Cancelling the dialog never reaches here, so the previous set is kept.
                        if(position >= 0) {
                            buttonImgEnum = rowItems.get(position);
                        }
                        dia.dismiss();
                        // Dismisses first, then repaints so the preview buttons use the new set.
                        setBackgroundColor();
                    }
                }
            );
    
            dia.show();
        }
    }

    class DoneListenr implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Writes every setting under this widget's id, clears the start marker, asks the
            // widget and the service to refresh, and then closes.
            // Save the chosen settings for this widget
            SharedPreferences.Editor prefs = WidgetConfigActivityBase.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            // Saves the background, border and text settings as ints under this widget's id.
            prefs.putInt(COLOR1_PREF_PREFIX + mAppWidgetId, mBackgroundColorStart);
            prefs.putInt(COLOR2_PREF_PREFIX + mAppWidgetId, mBackgroundColorEnd);
            prefs.putInt(TEXT_PREF_PREFIX + mAppWidgetId, mTextColor);
            prefs.putInt(BORDER_COLOR_PREF_PREFIX + mAppWidgetId, mBorderColor);
            prefs.putInt(BORDER_RADIUS_PREF_PREFIX + mAppWidgetId, mBorderRadius);
            prefs.putInt(BORDER_WIDTH_PREF_PREFIX + mAppWidgetId, mBorderThickness);
            prefs.putBoolean(SHOW_CURRENT_APP_PREFIX + mAppWidgetId, mShowCurrentApp);
            prefs.putBoolean(SHOW_BACK_BUTTON_PREFIX + mAppWidgetId, mEnableBack);
            prefs.putInt(TEXT_SIZE_PREFIX + mAppWidgetId, mTextSize);
            prefs.putString(BUTTON_IMG_PREFIX + mAppWidgetId, buttonImgEnum.getName());
            prefs.putInt(HIDE_WIDGET_PREFIX + mAppWidgetId, mhideWidgetDelay);
            prefs.putBoolean(SHOW_HIDDEN_PREFIX + mAppWidgetId, mShowHiddenWidget);
            prefs.putBoolean(SHOW_SELF_PREFIX + mAppWidgetId, mShowSelf);
            prefs.putInt(WIDGET_VERT_ALIGN + mAppWidgetId, mWidgetAlign);
            prefs.putBoolean(DISABLE_BUTTONS_PREFIX + mAppWidgetId, mDisableButtons);
            // Removing the start marker records that setup finished for this id.
            prefs.remove(CONFIG_PREFIX + mAppWidgetId);
            prefs.commit();

            // Called with this widget's id before the refresh broadcasts below.
            MediaAppService.removeBackGround(mAppWidgetId);
            MediaAppService.removeBorder(mAppWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            // The host reads this id with RESULT_OK to keep the widget; without it the
            // RESULT_CANCELED set in onCreate stands.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);

            Intent updateIntent = new Intent(WidgetConfigActivityBase.this, getConfig().widgetClass);
            // Tells the subclass's widget provider, for this id only, that its settings changed.
            updateIntent.setAction("PreferencesUpdated");
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            WidgetConfigActivityBase.this.sendBroadcast(updateIntent);
            WidgetConfigActivityBase.this.sendBroadcast(MediaAppService.createRefreshIntent(WidgetConfigActivityBase.this, true));
            // Set before finish so that onDestroy keeps the now configured widget id.
            doneCalled = true;
            WidgetConfigActivityBase.this.finish();
        }
    }

    /**
     * Each color listener of this kind opens a picker seeded with the current value and applies
     * every picked color at once.
     */
    class TextColorListenr implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ColorSelectorDialog dlg = new ColorSelectorDialog(WidgetConfigActivityBase.this, new ColorSelectorDialog.OnColorChangedListener() {
                public void colorChanged(int color)
                {
                    mTextColor = color;
                    setTextColor();
                }
            }, mTextColor);
            dlg.setTitle("Select new color");
            dlg.show();
        }
    }

    class BackgroupColorListenr implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ColorSelectorDialog dlg = new ColorSelectorDialog(WidgetConfigActivityBase.this, new ColorSelectorDialog.OnColorChangedListener() {
                public void colorChanged(int color)
                {
                    mBackgroundColorStart = color;
                    // Without a gradient the end color follows the start, so the preview and the
                    // saved values stay one color.
                    if(!mUseGradient) {
                        mBackgroundColorEnd = mBackgroundColorStart;
                    }
                    setBackgroundColor();
                }
            }, mBackgroundColorStart);
            dlg.setTitle("Select new color");
            dlg.show();
        }
    }

    /**
     * Sets only the bottom gradient color; its button is visible only while the gradient is on.
     */
    class BackgroupColorListenr2 implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ColorSelectorDialog dlg = new ColorSelectorDialog(WidgetConfigActivityBase.this, new ColorSelectorDialog.OnColorChangedListener() {
                public void colorChanged(int color)
                {
                    mBackgroundColorEnd = color;
                    setBackgroundColor();
                }
            }, mBackgroundColorEnd);
            dlg.setTitle("Select new color");
            dlg.show();
        }
    }

    class BorderColorListenr implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ColorSelectorDialog dlg = new ColorSelectorDialog(WidgetConfigActivityBase.this, new ColorSelectorDialog.OnColorChangedListener() {
                public void colorChanged(int color)
                {
                    mBorderColor = color;
                    setBackgroundColor();
                }
            }, mBorderColor);

            dlg.setTitle("Select new color");
            dlg.show();
        }
    }

    /**
     * Changes only the backdrop behind the preview and its swatch; DoneListenr does not save this
     * color.
     */
    class WidgetSampleListenr implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ColorSelectorDialog dlg = new ColorSelectorDialog(WidgetConfigActivityBase.this, new ColorSelectorDialog.OnColorChangedListener() {
                public void colorChanged(int color)
                {
                    mWidgetSampleColor = color;
                    setBackgroundColor();
                }
            }, mWidgetSampleColor);

            dlg.setTitle("Select new color");
            dlg.show();
        }
    }

    /**
     * Repaints on every progress change, whether from a drag or from setProgress;
     * setBackgroundColor reads both bars itself.
     */
    class TransparencyListenr implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setBackgroundColor();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    class AutoHideListenr implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String result = "";
            Spinner spinner = findViewById(R.id.autoHide);
            // Parses the label shown by the spinner rather than its position, so the labels in the
            // array must follow the forms handled below.
            TextView textView = (TextView) spinner.getSelectedView();
            result = textView.getText().toString();
            Log.d(TAG, "AutoHideListenr : " + result);
            if(result.equalsIgnoreCase("never")) {
                mhideWidgetDelay = -1;
            } else if (result.toLowerCase().contains("minute")) {
                // For example "5 minutes" splits to "5", giving a delay of 300; a label whose
                // first word is not a number throws NumberFormatException.
                String[] parts = result.split(" ");
                mhideWidgetDelay = Integer.valueOf(parts[0]) * 60;
            } else {
                // Any other label is logged and treated as never hiding.
                Log.e(TAG, "Failed to parse result : " + result);
                mhideWidgetDelay = -1;
            }
            Log.d(TAG, "AutoHideListenr : " + result + " : " + mhideWidgetDelay);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    class ShowHiddenListenr implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Mirrors the checkbox into the flag DoneListenr saves; the preview is not changed.
            CheckBox checkBox = WidgetConfigActivityBase.this.findViewById(R.id.showAutoHide);
            mShowHiddenWidget = checkBox.isChecked();
        }
    }
    /**
     * Maps the vertical alignment label to a Gravity value that DoneListenr saves.
     */
    class WidgetVAlignListenr implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Spinner spinner = findViewById(R.id.widgetVAlign);
            TextView textView = (TextView) spinner.getSelectedView();
            String selectedText = textView.getText().toString();
            // The comparisons are exact and case sensitive; any other label falls back to center.
            if("center".equals(selectedText)) {
                mWidgetAlign = Gravity.CENTER;
            } else if("top".equals(selectedText)) {
                mWidgetAlign = Gravity.TOP;
            } else if("bottom".equals(selectedText)) {
                mWidgetAlign = Gravity.BOTTOM;
            } else {
                mWidgetAlign = Gravity.CENTER;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
