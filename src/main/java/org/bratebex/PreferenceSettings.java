/*
 * Lets the user pick one of three options, highlighting the chosen row and showing its check mark.
 * Each pick is saved under "option" in the default shared preferences and passed to
 * MainActivity.main.selectOption. On open, the saved choice is restored, and option 2 is used when
 * the key is missing or holds any other value. A toggle mirrors MainActivity's playing state and
 * switches data-call playback through MainActivity.
 */
package org.bratebex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ToggleButton;

public class PreferenceSettings extends Activity {


    View option1Chk, option2Chk, option3Chk;
    View option1V, option2V, option3V;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_settings);

        option1V = findViewById(R.id.option1);
        option2V = findViewById(R.id.option2);
        option3V = findViewById(R.id.option3);
        option1Chk = findViewById(R.id.option1_chk);
        option2Chk = findViewById(R.id.option2_chk);
        option3Chk = findViewById(R.id.option3_chk);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing key reads as 0 and falls through to option 2. Restoring runs the normal select
        // path, so it also re-saves the value and forwards it to MainActivity.
        int option = preferences.getInt("option", 0);
        if (option == 1) {
            selectOption1(null);
        } else if (option == 2) {
            selectOption2(null);
        } else if (option == 3) {
            selectOption3(null);
        } else {
            selectOption2(null);
        }

       	ToggleButton bgPlayPause = ((ToggleButton)findViewById(R.id.playbutton));
        // Requires MainActivity.main to be set when this screen opens.
        bgPlayPause.setChecked(MainActivity.main.playing);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem settingsItem = menu.findItem(R.id.action_settings);
        settingsItem.setVisible(false);
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }

    public void back(View v) {
        finish();
    }

    /**
     * All three rows are reset before one is highlighted, so exactly one shows as selected.
     */
    public void clearSelection() {
        option1V.setBackgroundResource(R.color.unselected);
        option2V.setBackgroundResource(R.color.unselected);
        option3V.setBackgroundResource(R.color.unselected);
        option1Chk.setVisibility(View.GONE);
        option2Chk.setVisibility(View.GONE);
        option3Chk.setVisibility(View.GONE);
    }

    public void selectOption1(View v) {
        clearSelection();
        option1V.setBackgroundResource(R.color.selected);
        option1Chk.setVisibility(View.VISIBLE);
        selectOption(1);
    }

    public void selectOption2(View v) {
        clearSelection();
        option2V.setBackgroundResource(R.color.selected);
        option2Chk.setVisibility(View.VISIBLE);
        selectOption(2);
    }

    public void selectOption3(View v) {
        clearSelection();
        option3V.setBackgroundResource(R.color.selected);
        option3Chk.setVisibility(View.VISIBLE);
        selectOption(3);
    }

    public void selectOption(int option) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("option", option);
        // commit writes synchronously, so the value is stored before MainActivity reacts to it.
        editor.commit();

        MainActivity.main.selectOption(option);
    }

    public void clickPlayPause(View v) {
        ToggleButton bgPlayPause = (ToggleButton)v;
        // When the click handler runs, the toggle has already flipped, so this passes the negation
        // of its new state. SettingMain is then refreshed.
        MainActivity.main.makeDataCall(!bgPlayPause.isChecked());
        SettingMain.setting.updateBGPlay();
    }
}
