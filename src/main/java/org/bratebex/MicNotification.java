package org.bratebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Notice that speaking to the host needs the listener's name; offers the log-in screen.
 */
public class MicNotification extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mic_notification);
	}

	public void openLogin(View v) {
		startActivity(new Intent(this, Login.class));
		finish();
	}

	public void close(View v) {
		finish();
	}
}
