/*
 * Drives the settings screen. onCreate lays out the view and mirrors MainActivity.main's play
 * state, station title and artwork. It then applies and saves MainActivity.main's language and
 * loads the location switch from the default SharedPreferences. The View-taking handlers open the
 * language, account and preference screens, store the location choice and forward play or pause to
 * MainActivity.main, and updateBGPlay lets other code resync the play toggle. The activity keeps a
 * static reference to itself in setting, and almost every step reads the static MainActivity.main,
 * so that must be set before this screen opens.
 */
package org.bratebex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Locale;

public class SettingMain extends Activity {
    /**
     * Assigned at the end of onCreate, after the views are filled in, and not cleared anywhere
     * here.
     */
    public static SettingMain setting;
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // hide the settings action while on the settings screen
        MenuItem bt = menu.findItem(R.id.action_settings);
        bt.setVisible(false);
        // Returning false tells Android not to display the options menu for this call.
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initButton and the update methods look up views by id.
        setContentView(R.layout.activity_setting_main);

        initButton();
        updateLanguage(MainActivity.main.lang);
        updateSubText(MainActivity.main.lang);
        updateLocation();
        setting=this;

    }
    /**
     * Matches the play toggle to MainActivity.main.playing: checked means playing and gets the
     * pause drawable, unchecked gets the play drawable. background_play is hidden when not
     * playing.
     */
    public void initButton(){
        ToggleButton bgPlayPause=((ToggleButton)findViewById(R.id.playbutton));
        bgPlayPause.setChecked(MainActivity.main.playing);
        if(bgPlayPause.isChecked()) {
            bgPlayPause.setBackgroundResource(R.drawable.barpausebutton1);
        }
        else {
            bgPlayPause.setBackgroundResource(R.drawable.barplaybutton1);
        }

        View backgroundPlay= findViewById(R.id.background_play);

        if(MainActivity.main.playing==false){
            backgroundPlay.setVisibility(View.GONE);
        }
        // Any exception in the title or thumbnail setup is swallowed, and the rest of this block
        // is skipped.
        try {

            final TextView stationname = (TextView) findViewById(R.id.login_instruction);
            // Touching the title scrolls it slowly sideways for as long as touches keep coming;
            // lifting the finger snaps it back to the start.
            stationname.setOnTouchListener(new View.OnTouchListener() {
                private boolean pressed;
                private Runnable step;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final HorizontalScrollView titleScroll = (HorizontalScrollView) SettingMain.this.findViewById(R.id.title_scroll);
                    // Every touch event first clears the flag, which stops the scroll steps
                    // started by an earlier event.
                    pressed = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        // Returning true for DOWN claims the gesture, so later MOVE and UP events
                        // reach this listener; each MOVE restarts the scroll step.
                        case MotionEvent.ACTION_MOVE: {
                            titleScroll.post(new Runnable() {
                                public void run() {
                                    pressed = true;
                                    // A later DOWN or MOVE event replaces the pending step
                                    // instead of adding another.
                                    titleScroll.removeCallbacks(step);
                                    step = new Runnable() {
                                        public void run() {
                                            if (pressed) {
                                                // Scrolls 1 px every 20 ms (scroll speed), about
                                                // 50 px per second, on the UI thread.
                                                titleScroll.smoothScrollBy(1, 0);
                                                titleScroll.postDelayed(this, 20);
                                            }
                                        }
                                    };
                                    titleScroll.postDelayed(step, 20);
                                }
                            });
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                            titleScroll.post(new Runnable() {
                                public void run() {
                                    try {
                                        pressed = false;
                                        // The scroll resets to the left edge on release. CANCEL
                                        // and other actions only clear pressed and return false,
                                        // leaving the title where it stopped.
                                        titleScroll.smoothScrollTo(0, 0);
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                            return true;
                    }
                    return false;
                }
            });
            stationname.setText(MainActivity.main.titleStr);

            Button stationBG = (Button) findViewById(R.id.thumbnail);
            // The drawable is built even for a null bitmap but used only for a non-null one; a
            // null bitmap falls back to the station_logo resource.
            Bitmap background = MainActivity.main.getBackground();
            BitmapDrawable bdrawable = new BitmapDrawable(background);
            if (background != null) {
                stationBG.setBackground(bdrawable);
            } else {
                stationBG.setBackgroundResource(R.drawable.station_logo);
            }
        }catch(Exception ex){

        }
    }
    public void back(View v){
        // Calling overridePendingTransition right after finish replaces the exit animation with
        // the slide-back pair.
        finish();
        overridePendingTransition(R.anim.left_to_right2, R.anim.right_to_left2);
    }
    /**
     * Loads the stored location flag into the switch, true if it was never saved, without calling
     * MainActivity.
     */
    public void updateLocation(){
        SharedPreferences setting_data = PreferenceManager.getDefaultSharedPreferences(this);
        boolean location=setting_data.getBoolean("location", true);

        ToggleButton locationSwitch=(ToggleButton)findViewById(R.id.location_switch);
        locationSwitch.setChecked(location);
    }
    public void updateSubText(String lang){
        TextView subText=(TextView)findViewById(R.id.language_sub);
        // Null or empty shows English. Codes other than en, sp and fr leave the previous text
        // unchanged, so "de" keeps whatever was shown.
        if(lang==null||lang.isEmpty()) subText.setText("English");
        else if(lang.equals("en")) subText.setText("English");
        else if(lang.equals("sp")) subText.setText("Español");
        else if(lang.equals("fr")) subText.setText("Français");
    }
    /**
     * Opens the language screen with a slide transition; clickAccount and clickPreference do the
     * same for their screens.
     */
    public void clickLanguage(View v){
        Intent i = new Intent(this, LanguageSettings.class);
        startActivity(i);
        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
    }
    public void clickAccount(View v){
        Intent i = new Intent(this, AccountSetting.class);
        startActivity(i);
        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
    }
    public void clickPreference(View v){
        Intent i = new Intent(this, PreferenceSettings.class);
        startActivity(i);
        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
    }
    /**
     * Sets the process default locale and MainActivity's base-context resource configuration to
     * lang. It saves lang under "language" with a blocking commit, then reads this screen's title,
     * location and language labels from resources again and updates the sub text.
     */
    public void updateLanguage(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        MainActivity.main.getBaseContext().getResources().updateConfiguration(
                config,
                MainActivity.main.getBaseContext().getResources().getDisplayMetrics()
        );
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("language",lang);
        editor.commit();


        TextView settingTitle=(TextView)findViewById(R.id.setting_title);
        settingTitle.setText(getResources().getString(R.string.action_settings));

        TextView location=(TextView)findViewById(R.id.location_str);
        location.setText(getResources().getString(R.string.location));


        TextView language=(TextView)findViewById(R.id.language_str);
        language.setText(getResources().getString(R.string.language));
        updateSubText(lang);

    }
    /**
     * The toggle has already changed by the time this runs, so isChecked is the new choice. It is
     * saved under "location", passed to MainActivity.main.selectLocation and announced in a short
     * toast with the enabled or disabled string.
     */
    public void switchLocation(View v){
        SharedPreferences setting_data = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = setting_data.edit();
        boolean action = ((ToggleButton)v).isChecked();
        editor.putBoolean("location",action);
        editor.commit();
        MainActivity.main.selectLocation(action);
        String enabled;
        if(action){
            enabled=getResources().getString(R.string.enabled);
        }
        else{
            enabled=getResources().getString(R.string.disabled);

        }
        Toast.makeText(this,getResources().getString(R.string.location_detect)+" "+enabled,Toast.LENGTH_SHORT).show();
    }
    /**
     * The toggle has already flipped: checked now means playing and shows the pause drawable.
     * makeDataCall receives the opposite, so a tap from paused to playing passes false.
     */
    public void clickPlayPause(View v) {

        ToggleButton bgPlayPause=((ToggleButton)v);
        if(bgPlayPause.isChecked()) {
            bgPlayPause.setBackgroundResource(R.drawable.barpausebutton1);
        }
        else {
            bgPlayPause.setBackgroundResource(R.drawable.barplaybutton1);
        }
        MainActivity.main.makeDataCall(!bgPlayPause.isChecked());
    }
    /**
     * Syncs the checked state and its background drawable.
     */
    public void updateBGPlay(){
        ToggleButton bgPlayPause=((ToggleButton)findViewById(R.id.playbutton));
        // Checked mirrors MainActivity.main.playing, the same source initButton uses, so calling
        // this after a state change elsewhere brings the screen back in line.
        bgPlayPause.setChecked(MainActivity.main.playing);
        bgPlayPause.setBackgroundResource(bgPlayPause.isChecked() ? R.drawable.barpausebutton1 : R.drawable.barplaybutton1);
    }
}
