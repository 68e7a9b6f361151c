package org.bratebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Asks how to call the station; returns "result" true for a phone call, false otherwise.
 */
public class ListeningMethod extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listening_method);
	}

	public void phoneCall(View v) {
		answer(true);
	}

	public void noPhoneCall(View v) {
		answer(false);
	}

	private void answer(boolean phone) {
		setResult(RESULT_OK, new Intent().putExtra("result", phone));
		finish();
	}
}
