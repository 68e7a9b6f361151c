/*
 * Runs the main screen for a station's live audio: the play button streams it through
 * RadioJarPlayer, and speaking to the host switches to a SIP call through the bound PJSUAService.
 * The playing, calling, loading, processing, queued and onair flags are shared by all the panel
 * and playback methods, so each toggle reads them and then rewrites them. Listener identity comes
 * from a Facebook session or a survey first name and is sent through RTAPI, with per-user tokens
 * cached on external storage or in preferences. runLoading and stopLoading show and hide a
 * spinning overlay and track curState. onCreate must run first, because it builds the preferences
 * editor, player, service binding and views that nearly every other method uses.
 */
package org.bratebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.util.hardware.HeadsetPlugReceiver;
import org.util.network.NetworkUtility;
import org.util.others.ImageLoadTask;
import org.util.rtapi.RTAPI;

public class MainActivity extends Activity {
	/**
	 * Static handle to the live instance, set in onCreate; updateLanguage, stopLoading and
	 * stopPlayButton reach views and the UI thread through it rather than through this.
	 */
	public static MainActivity main;
	public static String queueMsgs;
	private RotateAnimation anim;
	public ImageView iv;
	private TextView animLabel;
	private TextView title;
	private TextView caption;
	private TextView caption1;
	private TextView infoPanel;
	private Bitmap background;
	protected JSONObject rtapi_data;
	/**
	 * Set by sendInfoToAPI or a stored account and cleared on logout; speakToHostProcess uses it
	 * to decide whether the listener can join the queue without entering a name.
	 */
	public boolean logged = false;
	public String cookie;
	public Chronometer stopwatch;
	/**
	 * Set by runLoading(String, short) and cleared on network loss; makeVoiceCall uses it to
	 * decide whether there is a spinner to stop.
	 */
	public boolean loading = false;
	/**
	 * Blocks makePJSUACall and speakToHostProcess while a step is in progress; runLoading(String)
	 * sets it and the stopLoading variants clear it.
	 */
	public boolean processing = false;
	public String lang;
	private View volumeControl;
	protected String radiojarMount;
	/**
	 * True while either the stream or the SIP call is active as far as the UI knows; the play
	 * button icon, the back key and the speak-to-host panels all follow it.
	 */
	public boolean playing = false;
	// Image Loading variables
	private ImageView stationBG;
	// Touch Variables
	static final int MIN_DISTANCE = 50;
	/**
	 * Y positions of the last ACTION_DOWN and ACTION_UP on the info panel, compared against
	 * MIN_DISTANCE to detect a downward swipe.
	 */
	private float y1 = 0, y2 = 0;
	/**
	 * Handler created on the UI thread in onCreate; the spinner show and hide steps are posted
	 * through it, so runLoading must not be called before onCreate reaches that point.
	 */
	private Handler ui;
	private Dialog dialog;
	private Dialog onairDialog;
	// HeadSetPlug
	private HeadsetPlugReceiver headsetPlugReceiver;
	// QueuePanel
	private View speakToHost;
	private View queuePanel;
	private View onairPanel;
	private View onairgridPanel;
	private TextView speaktohostLabel;
	public boolean speakToHostFlag;
	/**
	 * Static switch shared with other screens; nothing in this class changes it.
	 */
	public static boolean notifAllowed = true;
	// Timeout for network call
	private final int TIME_OUT = 30000;
	// Loading dialog
	public TransparentProgressDialog loadDialog = null;
	// RadioJar variables
	protected RadioJarPlayer rjPlayer;
	/**
	 * Watches system settings so the SIP transmit level follows the voice call volume;
	 * unregistered in onDestroy.
	 */
	public SettingsContentObserver mSettingsContentObserver;

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session is only opened when nothing is playing, so returning to a screen
		// that kept playing in the background does not start a second session.
		if (!playing) { // START ONLY WHEN IT'S NOT PLAYING
			String flurryID = getResources().getString(R.string.flurry_id);
			FlurryAgent.onStartSession(this, flurryID);
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			// Clears the marker that onPause set while audio was playing or disconnecting.
			if (checkPause) {
				checkPause = false;
			}
		} catch (Exception e) {
		}
	}

	private PJSUAService pjsuaService;

	public boolean sendingSurvey, loadToQueue;

	@Override
	public void onPause() {
		try {
			super.onPause();
			// Stores the listened time in whole seconds: base minus now is negative while the
			// chronometer runs, so with base 1,000,000 ms and now 1,090,000 ms the value is
			// abs(-90,000 / 1000) = 90.
			editor.putLong("elapsedTime",
					Math.abs((stopwatch.getBase() - SystemClock.elapsedRealtime()) / 1000));
			editor.commit();
			// Marks a pause that happened while audio was playing or while a disconnect was in
			// progress.
			if (playing || curState == DISCON) {
				checkPause = true;
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStop() {
		try {
			super.onStop();
			// While audio keeps playing in the background, the analytics session and the timer are
			// left alone so they survive until playback ends.
			if (!playing) {
				FlurryAgent.onEndSession(this);
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean restarting;

	@Override
	protected void onDestroy() {
		try {
			// Teardown runs in reverse of onCreate: observer, service binding, RTAPI refresh and
			// listener jobs, then the headset receiver after super.
			if (mSettingsContentObserver != null) {
				getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
			}
			try {
				// The back key path unbinds before finish, so a second unbind here throws
				// IllegalArgumentException, which is caught and ignored.
				unbindService(mConnection);
			} catch (IllegalArgumentException e) {
				// Already unbound by the back key.
			}
			if (rtapi != null) {
				rtapi.deactivateRefresh();
				rtapi.deactivateUpdate();
				rtapi.deactivateListenerUpdate();
				rtapi.stopListener2();
			}
			super.onDestroy();
			if (headsetPlugReceiver != null) {
				unregisterReceiver(headsetPlugReceiver);
				headsetPlugReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean checkPause = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				System.out.println("KEY BACK");
				// With audio playing and no step in progress, the back key sends the task to the
				// background instead of closing, so playback continues.
				if (playing && !processing) {
					checkPause = false;
					moveTaskToBack(true);
					return true;
				} else {
					// Otherwise every timer, the stopwatch and the headset receiver are released,
					// and the SIP service is stopped and unbound before finish; the receiver field
					// is nulled so onDestroy does not unregister it twice.
					if (timer != null) {
						timer.cancel();
						timer.purge();
						timer = null;
					}
					if (networkCheck != null) {
						networkCheck.cancel();
						networkCheck.purge();
					}
					if (stopwatch != null) {
						stopwatch.stop();
					}
					if (headsetPlugReceiver != null) {
						unregisterReceiver(headsetPlugReceiver);
						headsetPlugReceiver = null;
					}
					if (networkCheck != null) {
						networkCheck.cancel();
						networkCheck.purge();
					}
					stopService(serviceIntent);
					unbindService(mConnection);
					finish();
				}
			} else if (keyCode == KeyEvent.KEYCODE_HOME) {
				// Saves the chronometer base divided by 1000 under the same key onPause uses.
				editor.putLong("elapsedTime", Math.abs(stopwatch.getBase() / 1000));
				editor.commit();
			}
		} catch (Exception e) {
		}
		// Still reached after finish, so the framework also sees the key.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Performs a blocking HTTP GET with 30-second connect and read timeouts and returns the body
	 * decoded as UTF-8; network errors from execute propagate to the caller.
	 */
	public String GET(String url) throws Exception {
		String result = null;
		HttpGet get = new HttpGet(url);
		// Parameter for timeout pop-up
		HttpParams myParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(myParams, TIME_OUT);
		HttpConnectionParams.setSoTimeout(myParams, TIME_OUT);
		HttpClient httpclient = new DefaultHttpClient(myParams);
		HttpResponse httpResponse = httpclient.execute(get);
		InputStream inputStream = httpResponse.getEntity().getContent();
		if (inputStream != null) {
			try {
				// Each line read gets a newline appended, so a body "a\r\nb" comes back as
				// "a\nb\n".
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
						"utf-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				inputStream.close();
				result = sb.toString();
			} catch (Exception e) {
				// A read failure shows a toast on the UI thread and leaves the result null, so
				// callers must handle null.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(MainActivity.this, "Error retrieving data from API",
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		return result;
	}

	/**
	 * Switches the app locale, stores it under "language", and reloads the two translated strings
	 * that are set in code; everything else picks up the locale only when it is next inflated.
	 */
	public void updateLanguage(String lang) {
		FlurryAgent.logEvent("UPDATE LANGUAGE");
		Locale locale = new Locale(lang);
		// Changing the JVM default locale together with the resources configuration keeps
		// formatted text and resource lookups in the same language.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		main.getBaseContext().getResources()
				.updateConfiguration(config, main.getBaseContext().getResources().getDisplayMetrics());
		editor.putString("language", lang);
		editor.commit();
		// This is where title is first looked up, so onCreate must call updateLanguage before it
		// attaches the title touch listener.
		title = (TextView) findViewById(R.id.stationname_display);
		caption1 = (TextView) findViewById(R.id.caption1);
		caption1.setText(getResources().getString(R.string.caption1));
		infoPanel = (TextView) findViewById(R.id.infopanel_str);
		infoPanel.setText(getResources().getString(R.string.info_str));
	}

	/**
	 * Listening method chosen in preferences; onCreate loads it with a default of 1, and the value
	 * 3 skips the popup that offers a data call.
	 */
	public int option = -1;

	/**
	 * Handles the voice call button: it stops any SIP call and stream, or a pending spinner,
	 * resets the play button and panels, then either shows the ListeningMethod chooser or dials
	 * the station number.
	 */
	public void makeVoiceCall(View view) {
		try {
			// pjsuaService is only set once the binding connects; before that this throws
			// NullPointerException and lands in the outer catch, which shows an error toast.
			if (pjsuaService.isProcessing()) {
				Toast.makeText(this, getResources().getString(R.string.processing_message),
						Toast.LENGTH_SHORT).show();
			} else {
				FlurryAgent.logEvent("CLICKED VOICE CALL OPTION");
				Button playButton = (Button) findViewById(R.id.playbutton);
				try {
					// Stops the SIP call and the stream together and stores the elapsed time
					// exactly as pausePlayer does.
					if (calling && playing) {
						pjsuaService.stop();
						rjPlayer.pause();
						displayVolumeControl();
						playing = false;
						pjsuaService.setTimerValue(stopwatch.getBase());
						editor.putLong("elapsedTime", Math.abs(stopwatch.getBase() / 1000));
						editor.commit();
						stopwatch.stop();
					} else if (loading) {
						stopLoading(LOADING);
					}
				} catch (Exception e) {
					Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
				playing = false;
				playButton.setBackgroundResource(R.drawable.playbutton1);
				displayVolumeControl();
				// flag is only true until the first onActivityResult, so the chooser appears at
				// most once per activity instance; after that, or with option 3, the button dials
				// directly.
				if (flag && option != 3) {
					FlurryAgent.logEvent("POPUP DATA OPTION");
					Intent i = new Intent(this, ListeningMethod.class);
					startActivityForResult(i, REQUEST_CODE);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				} else {
					FlurryAgent.logEvent("VOICE CALL");
					Intent intent = new Intent(Intent.ACTION_CALL);
					// ACTION_CALL places the call without a dialer confirmation step.
					intent.setData(Uri.parse("tel:" + directNo));
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Click handler that only unchecks the play toggle and clears the playing flag, without
	 * touching the player or the SIP service.
	 */
	public void makeDataCall(View view) {
		FlurryAgent.logEvent("CLICKED DATA CALL OPTION");
		ToggleButton playButton = (ToggleButton) findViewById(R.id.playbutton);
		playButton.setChecked(false);
		playing = false;
	}

	/**
	 * Offers a text share of the app's store page link, built from the package name, with the
	 * station name as subject.
	 */
	public void showPopup(View view) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		String stationname = getResources().getString(R.string.stationname);
		share.putExtra(Intent.EXTRA_TEXT,
				"https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
		share.putExtra(Intent.EXTRA_SUBJECT, stationname);
		startActivity(Intent.createChooser(share, "Share with"));
	}

	public void showSettings(View view) {
		FlurryAgent.logEvent("CLICKED SETTING BUTTON");
		Intent i = new Intent(this, SettingMain.class);
		startActivity(i);
		overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
	}

	/**
	 * Lets the user type a SIP address that makePJSUACall then uses in place of the address built
	 * from the DID and server; an empty entry falls back to the built address.
	 */
	public void showSip(View view) {
		final EditText txtUrl = new EditText(this);
		txtUrl.setText(sipURLDebug);
		new AlertDialog.Builder(this).setTitle("SIP Address").setMessage("Input SIP Address here!")
				.setView(txtUrl)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						sipURLDebug = txtUrl.getText().toString();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled
					}
				}).show();
	}

	/**
	 * Forces the playing flag before calling makeCall, which picks its branch from that flag: with
	 * false and the stream idle, makeCall starts the stream.
	 */
	public void makeDataCall(boolean checked) {
		Button playbutton = (Button) findViewById(R.id.playbutton);
		playing = checked;
		makeCall(playbutton);
	}

	public void makeCall2() {
		Button playbutton = (Button) findViewById(R.id.playbutton);
		makeCall(playbutton);
	}

	/**
	 * Pauses the stream, resets the button and panels, and stores the chronometer base both in the
	 * SIP service and as elapsed seconds before stopping the stopwatch.
	 */
	public void pausePlayer() {
		FlurryAgent.logEvent("DATA CALL PAUSED");
		playing = false;
		((Button) findViewById(R.id.playbutton)).setBackgroundResource(R.drawable.playbutton1);
		rjPlayer.pause();
		playing = false;
		calling = false;
		displayVolumeControl();
		pjsuaService.setTimerValue(stopwatch.getBase());
		editor.putLong("elapsedTime", Math.abs(stopwatch.getBase() / 1000));
		editor.commit();
		stopwatch.stop();
	}

	/**
	 * Same as pausePlayer but leaves the panels alone, for use just before a SIP call replaces the
	 * stream.
	 */
	public void pausePlayer2() {
		FlurryAgent.logEvent("DATA CALL PAUSED");
		playing = false;
		((Button) findViewById(R.id.playbutton)).setBackgroundResource(R.drawable.playbutton1);
		rjPlayer.pause();
		playing = false;
		calling = false;
		pjsuaService.setTimerValue(stopwatch.getBase());
		editor.putLong("elapsedTime", Math.abs(stopwatch.getBase() / 1000));
		editor.commit();
		stopwatch.stop();
	}

	/**
	 * Routes audio to the speaker unless a wired headset is in, then starts the stream and marks
	 * it as calling and playing so the speak-to-host button becomes active.
	 */
	public void playPlayer() {
		if (!audioManager.isWiredHeadsetOn()) {
			audioManager.setSpeakerphoneOn(true);
		}
		headsetPlugReceiver.setAudioManager(audioManager);
		rjPlayer.play();
		calling = true;
		playing = true;
		processing = false;
		initialSpeakToHost();
		FlurryAgent.logEvent("MAKE DATA CALL");
	}

	/**
	 * Play button handler. Without network it resets state if something was active, otherwise it
	 * shows a toast. With network, an idle player and playing already true it hands over to
	 * makePJSUACall, which then disconnects; an idle player and playing false starts the stream; a
	 * running player is paused.
	 */
	public void makeCall(View view) {
		Button play = (Button) view;
		if (!NetworkUtility.isNetworkAvailable(this)) {
			try {
				if (loading || playing) {
					loading = false;
					playing = false;
					calling = false;
					stopwatch.stop();
					// Also stops the RTAPI listener so queue updates end with playback.
					stopListener();
					stopLoading(LOADING);
				} else {
					Toast.makeText(this, getResources().getString(R.string.network_con),
							Toast.LENGTH_SHORT).show();
				}
				play.setBackgroundResource(R.drawable.playbutton1);
				displayVolumeControl();
			} catch (Exception e) {
				Toast.makeText(this, "ERROR CHECKING NETWORK: " + e.getMessage(), Toast.LENGTH_LONG)
						.show();
				e.printStackTrace();
			}
		} else {
			if (!rjPlayer.isPlaying()) {
				if (playing) {
					makePJSUACall();
				} else {
					// The spinner is shown before play starts; some other step is expected to call
					// stopLoading once the stream is ready.
					runLoading(getResources().getString(R.string.loading), LOADING);
					play.setBackgroundResource(R.drawable.pausebutton1);
					playPlayer();
				}
			} else {
				pausePlayer();
				stopListener();
			}
		}
	}

	/**
	 * Stores the listening method both in memory and in preferences so makeVoiceCall and later
	 * launches agree.
	 */
	public void selectOption(int option) {
		FlurryAgent.logEvent("UPDATE PREFERENCE");
		this.option = option;
		editor.putInt("option", option);
		editor.commit();
	}

	public void selectLocation(boolean switchAction) {
		FlurryAgent.logEvent("UPDATE LOCATION");
		editor.putBoolean("location", switchAction);
		editor.commit();
	}

	/**
	 * Registers the headset receiver and sets up the voice call audio path; the volume keys then
	 * control the voice call stream, which is also the stream SettingsContentObserver reads.
	 */
	public void initAudioSettings() {
		headsetPlugReceiver = new HeadsetPlugReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headsetPlugReceiver, intentFilter);
		audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		if (!audioManager.isWiredHeadsetOn()) {
			audioManager.setSpeakerphoneOn(true);
		}
		headsetPlugReceiver.setAudioManager(audioManager);
	}

	/**
	 * Slides the info panel up or down; its height is first set to the caption panel plus the
	 * bottom panel, so it covers exactly those two areas.
	 */
	public void showInfo(boolean visible) {
		View infoView = findViewById(R.id.info_panel);
		View captionPanel = findViewById(R.id.caption_panel);
		View bottomPanel = findViewById(R.id.bottom_panel);
		// Before the first layout pass both heights are 0, as they are when onCreate calls this,
		// which gives the hidden panel a height of 0.
		infoView.getLayoutParams().height = captionPanel.getHeight() + bottomPanel.getHeight();
		if (visible) {
			FlurryAgent.logEvent("SHOW INFO");
			Animation slide = AnimationUtils.loadAnimation(infoView.getContext(), R.anim.slideup);
			infoView.startAnimation(slide);
			infoView.setVisibility(View.VISIBLE);
		} else {
			Animation slide = AnimationUtils.loadAnimation(infoView.getContext(), R.anim.slidedown);
			infoView.startAnimation(slide);
			infoView.setVisibility(View.GONE);
		}
	}

	// Applies station data received from the API, then refreshes the screen
	public void updateData(boolean speakToHostFlagV, String captionV, String infoV, String titleV,
			String radiojarMountV, String imgURLV, boolean radioJarEnabledV, String altURLV) {
		try {
			// A change in whether speaking to the host is allowed restarts the stream before the
			// new settings are stored.
			if (speakToHostFlagV != speakToHostFlag) {
				rjPlayer.restart();
			}
			speakToHostFlag = speakToHostFlagV;
			captionStr = captionV;
			infoStr = infoV;
			titleStr = titleV;
			radiojarMount = radiojarMountV;
			rjPlayer.setRadiojarEnabled(radioJarEnabledV, altURLV);
		} catch (Exception e) {
		}
		// The view update runs on the UI thread, so this overload can be called from network
		// threads.
		updateData(imgURLV);
	}

	public void updateData(final String imageurl) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When the speak-to-host panel cannot be reset, the whole update stops here; every
				// later step has its own catch, so one bad field does not skip the others.
				try {
					initialSpeakToHost();
				} catch (Exception e1) {
					e1.printStackTrace();
					return;
				}
				try {
					if (radiojarMount != null && !radiojarMount.isEmpty()) {
						rjPlayer.setSource(radiojarMount);
					}
				} catch (Exception e) {
				}
				try {
					// The literal text "null", trimmed and in any case, counts as missing, so an
					// API that serialises null as text leaves the old title in place.
					if (!titleStr.isEmpty() && !titleStr.trim().equalsIgnoreCase("null")) {
						title.setText(titleStr);
						saveStationName();
					}
				} catch (Exception e) {
				}
				try {
					if (!captionStr.isEmpty() && !captionStr.trim().equalsIgnoreCase("null")) {
						caption1.setText(captionStr);
					} else {
						// Without a caption from the API, the caption is built from two translated
						// fragments around the current station title.
						caption1.setText(getResources().getString(R.string.metadata_p1) + " "
								+ title.getText() + " "
								+ getResources().getString(R.string.metadata_p2));
					}
				} catch (Exception e) {
				}
				try {
					if (!infoStr.isEmpty() && !infoStr.trim().equalsIgnoreCase("null")) {
						infoPanel.setText(infoStr);
					}
				} catch (Exception e) {
				}
				try {
					// The image is only fetched when the URL differs from the last one applied,
					// ignoring case, so repeated updates with the same URL do not download it
					// again.
					if (imageurl != null && !imageurl.isEmpty()
							&& !imageurl.equalsIgnoreCase(imgURL)) {
						imgURL = imageurl;
						ImageLoadTask task = new ImageLoadTask(MainActivity.this, imgURL, stationBG,
								caption, preferences.getString("station_bg", "default"));
						task.execute(null, null);
					}
				} catch (Exception e) {
					// Do nothing
				}
			}
		});
	}

	/**
	 * Loads a bitmap saved in the app's private files under the given name into the station logo,
	 * restores the last metadata caption, and returns the "station_bg" preference, which defaults
	 * to "default"; it returns null only if something outside the file read fails.
	 */
	public String getImageBitmap(Context context, String name) {
		String fileName = null;
		try {
			background = null;
			SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
			try {
				FileInputStream fis = context.openFileInput(name);
				// A missing or unreadable file is ignored, which leaves background null and the
				// logo unchanged.
				background = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (Exception e) {
			}
			if (background != null) {
				stationBG.setImageBitmap(background);
			}
			if (!myPreference.getString("metadata", "").isEmpty()) {
				caption.setText(myPreference.getString("metadata", ""));
			}
			fileName = myPreference.getString("station_bg", "default");
		} catch (Exception e) {

		}
		return fileName;
	}

	/**
	 * Scales by the physical horizontal dpi against the 160 dpi baseline rather than by the
	 * density bucket: 10 dp on a 320 dpi screen gives round(10 × 2.0) = 20 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	public void showInfo(View view) {
		showInfo(true);
	}

	public void closeInfo(View view) {
		showInfo(false);
	}

	private String getAPILink() {
		return "http://dev-rtapi.radio.example/api/Login/create?data={%22handler%22:%22listener%22}";
	}

	private String getAPILink2() {
		// The DID string is appended directly to the base link.
		String apiLink = getResources().getString(R.string.api_link2);
		String callDID = getResources().getString(R.string.did);
		return apiLink + callDID;
	}

	/**
	 * Shows a short centred toast from any thread by posting it to the UI thread.
	 */
	public void displayMessage(final String msgs) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(MainActivity.this, msgs, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	public void speaktohost(View view) {
		try {
			speakToHostProcess();
		} catch (Exception e) {
			displayMessage("Error in speaktohost: " + e.getMessage());
		}
	}

	/**
	 * Opens the queue message screen only while speaking to the host is allowed.
	 */
	public void showScreenMessage() {
		if (speakToHostFlag) {
			Intent i = new Intent(this, QueueMessage.class);
			startActivity(i);
		}
	}

	/**
	 * Only proceeds when no step is in progress, speaking to the host is allowed, and the stream
	 * and call flags are both set.
	 */
	public void speakToHostProcess() {
		if (!processing && speakToHostFlag && calling && playing) {
			// The token check reads from the network, so it runs off the UI thread; the rest
			// continues on the UI thread once it is done.
			new Thread(new Runnable() {
				public void run() {
					checkFBTokenValidity();
					runOnUiThread(new Runnable() {
						public void run() {
							// loadToQueue tells the rest of the login flow that the listener is
							// heading for the queue; checkFBTokenValidity may already have cleared
							// it if the token check failed.
							loadToQueue = true;
							if (logged) {
								runLoading(getResources().getString(R.string.loading), LOADING);
								rtapi.callListenerCreate();
							} else if (!logged) {
								// A listener who is not logged in can still join the queue with a
								// survey first name; otherwise MicNotification is opened so one
								// can be entered.
								if (firstname != null && !firstname.isEmpty()) {
									runLoading(getResources().getString(R.string.loading), LOADING);
									rtapi.callListenerCreate();
								} else {
									Intent i = new Intent(MainActivity.this, MicNotification.class);
									startActivity(i);
								}
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Returns true only when there is an active Facebook session, the listener is logged in
	 * without a survey name, and the Graph reply has "success" set to true; every other path
	 * returns false, including when no check is made.
	 */
	private boolean checkFBTokenValidity() {
		boolean valid = false;
		Session session = Session.getActiveSession();
		if (session != null) {
			if (logged && (firstname == null || firstname.isEmpty())) {
				try {
					// Parameter for timeout pop-up
					HttpParams myParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(myParams, TIME_OUT);
					HttpConnectionParams.setSoTimeout(myParams, TIME_OUT);
					HttpClient httpclient = new DefaultHttpClient(myParams);
					// The access token travels in the query string of a POST; the call blocks, so
					// this must run off the UI thread, as speakToHostProcess does.
					HttpPost httppost = new HttpPost("https://graph.facebook.com/me?access_token="
							+ session.getAccessToken());
					HttpResponse response = httpclient.execute(httppost);
					String temp = EntityUtils.toString(response.getEntity());
					try {
						// A reply that is not JSON or lacks a boolean "success" throws here and is
						// treated as a logout, clearing logged and the cached identity.
						boolean success = new JSONObject(temp).getBoolean("success");
						if (!success) {
							resetBasicAtt();
							loadToQueue = false;
						} else {
							valid = true;
						}
					} catch (Exception e) {
						logged = false; // Not logged in if it is in error condition
						resetBasicAtt();
						loadToQueue = false;
					}
				} catch (Exception e) {
					displayMessage(e.getMessage());
				}
			}
		}
		return valid;
	}

	/**
	 * Used after the ListeningMethod chooser returns: true repeats the voice call button, and
	 * since onActivityResult has already cleared flag by then, the second pass dials.
	 */
	public void makeCall(boolean status) {
		if (status) {
			Button voicecall = (Button) findViewById(R.id.voicecall);
			makeVoiceCall(voicecall);
		}
	}

	/**
	 * Request code for the ListeningMethod chooser started from makeVoiceCall.
	 */
	public static int REQUEST_CODE = 11;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared on any result, including a cancel, so the chooser is never offered again in this
		// activity.
		flag = false;
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE) {
				if (option != 3) {
					if (data.hasExtra("result")) {
						makeCall(data.getExtras().getBoolean("result"));
					}
				}
			}
		}
	}

	/**
	 * Static spinner state, one of DISCON, LOADING or NONE; onPause reads it to detect a pause
	 * during a disconnect.
	 */
	public static short curState;

	/**
	 * Shows the spinner with a message and records why it is shown; DISCON also stops the SIP call
	 * and saves the elapsed time on the calling thread.
	 */
	public void runLoading(final String message, short action) {
		try {
			curState = action;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The 1 ms delay posts the view changes behind whatever the UI thread is
						// already handling, so they happen after that work finishes.
						MainActivity.this.ui.postDelayed(new Runnable() {
							public void run() {
								try {
									findViewById(R.id.station_loading).setVisibility(View.VISIBLE);
									animLabel.setText(message);
									iv.requestLayout();
									iv.setAnimation(anim);
									iv.startAnimation(anim);
								} catch (Exception e) {
								}
							}
						}, 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Set right away on the caller's thread, before the posted view changes have run.
			loading = true;
			if (action == DISCON) {
				// WHEN DISCONNECTING
				pjsuaService.stop();
				displayVolumeControl();
				playing = false;
				calling = false;
				pjsuaService.setTimerValue(stopwatch.getBase());
				editor.putLong("elapsedTime", Math.abs(stopwatch.getBase() / 1000));
				editor.commit();
				stopwatch.stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Spinner variant that also sets processing, which keeps makePJSUACall and speakToHostProcess
	 * from starting anything until a stop variant clears it.
	 */
	public void runLoading(final String message) {
		processing = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					MainActivity.this.ui.postDelayed(new Runnable() {
						public void run() {
							try {
								findViewById(R.id.station_loading).setVisibility(View.VISIBLE);
								animLabel.setText(message);
								iv.requestLayout();
								iv.setAnimation(anim);
								iv.startAnimation(anim);
							} catch (Exception e) {
							}
						}
					}, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Stops the spinner from a background thread, as fbLogout does; the stop and the state reset
	 * both happen later on the UI thread.
	 */
	public void stopLoading3() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					MainActivity.this.ui.postDelayed(new Runnable() {
						public void run() {
							try {
								processing = false;
								iv.clearAnimation();
								main.findViewById(R.id.station_loading).setVisibility(View.GONE);
								curState = NONE;
							} catch (Exception e) {
							}
						}
					}, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Stops the spinner straight away, so it must run on the UI thread; with DISCON it then
	 * presses the play button through makeCall to continue the disconnect.
	 */
	public void stopLoading(short action) {
		try {
			processing = false;
			iv.clearAnimation();
			main.findViewById(R.id.station_loading).setVisibility(View.GONE);
			curState = NONE;
			if (action == DISCON) {
				View play = findViewById(R.id.playbutton);
				makeCall(play);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows only the queue panel while a call is active; otherwise it falls back to the idle
	 * layout through cancelQueue.
	 */
	public void displayQueuePanel() {
		if (calling && playing) {
			queued = true;
			speakToHost.setVisibility(View.INVISIBLE);
			volumeControl.setVisibility(View.INVISIBLE);
			onairPanel.setVisibility(View.INVISIBLE);
			queuePanel.setVisibility(View.VISIBLE);
			onairgridPanel.setVisibility(View.INVISIBLE);
			processing = false;
		} else {
			cancelQueue(null);
		}
	}

	/**
	 * Shows the inactive speak-to-host look and hides the queue and on-air panels; it is used
	 * after playback stops.
	 */
	public void displayVolumeControl() {
		try {
			queued = false;
			speakToHost.setVisibility(View.VISIBLE);
			speakToHost.setBackgroundResource(R.drawable.speaktohost_bg0);
			speaktohostLabel.setBackgroundResource(R.color.s2h_inactive);
			speaktohostLabel.setText(getResources().getString(R.string.notspeaktohost));
			queuePanel.setVisibility(View.INVISIBLE);
			onairPanel.setVisibility(View.INVISIBLE);
			onairgridPanel.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
		}
	}

	/**
	 * Leaves the queue or on-air state and restores the speak-to-host look; when speaking to the
	 * host is allowed it also runs restart3.
	 */
	public void cancelQueue(View v) {
		queued = false;
		onair = false;
		if (speakToHostFlag) {
			speakToHost.setBackgroundResource(R.drawable.speaktohost_bg);
			speaktohostLabel.setBackgroundResource(R.color.s2h_active);
			speaktohostLabel.setText(getResources().getString(R.string.speaktohost));
			speakToHost.setVisibility(View.VISIBLE);
			volumeControl.setVisibility(View.INVISIBLE);
			queuePanel.setVisibility(View.INVISIBLE);
			onairPanel.setVisibility(View.INVISIBLE);
			onairgridPanel.setVisibility(View.INVISIBLE);
			restart3();
		} else {
			speakToHost.setBackgroundResource(R.drawable.speaktohost_bg0);
			speaktohostLabel.setBackgroundResource(R.color.s2h_inactive);
			speaktohostLabel.setText(getResources().getString(R.string.notspeaktohost));
			speakToHost.setVisibility(View.VISIBLE);
			volumeControl.setVisibility(View.INVISIBLE);
			queuePanel.setVisibility(View.INVISIBLE);
			onairPanel.setVisibility(View.INVISIBLE);
			onairgridPanel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Plays the notification sound, switches to the on-air grid, and tells the listener they are
	 * on air.
	 */
	public void displayOnAir(View v) {
		playAudio();
		displayOnAirGrid(v);
		displayMessage("You're On Air with the host.");
	}

	public void playAudio() {
		// Each call creates its own player and releases it when the sound ends, so overlapping
		// calls do not share state.
		final MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.notif_audio);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mPlayer.start();
	}

	/**
	 * Ends the on-air state with a sound and a message, restores the active speak-to-host panel,
	 * and restarts the call through restart3.
	 */
	public void hangupOnAir(View v) {
		playAudio();
		queued = false;
		onair = false;
		displayMessage("You are no longer on air");
		onairPanel.setVisibility(View.INVISIBLE);
		speakToHost.setBackgroundResource(R.drawable.speaktohost_bg);
		speaktohostLabel.setText(getResources().getString(R.string.speaktohost));
		speaktohostLabel.setBackgroundResource(R.color.s2h_active);
		speakToHost.setVisibility(View.VISIBLE);
		volumeControl.setVisibility(View.INVISIBLE);
		queuePanel.setVisibility(View.INVISIBLE);
		onairgridPanel.setVisibility(View.INVISIBLE);
		restart3();
	}

	/**
	 * Leaves the queue and then shows the off-air dialog built in onCreate.
	 */
	public void endOnAir(View v) {
		cancelQueue(null);
		dialog.show();
	}

	/**
	 * Shows the on-air grid only during an active call; otherwise it falls back through
	 * cancelQueue.
	 */
	public void displayOnAirGrid(View v) {
		if (calling && playing) {
			onairgridPanel.setVisibility(View.VISIBLE);
			onairPanel.setVisibility(View.INVISIBLE);
			speakToHost.setVisibility(View.INVISIBLE);
			volumeControl.setVisibility(View.INVISIBLE);
			queuePanel.setVisibility(View.INVISIBLE);
			queued = false;
			onair = true;
		} else {
			cancelQueue(null);
		}
	}

	public boolean onair;
	public boolean queued;
	public boolean calling = false;

	/**
	 * Resets the speak-to-host area to match the flags, but does nothing while queued or on air so
	 * a refresh does not hide the queue or on-air panels.
	 */
	public void initialSpeakToHost() {
		if (!queued && !onair) {
			if (speakToHostFlag) {
				if (calling && playing) {
					speakToHost.setBackgroundResource(R.drawable.speaktohost_bg);
					speaktohostLabel.setBackgroundResource(R.color.s2h_active);
					speaktohostLabel.setText(getResources().getString(R.string.speaktohost));
				} else {
					speakToHost.setBackgroundResource(R.drawable.speaktohost_bg0);
					speaktohostLabel.setBackgroundResource(R.color.s2h_inactive);
					speaktohostLabel.setText(getResources().getString(R.string.notspeaktohost));
				}
				speakToHost.setVisibility(View.VISIBLE);
				volumeControl.setVisibility(View.INVISIBLE);
				queuePanel.setVisibility(View.INVISIBLE);
				onairPanel.setVisibility(View.INVISIBLE);
				onairgridPanel.setVisibility(View.INVISIBLE);
			} else {
				volumeControl.setVisibility(View.INVISIBLE);
				speakToHost.setBackgroundResource(R.drawable.speaktohost_bg0);
				speaktohostLabel.setBackgroundResource(R.color.s2h_inactive);
				speaktohostLabel.setText(getResources().getString(R.string.notspeaktohost));
				queuePanel.setVisibility(View.INVISIBLE);
				onairPanel.setVisibility(View.INVISIBLE);
				onairgridPanel.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Marks a restart and stops the SIP call; restarting is left set for other code to read.
	 */
	public void restart() {
		if (calling && playing) {
			restarting = true;
			pjsuaService.stop();
		}
	}

	/**
	 * During an active call, makePJSUACall takes its disconnect branch because playing is true,
	 * and makeDataCall(false) then starts the stream again.
	 */
	public void restart3() {
		if (calling && playing) {
			makePJSUACall();
			makeDataCall(false);
		}
	}

	public void restart2() {
		pjsuaService.play(sipURL);
	}

	/**
	 * Logs in with a survey first name: any cached token for that name is reused as the listener
	 * token and as the cookie, with a "|" appended, so token "t1" gives cookie "t1|".
	 */
	public void sendSurveyData(String firstname) {
		try {
			resetBasicAtt();
			this.firstname = firstname;
			if (firstname != null) {
				if (surveyTokens.get(firstname) != null) {
					listenerToken = surveyTokens.get(firstname);
					cookie = surveyTokens.get(firstname) + "|";
				}
				JSONObject survey = new JSONObject();
				survey.put("firstName", firstname);
				survey.put("lastName", "");
				survey.put("email", "");
				JSONObject surveyObject = new JSONObject();
				surveyObject.put("survey", survey);
				if (cookie != null && !cookie.isEmpty()) {
					surveyObject.put("persistenceCookie", cookie);
				}
				// Any failure before or inside the send resets the survey login and shows the
				// survey error.
				sendInfoToAPI(surveyObject, false);
			}
		} catch (Exception e) {
			resetSurveyAtts();
		}
	}

	/**
	 * Logs in through Facebook, reusing a cached listener token for the given id the same way
	 * sendSurveyData does for names.
	 */
	public void sendFBAccessToken(final String accesstoken, String fbID) {
		try {
			resetBasicAtt();
			this.fbID = fbID;
			// A null token or id skips the send and leaves the identity cleared by resetBasicAtt.
			if (accesstoken != null && (fbID != null)) {
				if (fbTokens.get(fbID) != null) {
					listenerToken = fbTokens.get(fbID);
					cookie = fbTokens.get(fbID) + "|";
				}
				JSONObject fbLogin = new JSONObject();
				fbLogin.put("fbToken", accesstoken);
				fbLogin.put("fbUid", fbID);
				JSONObject fbJSON = new JSONObject();
				fbJSON.put("facebook", fbLogin);
				if (cookie != null && !cookie.isEmpty()) {
					fbJSON.put("persistenceCookie", cookie);
				}
				sendInfoToAPI(fbJSON, true);
			}
		} catch (Exception e) {
			resetFBAtts();
		}
	}

	/**
	 * Clears the identity, stops the spinner, closes the Facebook session and shows the Facebook
	 * error.
	 */
	private void resetFBAtts() {
		resetBasicAtt();
		clearGUIStuffs();
		logoutFB();
		displayMessage(getResources().getString(R.string.fb_error));
	}

	private void resetSurveyAtts() {
		resetBasicAtt();
		clearGUIStuffs();
		sendingSurvey = false;
		displayMessage(getResources().getString(R.string.survey_error));
	}

	/**
	 * Shows the login spinner and marks it with loginLoading so that only stopLoading() or
	 * stopLoading2() hide it.
	 */
	public void runLoading() {
		processing = true;
		loginLoading = true;
		runLoading(getResources().getString(R.string.sending_fb), LOADING);
	}

	/**
	 * Only hides the spinner if it was shown by runLoading(), so a playback spinner is left alone.
	 */
	public void stopLoading() {
		if (loginLoading) {
			stopLoading(LOADING);
			processing = false;
			loginLoading = false;
		}
	}

	/**
	 * Same as stopLoading() but posted to the UI thread for callers on background threads.
	 */
	public void stopLoading2() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loginLoading) {
					stopLoading(LOADING);
					processing = false;
					loginLoading = false;
				}
			}
		});
	}

	private void resetBasicAtt() {
		listenerToken = null;
		cookie = null;
		firstname = null;
	}

	/**
	 * Stops the spinner with NONE, which does not press the play button, and clears the queue
	 * intent.
	 */
	private void clearGUIStuffs() {
		stopLoading(NONE);
		loadToQueue = false;
		processing = false;
	}

	/**
	 * Marks the listener as logged in before sending, then wraps the login object in a Listener
	 * create command for RTAPI.
	 */
	private void sendInfoToAPI(JSONObject object, boolean isFB) {
		try {
			logged = true;
			this.isFB = isFB;
			rtapi_data = object;
			if (isFB) {
				// getString on a nested object returns its JSON text, so the command embeds it
				// unquoted, for example
				// {"command":"Listener","method":"create","data":{"facebook":{"fbToken":...,"fbUid":...}}}.
				String toSend = "{\"command\":\"Listener\",\"method\":\"create\",\"data\":{\"facebook\":"
						+ object.getString("facebook") + "}}";
				// The Facebook command is always stored on rtapi but only sent right away while
				// playing; survey logins are always sent immediately.
				rtapi.setCommand(toSend);
				if (playing) {
					rtapi.callListenerCreate(toSend);
				}
			} else {
				String toSend = "{\"command\":\"Listener\",\"method\":\"create\",\"data\":{\"survey\":"
						+ object.getString("survey") + "}}";
				System.out.println(toSend);
				rtapi.callListenerCreate(toSend);
			}
		} catch (Exception e) {
			Toast.makeText(this, "Error Sending info: " + e.getMessage(), Toast.LENGTH_LONG).show();
			if (isFB) {
				resetFBAtts();
			} else {
				resetSurveyAtts();
			}
		}

	}

	/**
	 * Closes the active Facebook session and clears its cached token, if there is one that is
	 * still open.
	 */
	private void logoutFB() {
		Session session = Session.getActiveSession();
		if (session != null) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		}
	}

	/**
	 * Posts a Facebook logout to the API on a background thread, then clears the stored account
	 * and the skip choice; the spinner is stopped whether or not the post succeeded.
	 */
	private void fbLogout() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... param) {
				try {
					JSONObject facebooklogin = new JSONObject();
					facebooklogin.put("logout", 1);
					JSONObject holder = new JSONObject();
					holder.put("facebook", facebooklogin);
					// Includes the current cookie so the API can identify which listener session
					// to log out.
					holder.put("persistenceCookie", cookie);
					// Parameter for timeout pop-up
					HttpParams myParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(myParams, TIME_OUT);
					HttpConnectionParams.setSoTimeout(myParams, TIME_OUT);
					HttpClient httpclient = new DefaultHttpClient(myParams);
					String json = holder.toString();
					HttpPost httppost = new HttpPost(getResources().getString(R.string.api_link3));
					httppost.setHeader("Content-type", "application/json");
					StringEntity se = new StringEntity(json);
					se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
					// sets the post request as the resulting string
					httppost.setEntity(se);
					HttpResponse response = httpclient.execute(httppost);
					EntityUtils.toString(response.getEntity());
					logged = false;
					deleteFBAccount();
					saveSkip(false);
				} catch (Exception e) {
					displayMessage("Error " + e.getMessage());
				}
				stopLoading3();
				return null;

			}

		}.execute(null, null, null);
	}

	/**
	 * Clears logged at once, starts the background logout, shows the disconnect spinner and stops
	 * playback; fbLogout hides the spinner when it finishes.
	 */
	public void setFBLogout() {
		logged = false;
		fbLogout();
		runLoading("Disconnecting...");
		stopPlayButton();
	}

	/**
	 * A non-empty survey first name means the listener is identified by survey rather than
	 * Facebook.
	 */
	public boolean isUserDataLogged() {
		return firstname != null && !firstname.isEmpty();
	}

	public void logoutUserData() {
		logged = false;
		firstname = null;
		deleteSurveyAccount();
		saveSkip(false);
		// Disconnect if playing
		stopPlayButton();
	}

	/**
	 * Stops the SIP call and the stream on the UI thread, so it can be called from any thread, and
	 * stores the elapsed time like the other stop paths.
	 */
	public void stopPlayButton() {
		// Disconnect if playing
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Button play = (Button) findViewById(R.id.playbutton);
					pjsuaService.stop();
					rjPlayer.pause();
					playing = false;
					play.setBackgroundResource(R.drawable.playbutton1);
					displayVolumeControl();
					pjsuaService.setTimerValue(stopwatch.getBase());
					editor.putLong("elapsedTime", Math.abs(stopwatch.getBase() / 1000));
					editor.commit();
					stopwatch.stop();
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Facebook and survey accounts share the "token", "cookie" and "publicIP" keys, so saving one
	 * replaces the other's values.
	 */
	private void saveFBAccount(String fbID, String listenerToken, String cookie, String publicIP) {
		editor.putString("fbUser", fbID);
		editor.putString("token", listenerToken);
		editor.putString("cookie", cookie);
		editor.putString("publicIP", publicIP);
		editor.commit();
	}

	private void deleteFBAccount() {
		// Putting a null string removes the key, so later reads return their defaults.
		editor.putString("fbUser", null);
		editor.putString("token", null);
		editor.putString("cookie", null);
		editor.putString("publicIP", null);
		editor.commit();
	}

	/**
	 * A stored Facebook user only counts when checkFBTokenValidity also returns true; that check
	 * can make a blocking network call, so this method can block too.
	 */
	private boolean hasFBAccount() {
		SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		String fbUser = myPreference.getString("fbUser", "");
		boolean result = fbUser != null && !fbUser.trim().isEmpty() && checkFBTokenValidity();
		// On success the stored token, cookie and IP become the current identity.
		if (result) {
			logged = true;
			listenerToken = myPreference.getString("token", "");
			cookie = myPreference.getString("cookie", "");
			publicIP = myPreference.getString("publicIP", "");
		}
		return result;
	}

	private void saveSurveyAccount(String username, String listenerToken, String cookie, String publicIP) {
		editor.putString("surveyFirstname", username);
		editor.putString("token", listenerToken);
		editor.putString("cookie", cookie);
		editor.putString("publicIP", publicIP);
		editor.commit();
	}

	private void deleteSurveyAccount() {
		editor.putString("surveyFirstname", null);
		editor.putString("token", null);
		editor.putString("cookie", null);
		editor.putString("publicIP", null);
		editor.commit();
	}

	/**
	 * Unlike hasFBAccount, a stored survey name is accepted without any network check.
	 */
	private boolean hasSurveyAccount() {
		SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		String user = myPreference.getString("surveyFirstname", "");
		boolean result = user != null && !user.trim().isEmpty();
		if (result) {
			logged = true;
			listenerToken = myPreference.getString("token", "");
			cookie = myPreference.getString("cookie", "");
			publicIP = myPreference.getString("publicIP", "");
		}
		return result;
	}

	/**
	 * Persists whether the login step was skipped; both logout paths reset it to false so the
	 * login screen is offered again.
	 */
	public void saveSkip(boolean skip) {
		editor.putBoolean("skip", skip);
		editor.commit();
	}

	private boolean isSkipped() {
		SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		return myPreference.getBoolean("skip", false);
	}

	public Bitmap getBackground() {
		return background;
	}

	public void setBackground(Bitmap newBG) {
		background = newBG;
	}

	public String getStationName() {
		SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		return myPreference.getString("stationname", null);
	}

	/**
	 * Saves the latest title so getStationName can return it on the next launch before any API
	 * data arrives.
	 */
	private void saveStationName() {
		editor.putString("stationname", titleStr);
		editor.commit();
	}

	public String getListenerToken() {
		return rtapi.getListenerToken();
	}

	public String getSessionID() {
		return rtapi.getSessionID();
	}

	/**
	 * True until the first onActivityResult; makeVoiceCall shows the listening method chooser only
	 * while it is set.
	 */
	public boolean flag = true;

	// Queue Listener variables
	String listenerToken, publicIP;
	public String firstname;
	public String listenerID;

	public void raiseHand() {
		rtapi.callListenerUpdate();
	}

	public void afterSend() {
		main.showScreenMessage();
	}

	/**
	 * Switches from the stream to a SIP call from any thread: on the UI thread it pauses the
	 * stream without touching the panels, clears processing so makePJSUACall's guard passes, then
	 * dials.
	 */
	public void makeBGSIPCall() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						pausePlayer2();
						processing = false;
						makePJSUACall();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the voice call volume step to a SIP transmit level and applies it whenever system
	 * settings change.
	 */
	public class SettingsContentObserver extends ContentObserver {
		static final float MIN = 0.1f;
		static final float MAX = 2.5f;
		static final float LOWMID = 1f;
		static final float HIGHMID = 1.1f;
		Context context;
		AudioManager audio;
		float[] value;

		/**
		 * The level table is built before the first adjustment, so the current volume is applied
		 * as soon as the observer is created.
		 */
		public SettingsContentObserver(Context c, Handler handler) {
			super(handler);
			context = c;
			audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			initValue();
			madeAdjustment();
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		/**
		 * The observer is registered on all system settings, so any change there, not only volume,
		 * reapplies the level; reapplying with an unchanged volume sets the same level again.
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			madeAdjustment();
		}

		// Builds one transmit level per voice call volume step
		private void initValue() {
			// With 5 volume steps the increment is 1/4, giving levels 0.25, 0.5, 0.75, 1.0 and
			// 1.25 for steps 1 to 5; with a single step the increment divides by zero and is
			// infinite.
			int max = getMax();
			value = new float[max];
			float inc = 1f / (max - 1);
			float curVal = inc;
			for (int i = 0; i < value.length; i++) {
				value[i] = curVal;
				curVal += inc;
			}
		}

		private int getMax() {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			return audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		}

		public void madeAdjustment() {
			try {
				// Step n uses value[n-1]; step 0 indexes -1 and throws, which the catch ignores,
				// so the level is left unchanged at zero volume.
				int currentVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				if (MyCall.am != null && currentVolume <= value.length)
					MyCall.am.adjustTxLevel(value[currentVolume - 1]);
			} catch (Exception e) {
			}
		}
	}

	public void deleteListenerSession() {
		rtapi.callWebSocketPostDisconnect();
	}

	public String sipURLDebug;

	public void startListener() {
		rtapi.startListener();
	}

	public void stopListener() {
		rtapi.stopListener();
	}

	/**
	 * Stages of the RTAPI login sequence; STAGE below holds the current one and starts at
	 * SYS_LOGIN.
	 */
	public enum RTAPI_STAGE {
		SYS_LOGIN, READ_CONTENT, LOGIN, LIS_SESSION, LIS_SESSION2, FB_LOGIN, SURVEY_LOGIN
	};

	/**
	 * These start as empty strings rather than null so updateData can call isEmpty on them before
	 * the first API reply.
	 */
	public String imgURL = "", msg = "", captionStr = "", infoStr = "", titleStr = "";
	public boolean loginLoading = false;

	protected RTAPI rtapi;
	public boolean onLoginPage = false;
	private static RTAPI_STAGE STAGE = RTAPI_STAGE.SYS_LOGIN;

	// Conditions of service's state
	public static final short DISCON = 0, LOADING = 1, NONE = 2;
	private AudioManager audioManager = null;
	private Intent serviceIntent;
	// SIP URL to initiate for call
	private String serverAdd;
	public String sipURL;
	private String didNo;
	// Call URL
	private String directNo;
	private Timer timer;
	private Timer networkCheck;
	private boolean networkCheckFlag;
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				System.out.println("on service....");
				PJSUAService.LocalBinder binder = (PJSUAService.LocalBinder) service;
				pjsuaService = binder.getService();
				// When the binder hands back no service, the stored elapsed time is reset to 0.
				if (pjsuaService == null) {
					System.out.println("pjsua service not started");
					editor.putLong("elapsedTime", 0);
					editor.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {

		}
	};

	// Hashtable of facebook token
	private HashMap<String, String> fbTokens = new HashMap<String, String>();
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	// Facebook'variables
	public String fbID;

	/**
	 * Stores the current identity under its own key names, separate from the "token" and "cookie"
	 * keys that the account helpers use.
	 */
	private void updateListenerToken() {
		try {
			editor.putString("listenerToken", listenerToken);
			editor.putString("persistentCookie", cookie);
			editor.putString("publicIP", publicIP);
			editor.putString("firstname", firstname);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toggles the SIP call unless a step is in progress: on network loss it resets, when idle it
	 * dials, when playing it hangs up.
	 */
	public void makePJSUACall() {
		if (!processing) {
			try {
				Button play = (Button) findViewById(R.id.playbutton);
				if (!NetworkUtility.isNetworkAvailable(this)) {
					try {
						if (loading || playing) {
							loading = false;
							playing = false;
							calling = false;
							stopwatch.stop();
							stopLoading(LOADING);
						} else {
							Toast.makeText(this, getResources().getString(R.string.network_con),
									Toast.LENGTH_SHORT).show();
						}
						play.setBackgroundResource(R.drawable.playbutton1);
						displayVolumeControl();
					} catch (Exception e) {
						Toast.makeText(this, "ERROR CHECKING NETWORK: " + e.getMessage(), Toast.LENGTH_LONG)
								.show();
						e.printStackTrace();
					}
				} else if (!playing) {
					if (!audioManager.isWiredHeadsetOn()) {
						audioManager.setSpeakerphoneOn(true);
					}
					headsetPlugReceiver.setAudioManager(audioManager);
					try {
						runLoading(getResources().getString(R.string.loading), LOADING);
						// A non-empty address typed in showSip overrides the built
						// "sip:<did>@<server>" address.
						sipURL = sipURLDebug != null && !sipURLDebug.isEmpty() ? sipURLDebug
								: "sip:" + didNo + "@" + serverAdd;
						// If the service binding has not connected yet, the service is started
						// with startService instead of dialled directly; calling and playing are
						// still set below.
						if (pjsuaService == null) {
							startService(serviceIntent);
						} else {
							pjsuaService.play(sipURL);
						}
						calling = true;
						playing = true;
						play.setBackgroundResource(R.drawable.pausebutton1);
						initialSpeakToHost();
						FlurryAgent.logEvent("MAKE DATA CALL");
					} catch (Exception e) {
						Toast.makeText(this, "PLAY WHEN MAKING CALL: " + e.getMessage(), Toast.LENGTH_LONG)
								.show();
						e.printStackTrace();
					}
					// Cleared even if starting the call failed, so a later press is not treated as
					// a pending load.
					loading = false;
				} else {
					FlurryAgent.logEvent("DATA CALL PAUSED");
					playing = false;
					// The disconnect spinner sets processing, which stops further presses until a
					// stop variant clears it.
					runLoading("Disconnecting...");
					pjsuaService.stop();
					playing = false;
					calling = false;
					play.setBackgroundResource(R.drawable.playbutton1);
					displayVolumeControl();
					pjsuaService.setTimerValue(stopwatch.getBase());
					editor.putLong("elapsedTime", Math.abs(stopwatch.getBase() / 1000));
					editor.commit();
					stopwatch.stop();
				}
			} catch (Exception e) {
				Toast.makeText(this, "PLAY ERROR: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	protected boolean isFB;
	protected String token;
	public String tokenWhole;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Everything runs in one try, so an exception leaves later fields null and only shows
			// a toast; methods that use those fields then fail inside their own catches.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
			// main is set before anything else so code reached from here can use it.
			main = this;
			// Creating RTAPI instance
			rtapi = new RTAPI(Integer.parseInt(getResources().getString(
					R.string.app_id)), getResources()
					.getString(R.string.rtapi));
			// The Login screen is opened on top right away, while this activity keeps setting
			// itself up underneath.
			Intent i = new Intent(this, Login.class);
			startActivity(i);

			// The editor must exist before showInfo, updateLanguage and the binding callback, all
			// of which may write preferences.
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			editor = preferences.edit();
			showInfo(false);
			// Create a sip call service
			initAudioSettings();
			System.out.println("Starting service");
			serviceIntent = new Intent(this, PJSUAService.class);
			// BIND_AUTO_CREATE creates the service if needed; pjsuaService stays null until
			// onServiceConnected runs.
			bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
			System.out.println("Service binded");
			ui = new Handler();
			View infoView = this.findViewById(R.id.info_panel);
			infoView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						y1 = event.getY();
						break;
					}
					case MotionEvent.ACTION_UP: {
						y2 = event.getY();
						float deltaY = y2 - y1;

						// Swipe from top to bottom
						if (y2 > y1) {
							if (Math.abs(deltaY) > MIN_DISTANCE) {
								showInfo(false);
							}
						}
						break;
					}
					}
					// Returning true consumes every touch, so views under the info panel never
					// receive them.
					return true;
				}
			});
			stopwatch = (Chronometer) findViewById(R.id.timer);
			retrieveSurveyToken();
			retrieveFBToken();
			updatePreference();
			getLikeState();
			ToggleButton favorite = (ToggleButton) findViewById(R.id.favorite);
			favorite.setChecked(like);

			// The DID, stream mount, server and phone number come from string resources, giving a
			// starting SIP address of "sip:" + DID + "@" + server.
			didNo = getResources().getString(R.string.did);
			radiojarMount = getResources().getString(R.string.radiojar_mount);
			serverAdd = getResources().getString(R.string.server);
			directNo = getResources().getString(R.string.phoneno);
			sipURL = "sip:" + didNo + "@" + serverAdd;

			rjPlayer = new RadioJarPlayer(this, radiojarMount);
			lang = PreferenceManager.getDefaultSharedPreferences(this).getString(
					"language", Locale.getDefault().getLanguage());
			updateLanguage(lang);
			loadDialog = new TransparentProgressDialog(this);
			TextView caption1 = (TextView) findViewById(R.id.caption1);
			// While the caption is held, it scrolls right by 1 pixel every 20 ms, about 50 pixels
			// a second, and jumps back to the start when released.
			caption1.setOnTouchListener(new View.OnTouchListener() {
				private boolean pressed;
				private Runnable step;

				public boolean onTouch(final View v, MotionEvent event) {
					boolean result = true;
					final HorizontalScrollView captionScroll = ((HorizontalScrollView) findViewById(R.id.caption_scroll));
					// Each event clears pressed before the posted step sets it again, so a running
					// scroll may stop for one frame between events.
					pressed = false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE: {
						captionScroll.post(new Runnable() {
							@Override
							public void run() {
								pressed = true;
								// One step every 20 ms on the UI thread while pressed; a later event
								// replaces the pending step instead of adding another.
								captionScroll.removeCallbacks(step);
								step = new Runnable() {
									public void run() {
										if (pressed) {
											captionScroll.smoothScrollBy(1, 0);
											captionScroll.postDelayed(this, 20);
										}
									}
								};
								captionScroll.postDelayed(step, 20);
							}
						});
						break;
					}
					case MotionEvent.ACTION_UP: {
						captionScroll.post(new Runnable() {
							public void run() {
								try {
									pressed = false;
									captionScroll.smoothScrollTo(0, 0);
								} catch (Exception e) {
								}
							}
						});
						break;
					}
					default: {
						result = false;
						break;
					}
					}
					return result;
				}
			});
			// Same press-to-scroll behaviour for the station title; title was set by
			// updateLanguage above.
			title.setOnTouchListener(new View.OnTouchListener() {
				private boolean pressed;
				private Runnable step;

				public boolean onTouch(final View v, MotionEvent event) {
					boolean result = true;
					final HorizontalScrollView titleScroll = ((HorizontalScrollView) findViewById(R.id.title_scroll));
					pressed = false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE: {
						titleScroll.post(new Runnable() {
							@Override
							public void run() {
								pressed = true;
								// One step every 20 ms on the UI thread while pressed; a later event
								// replaces the pending step instead of adding another.
								titleScroll.removeCallbacks(step);
								step = new Runnable() {
									public void run() {
										if (pressed) {
											titleScroll.smoothScrollBy(1, 0);
											titleScroll.postDelayed(this, 20);
										}
									}
								};
								titleScroll.postDelayed(step, 20);
							}
						});
						break;
					}
					case MotionEvent.ACTION_UP: {
						titleScroll.post(new Runnable() {
							public void run() {
								try {
									pressed = false;
									titleScroll.smoothScrollTo(0, 0);
								} catch (Exception e) {
								}
							}
						});
						break;
					}
					default: {
						result = false;
						break;
					}
					}
					return result;
				}
			});
			iv = (ImageView) findViewById(R.id.loadimage);
			stationBG = (ImageView) findViewById(R.id.station_logo);
			caption = (TextView) findViewById(R.id.caption1);
			speakToHost = findViewById(R.id.speaktohost);
			speaktohostLabel = (TextView) findViewById(R.id.speaktohost_label);
			volumeControl = findViewById(R.id.volume_control);
			queuePanel = findViewById(R.id.queue_panel);
			onairPanel = findViewById(R.id.onair_panel);
			onairgridPanel = findViewById(R.id.onairgrid_panel);
			TextView queueTxt = (TextView) findViewById(R.id.queue_text);
			Button queueBtn = (Button) findViewById(R.id.queue_btn);
			TextView onairTxt = (TextView) findViewById(R.id.onair_text);
			Button onairBtn = (Button) findViewById(R.id.onair_btn);
			Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/ClearSans-Regular.ttf");
			queueTxt.setTypeface(custom_font);
			queueBtn.setTypeface(custom_font);
			onairTxt.setTypeface(custom_font);
			onairBtn.setTypeface(custom_font);
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.off_air2);
			View offGrid2 = dialog.findViewById(R.id.off_air2);
			offGrid2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// The listener returns true for every key, so the dialog consumes all key presses and
			// only back dismisses it.
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
					}
					return true;
				}
			});
			// If the user get accepted for on-air
			onairDialog = new Dialog(this);
			onairDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			onairDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			onairDialog.setContentView(R.layout.onair);
			View onair = onairDialog.findViewById(R.id.onair);
			onair.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onairDialog.dismiss();
				}
			});
			onairDialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						onairDialog.dismiss();
					}
					return true;
				}
			});
			// Runs after the panel views are found, since it sets their visibility.
			initialSpeakToHost();
			// Restores the saved logo and caption before any API data arrives.
			getImageBitmap(this, "background"); // Get an image
			// rotating elements
			animLabel = (TextView) findViewById(R.id.loadlabel);
			// Full turn about the image centre every 3 seconds at constant speed, repeating until
			// stopLoading clears it.
			anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(3000);
			// permitAll turns off StrictMode checks for the main thread, so the blocking reads and
			// writes in methods called on it are not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			mSettingsContentObserver = new SettingsContentObserver(this, new Handler());
			getApplicationContext().getContentResolver().registerContentObserver(
					Settings.System.CONTENT_URI, true, mSettingsContentObserver);
			logKeyHash();
		} catch (Exception e) {
			Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Logs a Base64 SHA digest of each signing certificate of the given package, for registering
	 * the app's key hash with Facebook.
	 */
	void logKeyHash() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo("org.bratebex.ruftaradio",
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// File Management for FB
	public void retrieveFBToken() {
		try {
			// Rebuilds the cache from storage, so entries not on disk are dropped.
			fbTokens.clear();
			Boolean isSDPresent = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			String data = "";
			if (isSDPresent) {
				File sdCard = Environment.getExternalStorageDirectory();
				File myFile = new File(sdCard, getResources().getString(R.string.fb_filename));
				try {
					// Creates an empty file on first use so the read below finds an empty file.
					if (!myFile.exists())
						myFile.createNewFile();
					FileInputStream fis = new FileInputStream(myFile);
					InputStreamReader isr = new InputStreamReader(fis);
					BufferedReader bufferedReader = new BufferedReader(isr);
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						// readLine strips line breaks, so all lines are joined into one string
						// before parsing.
						sb.append(line);
					}
					data = sb.toString();
					isr.close();
					bufferedReader.close();
					fis.close();
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			} else {
				SharedPreferences myPreference = PreferenceManager
						.getDefaultSharedPreferences(this);
				data = myPreference.getString(getResources().getString(R.string.fb_preference), "");
			}
			// format: X-X<zeno>X-X<zeno>...
			String[] tokenGroup = data.split("<zeno>");
			for (int i = 0; i < tokenGroup.length; i++) {
				String[] tokenItem = tokenGroup[i].split("-");
				if (tokenItem.length == 2) {
					fbTokens.put(tokenItem[0], tokenItem[1]);
				}
			}
		} catch (Exception e) {
			Toast.makeText(this, "Error Retriving FB Token: " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
	}

	/**
	 * Writes the cache back in the format retrieveFBToken reads, with "<zeno>" between entries and
	 * none at the end; the order follows HashMap iteration.
	 */
	private void updateFBToken() {
		try {
			String data = "";
			Object[] keys = fbTokens.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				if (i < keys.length - 1) {
					data += keys[i] + "-" + fbTokens.get(keys[i]) + "<zeno>";
				} else {
					data += keys[i] + "-" + fbTokens.get(keys[i]);
				}
			}
			Boolean isSDPresent = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (isSDPresent) {
				// store in file
				File sdCard = Environment.getExternalStorageDirectory();
				File myFile = new File(sdCard, getResources().getString(R.string.fb_filename));
				try {
					// Opening the stream truncates the file, so the whole map replaces the
					// previous contents.
					FileOutputStream fOut = new FileOutputStream(myFile.getAbsoluteFile());
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
					myOutWriter.write(data);
					myOutWriter.close();
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// store in shared preference
				editor.putString(getResources().getString(R.string.fb_preference), data);
				editor.commit();
			}
		} catch (Exception e) {
			Toast.makeText(this, "Update FB Token: " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	// File management for Survey
	private HashMap<String, String> surveyTokens = new HashMap<String, String>();

	/**
	 * Same storage and format as retrieveFBToken, keyed by survey first name instead of Facebook
	 * id.
	 */
	private void retrieveSurveyToken() {
		try {
			surveyTokens.clear();
			Boolean isSDPresent = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			String data = "";
			if (isSDPresent) {
				File sdCard = Environment.getExternalStorageDirectory();
				File myFile = new File(sdCard, getResources().getString(R.string.survey_filename));
				try {
					if (!myFile.exists())
						myFile.createNewFile();
					FileInputStream fis = new FileInputStream(myFile);
					InputStreamReader isr = new InputStreamReader(fis);
					BufferedReader bufferedReader = new BufferedReader(isr);
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						sb.append(line);
					}
					data = sb.toString();
					isr.close();
					bufferedReader.close();
					fis.close();
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			} else {
				SharedPreferences myPreference = PreferenceManager
						.getDefaultSharedPreferences(this);
				data = myPreference.getString(getResources().getString(R.string.survey_preference),
						"");
			}
			// format: X-X<zeno>X-X<zeno>...
			String[] tokenGroup = data.split("<zeno>");
			for (int i = 0; i < tokenGroup.length; i++) {
				String[] tokenItem = tokenGroup[i].split("-");
				if (tokenItem.length == 2) {
					surveyTokens.put(tokenItem[0], tokenItem[1]);
				}
			}
		} catch (Exception e) {
			Toast.makeText(this, "Error Retriving Survey Token: " + e.getMessage(),
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Writes the survey cache back in the format retrieveSurveyToken reads, to the file or to
	 * preferences depending on whether external storage is mounted.
	 */
	private void updateSurveyToken() {
		try {
			String data = "";
			Object[] keys = surveyTokens.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				if (i < keys.length - 1) {
					data += keys[i] + "-" + surveyTokens.get(keys[i]) + "<zeno>";
				} else {
					data += keys[i] + "-" + surveyTokens.get(keys[i]);
				}
			}
			Boolean isSDPresent = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (isSDPresent) {
				File sdCard = Environment.getExternalStorageDirectory();
				File myFile = new File(sdCard, getResources().getString(R.string.survey_filename));
				try {
					FileOutputStream fOut = new FileOutputStream(myFile.getAbsoluteFile());
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
					myOutWriter.write(data);
					myOutWriter.close();
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// store in share preference
				editor.putString(getResources().getString(R.string.survey_preference), data);
				editor.commit();
			}
		} catch (Exception e) {
			Toast.makeText(this, "Update Survey Token " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
	}

	/**
	 * Defaults to option 1 when nothing is stored.
	 */
	private void updatePreference() {
		option = PreferenceManager.getDefaultSharedPreferences(this).getInt("option", 1);
	}

	public boolean like = false;

	private void getLikeState() {
		SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		like = myPreference.getBoolean("like", false);
	}

	/**
	 * Stores the favourite toggle so getLikeState restores it on the next launch.
	 */
	public void makeFavorite(View view) {
		like = ((ToggleButton) view).isChecked();
		editor.putBoolean("like", like);
		editor.commit();
	}
}
