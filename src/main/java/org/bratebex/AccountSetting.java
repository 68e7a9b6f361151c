/*
 * Shows the listener's account state and offers the matching action, reading it from the shared
 * MainActivity.main instance each time. onResume refreshes the text, so it catches changes made on
 * screens opened from here, such as Login. clickAccountButton logs out of Facebook or of the name
 * log-in, or opens Login, and then refreshes in place. Both methods check Facebook before name
 * data, so a listener with both shows as Facebook.
 */
package org.bratebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Account screen: shows whether the listener is known by Facebook, by first name or not at all,
 * and logs out or opens the log-in screen.
 */
public class AccountSetting extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_setting);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refresh here because returning from Login may have changed the log-in state.
		updateText();
	}

	private void updateText() {
		MainActivity main = MainActivity.main;
		TextView status = (TextView) findViewById(R.id.account_status);
		Button button = (Button) findViewById(R.id.account_button);
		if (main.logged && main.isFB) {
			status.setText(R.string.account_facebook);
			button.setText(R.string.account_log_out);
		} else if (main.isUserDataLogged()) {
			status.setText(getResources().getString(R.string.account_name, main.firstname));
			button.setText(R.string.account_log_out);
		} else {
			status.setText(R.string.account_none);
			button.setText(R.string.account_log_in);
		}
	}

	public void clickAccountButton(View v) {
		MainActivity main = MainActivity.main;
		if (main.logged && main.isFB) {
			main.setFBLogout();
		} else if (main.isUserDataLogged()) {
			main.logoutUserData();
		} else {
			startActivity(new Intent(this, Login.class));
			// Returns without refreshing; onResume refreshes once Login finishes and this screen
			// comes back.
			return;
		}
		updateText();
	}

	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.left_to_right2, R.anim.right_to_left2);
	}
}
