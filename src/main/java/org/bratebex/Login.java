/*
 * Lets the listener identify by a trimmed first name or by Facebook, or skip; each path hands its
 * result to MainActivity.main and finishes. The Facebook path shows MainActivity's loading state
 * until the session callback reports an error or an open session.
 */
package org.bratebex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Session;

/**
 * Log-in screen: the listener gives a first name, signs in with Facebook, or skips.
 */
public class Login extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
	}

	public void sendName(View v) {
		String name = ((EditText) findViewById(R.id.first_name)).getText().toString().trim();
		// A blank or all-space name is rejected with a toast and the screen stays open.
		if (name.isEmpty()) {
			Toast.makeText(this, getResources().getString(R.string.name_required), Toast.LENGTH_SHORT).show();
			return;
		}
		MainActivity.main.sendSurveyData(name);
		finish();
	}

	public void loginFacebook(View v) {
		MainActivity.main.runLoading();
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, Exception exception) {
				// Any other callback state, neither an error nor opened, does nothing, so the
				// screen and the loading state stay until a later callback.
				if (exception != null) {
					MainActivity.main.stopLoading2();
					Toast.makeText(Login.this, "Error: " + exception.getMessage(), Toast.LENGTH_LONG).show();
				} else if (session.isOpened()) {
					MainActivity.main.sendFBAccessToken(session.getAccessToken(), session.getUserId());
					MainActivity.main.stopLoading2();
					finish();
				}
			}
		});
	}

	public void skip(View v) {
		MainActivity.main.saveSkip(true);
		finish();
	}
}
