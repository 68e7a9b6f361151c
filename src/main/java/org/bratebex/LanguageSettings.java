/*
 * Stores the chosen language code on MainActivity.main, has both MainActivity and SettingMain
 * apply it, then closes with the same slide animation as the back button.
 */
package org.bratebex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Language choice; each row's tag holds its code (en, sp, fr).
 */
public class LanguageSettings extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language_settings);
	}

	public void selectLanguage(View v) {
		// The tag must be a String, or this cast throws.
		String code = (String) v.getTag();
		MainActivity.main.lang = code;
		MainActivity.main.updateLanguage(code);
		SettingMain.setting.updateLanguage(code);
		back(v);
	}

	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.left_to_right2, R.anim.right_to_left2);
	}
}
