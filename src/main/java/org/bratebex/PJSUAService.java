/*
 * Runs the SIP side of the app as an Android service that is both started and bound, turning UI
 * requests into pjsua2 call operations. The stack objects (app, account, accCfg, currentCall) are
 * static, so they outlive any single service instance; onCreate builds and initializes MyApp only
 * once per process and then picks or registers the first account. play() rebuilds an audio-only
 * CallOpParam, adds custom SIP headers when the main activity has a listener token, and dials.
 * Library callbacks from MyAppObserver are posted as Messages to a Handler whose callback is this
 * service. handleMessage then forwards call states to CallActivity and updates MainActivity when a
 * call is confirmed or disconnected. The busy flag lives on MainActivity.main and is written
 * through setProcessing: dialing or hanging up sets it, and the final call states clear it.
 */
package org.bratebex;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class PJSUAService extends Service implements Handler.Callback, MyAppObserver {

    /**
     * Static so that a recreated service reuses the already-initialized stack; onCreate creates it
     * only while it is null.
     */
    public static MyApp app = null;
    /**
     * The single call object used for every dial. It is created lazily against the current account
     * and set back to null only by destroyCall or deinitialize, and only while it is active.
     */
    public static MyCall currentCall = null;

    public static MyAccount account = null;
    /**
     * The config of the account in use: either built in onCreate, reinitialize or initCall, or
     * taken from the existing account's stored cfg.
     */
    public static AccountConfig accCfg = null;

    /**
     * Value of the call-type header sent on every dial made while a listener token exists.
     */
    private static String CALL_TYPE = "ANDROID";
    /**
     * Created when Android constructs the service on the main thread, with this service as
     * callback. Observer notifications raised on library threads are therefore handled by
     * handleMessage on the main looper.
     */
    private final Handler handler = new Handler(this);
    private final IBinder mBinder = new LocalBinder();

    private int counter = 0;
    /**
     * Call parameters rebuilt by onCreate, reinitialize, initCall and play, and reused by stop()
     * for the hangup. The hangup therefore carries whatever headers the last dial set.
     */
    private CallOpParam prm = null;
    /**
     * URL captured from the main activity in onCreate; onStartCommand falls back to it when the
     * activity is gone.
     */
    private String sipURL;
    private int playStatus;
    /**
     * Kept as an offset from elapsedRealtime, not as an absolute time; see setTimerValue.
     */
    private long timerValue;

    /**
     * Returns the same LocalBinder to every client, so all bound components reach this one
     * instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Re-runs app.init on the existing MyApp, then repeats onCreate's account selection, call
     * creation and prm reset. app must already be non-null, so this is only valid after onCreate
     * has run.
     */
    public void reinitialize() {
        app.init(this, getFilesDir().getAbsolutePath());

        // With no account yet, builds one. The ID URI comes from the main activity when it has one
        // and a fixed default otherwise. The minimum session timer and session expiry are both
        // 86400 s (one day), ICE is on, a registrar is set, and one digest credential is added
        // with realm "*".
        if(app.accList.size() == 0) {
            accCfg = new AccountConfig();
            if (MainActivity.main != null && MainActivity.main.sipURL != null) {
                accCfg.setIdUri(MainActivity.main.sipURL);
            } else {
                accCfg.setIdUri("sip:10000000000@sip-gateway.example");
            }
            accCfg.getCallConfig().setTimerMinSESec(86400);
            accCfg.getCallConfig().setTimerSessExpiresSec(86400);
            accCfg.getNatConfig().setIceEnabled(true);
            accCfg.getRegConfig().setRegistrarUri("sip:sip-gateway.example");

            AuthCredInfo cred = new AuthCredInfo("digest", "*", "webrtc", 0, "YOUR_SIP_PASSWORD");
            accCfg.getSipConfig().getAuthCreds().add(cred);

            account = app.addAcc(accCfg);
        } else {
            account = app.accList.get(0);
            accCfg = account.cfg;
        }

        // Only creates a call object when none exists, so an ongoing call object is never
        // replaced.
        if (currentCall == null) {
            currentCall = new MyCall(account, 1);
        }

        // Init call setting
        prm = new CallOpParam();
        // One audio stream and no video for every dial made with this prm.
        CallSetting opt = prm.getOpt();
        opt.setAudioCount(1);
        opt.setVideoCount(0);

    }

    /**
     * The Service is created exactly once.
     */
    @Override
    public void onCreate() {
        //initialize and start SIP service
        System.gc();
        if (MainActivity.main != null) sipURL = MainActivity.main.sipURL;
        // MyApp is created and initialized only on the first service creation in the process;
        // later instances skip straight to account selection.
        if (app == null) {
            app = new MyApp();
            // In debuggable builds only, this blocks the creating thread for 5000 ms before init;
            // release builds go straight on.
            if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {}
            }
            app.init(this, getFilesDir().getAbsolutePath());
        }

        // Same account selection as reinitialize: the first existing account, or a newly
        // configured and added one.
        if(app.accList.size() == 0) {
            accCfg = new AccountConfig();
            if (MainActivity.main != null && MainActivity.main.sipURL != null) {
                accCfg.setIdUri(MainActivity.main.sipURL);
            } else {
                accCfg.setIdUri("sip:10000000000@sip-gateway.example");
            }
            accCfg.getCallConfig().setTimerMinSESec(86400);
            accCfg.getCallConfig().setTimerSessExpiresSec(86400);
            accCfg.getNatConfig().setIceEnabled(true);
            accCfg.getRegConfig().setRegistrarUri("sip:sip-gateway.example");

            AuthCredInfo cred = new AuthCredInfo("digest", "*", "webrtc", 0, "YOUR_SIP_PASSWORD");
            accCfg.getSipConfig().getAuthCreds().add(cred);

            account = app.addAcc(accCfg);
        } else {
            account = app.accList.get(0);
            accCfg = account.cfg;
        }

        if (currentCall == null) {
            currentCall = new MyCall(account, 1);
        }

        // Init call setting
        prm = new CallOpParam();
        CallSetting opt = prm.getOpt();
        opt.setAudioCount(1);
        opt.setVideoCount(0);

        System.out.println("***************************\n" + accCfg.getIdUri());
    }

    /**
     * Prepares the account, the call and prm's headers for play(). With no account, it registers
     * one whose ID is sip:localhost, with no registrar or credentials, and reads its ID once. Any
     * Exception here ends in a "Header Error" toast when the main activity exists. This method
     * reads MainActivity.main without checking it for null.
     */
    public void initCall() {
        try {
            if (app.accList.size() == 0) {
                accCfg = new AccountConfig();
                accCfg.setIdUri("sip:localhost");
                accCfg.getCallConfig().setTimerMinSESec(86400);
                accCfg.getCallConfig().setTimerSessExpiresSec(86400);
                accCfg.getNatConfig().setIceEnabled(true);
                account = app.addAcc(accCfg);
                account.getInfo().getId();
            } else {
                account = app.accList.get(0);
                accCfg = account.cfg;
            }

            if (currentCall == null) {
                currentCall = new MyCall(account, 1);
            }

            // With a non-empty token, five headers are added in this order: call type, token,
            // session ID, microphone "0", auto extension "1". They are attached to the existing
            // prm, keeping its audio and video options.
            if(MainActivity.main.getListenerToken() != null && !MainActivity.main.getListenerToken().isEmpty()) {
                SipTxOption txOption = new SipTxOption();
                SipHeaderVector hdrVector = new SipHeaderVector();
                SipHeader callTypeHeader = new SipHeader();
                callTypeHeader.setHName("X-ZR-call_type");
                callTypeHeader.setHValue(CALL_TYPE);

                SipHeader tokenHeader = new SipHeader();
                tokenHeader.setHName("X-ZR-token");
                tokenHeader.setHValue(MainActivity.main.getListenerToken());

                SipHeader autoExtensionHeader = new SipHeader();
                autoExtensionHeader.setHName("X-ZR-auto_extension");
                autoExtensionHeader.setHValue("1");

                SipHeader msidHeader = new SipHeader();
                msidHeader.setHName("X-ZR-msid");
                msidHeader.setHValue(MainActivity.main.getSessionID());

                SipHeader microphoneHeader = new SipHeader();
                microphoneHeader.setHName("X-ZR-microphone");
                microphoneHeader.setHValue("0");

                hdrVector.add(callTypeHeader);
                hdrVector.add(tokenHeader);
                hdrVector.add(msidHeader);
                hdrVector.add(microphoneHeader);
                hdrVector.add(autoExtensionHeader);

                txOption.setHeaders(hdrVector);
                prm.setTxOption(txOption);
            } else {
                // Init call setting
                prm = new CallOpParam();
                CallSetting opt = prm.getOpt();
                opt.setAudioCount(1);
                opt.setVideoCount(0);
            }
        } catch (Exception e) {
            if (MainActivity.main != null)
                Toast.makeText(MainActivity.main, "Header Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every start request dials, preferring the activity's current URL over the one captured in
     * onCreate. START_STICKY asks Android to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        play(MainActivity.main != null ? MainActivity.main.sipURL : sipURL);
        return START_STICKY;
    }

    public int getCounter() {
        return counter;
    }

    /**
     * Dials sipURL and returns 0 in all cases. With a main activity, it ensures a call exists and
     * dials only if that call is inactive. Without one, it dials only with a non-empty URL and an
     * inactive call. Any other case hangs up, destroys the call and runs onDestroy. Exceptions
     * reset the UI and clear the busy flag.
     */
    public int play(String sipURL) {
        try {
            System.out.println("Start playing");
            if(MainActivity.main != null) {
                if (currentCall == null) {
                    initCall();
                }

                // For example, play(null) or play("") while main.sipURL is "sip:a" dials "sip:a".
                if (sipURL == null || sipURL.isEmpty()) sipURL = MainActivity.main.sipURL;
                // prm is rebuilt here even if initCall just set headers, so each dial carries the
                // token and session ID current at this moment.
                if(MainActivity.main.getListenerToken() != null && !MainActivity.main.getListenerToken().isEmpty()) {
                    // Init call setting
                    prm = new CallOpParam();
                    CallSetting opt = prm.getOpt();
                    opt.setAudioCount(1);
                    opt.setVideoCount(0);

                    final SipTxOption txOption = new SipTxOption();

                    final SipHeaderVector hdrVector = new SipHeaderVector();
                    final SipHeader callTypeHeader = new SipHeader();
                    callTypeHeader.setHName("X-ZR-call_type");
                    callTypeHeader.setHValue(CALL_TYPE);

                    SipHeader autoExtensionHeader = new SipHeader();
                    autoExtensionHeader.setHName("X-ZR-auto_extension");
                    autoExtensionHeader.setHValue("1");

                    SipHeader tokenHeader = new SipHeader();
                    tokenHeader.setHName("X-ZR-token");
                    tokenHeader.setHValue(MainActivity.main.getListenerToken());

                    SipHeader msidHeader = new SipHeader();
                    msidHeader.setHName("X-ZR-msid");
                    msidHeader.setHValue(MainActivity.main.getSessionID());

                    SipHeader microphoneHeader = new SipHeader();
                    microphoneHeader.setHName("X-ZR-microphone");
                    microphoneHeader.setHValue("0");

                    hdrVector.add(callTypeHeader);
                    hdrVector.add(tokenHeader);
                    hdrVector.add(msidHeader);
                    hdrVector.add(microphoneHeader);
                    hdrVector.add(autoExtensionHeader);

                    txOption.setHeaders(hdrVector);
                    prm.setTxOption(txOption);
                } else {
                    // Init call setting
                    prm = new CallOpParam();
                    CallSetting opt = prm.getOpt();
                    opt.setAudioCount(1);
                    opt.setVideoCount(0);
                }

                System.out.println("Is current call active? " + currentCall.isActive());
                // A second play() while connected only rebuilds prm; it does not dial again.
                if (!currentCall.isActive()) {
                    try {
                        currentCall.makeCall(sipURL, prm);
                        // Stays busy until handleMessage sees CONFIRMED or DISCONNECTED for this
                        // call.
                        setProcessing(true);
                    }
                    catch (Error ex) {
                        initCall();
                        MainActivity.main.stopPlayButton();
                        MainActivity.main.stopLoading3();
                        MainActivity.main.deleteListenerSession();
                        MainActivity.main.displayMessage(getResources().getString(R.string.sip_failed) + ", " + ex.getMessage());
                        setProcessing(false);
                    }
                }
            } else if (sipURL != null && !sipURL.isEmpty() && !currentCall.isActive()) {
                try {
                    currentCall.makeCall(sipURL, prm);
                    setProcessing(true);
                }
                catch (Error ex) {
                    initCall();
                    if (MainActivity.main != null) {
                        MainActivity.main.stopPlayButton();
                        MainActivity.main.displayMessage(getResources().getString(R.string.sip_failed) + ", " + ex.getMessage());
                    }
                    setProcessing(false);
                }
            } else {
                stop();
                destroyCall();
                onDestroy();
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (MainActivity.main != null) {
                MainActivity.main.displayMessage("Sorry, unable to connect to server. Please try again.");
                MainActivity.main.stopPlayButton();
                MainActivity.main.stopLoading3();
                MainActivity.main.deleteListenerSession();
            }
            setProcessing(false);
        }


        return 0;
    }

    /**
     * Sends the digits only on an active call; failures are printed and ignored, and the result is
     * always 0.
     */
    public int dtmfCall(String value) {
        try {
            if (currentCall != null && currentCall.isActive()) {
                currentCall.dialDtmf(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }
    /**
     * Holds the active call with default parameters. The loading indicator is hidden even when
     * there is no active call or the hold fails.
     */
    public int onhold() {

        CallOpParam prm = new CallOpParam(true);

        try {
            if (currentCall != null && currentCall.isActive()) {
                currentCall.setHold(prm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopLoading();
        return 0;
    }
    /**
     * Re-INVITEs the active call with call-setting flag 1; it does nothing without an active call.
     */
    public int unhold() {

        CallOpParam prm = new CallOpParam(true);
        prm.getOpt().setFlag(1);

        try {
            if (currentCall != null && currentCall.isActive()) {
                currentCall.reinvite(prm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Hangs up an active call with the last-built prm and marks the service busy until
     * DISCONNECTED arrives. With no active call while the activity is restarting, it clears that
     * flag, shows loading and dials again directly. The loading indicator is hidden in every case.
     */
    public int stop() {
        try {
            if (currentCall != null && currentCall.isActive()) {
                currentCall.hangup(prm);
                setProcessing(true);
            } else if (MainActivity.main != null && MainActivity.main.restarting) {
                MainActivity.main.restarting = false;
                MainActivity.main.runLoading(MainActivity.main.getResources().getString(R.string.loading));
                play(MainActivity.main.sipURL);
            }
        } catch (Exception e) {
            setProcessing(false);
            e.printStackTrace();
        }

        stopLoading();
        return 0;
    }

    public boolean isCallActive() {
        return currentCall != null && currentCall.isActive();
    }

    /**
     * Deletes the call only while it is active. An inactive call object stays in currentCall and
     * is reused by the next play().
     */
    public void destroyCall() {
        try {
            if (currentCall != null && currentCall.isActive()) {
                currentCall.delete();
                currentCall = null;
                setProcessing(false);
            }
        } catch (Exception e) {
            setProcessing(false);
            e.printStackTrace();
        }
    }

    /**
     * Clears the busy flag on top of the normal teardown; play() also calls this directly.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            setProcessing(false);
        } catch (Exception e) {
            setProcessing(false);
            e.printStackTrace();
        }
    }

    public int getPlayStatus() {
        return playStatus;
    }

    /**
     * Current time plus the stored offset, so the returned value keeps advancing in step with
     * elapsedRealtime.
     */
    public long getTimerValue() {
        return SystemClock.elapsedRealtime() + timerValue;
    }

    /**
     * Example: setTimerValue(5000) at elapsed time 1000 stores 4000; getTimerValue at 3000 then
     * returns 7000.
     */
    public void setTimerValue(long timerValue) {
        this.timerValue = timerValue - SystemClock.elapsedRealtime();
    }

    /**
     * Builds "Registration" or, when expiration is 0, "Unregistration", then adds " successful"
     * for any 2xx status and " failed: reason" otherwise. For example, 200/100 = 2 counts as
     * success, while 401/100 = 4 counts as failure. handleMessage only logs REG_STATE messages.
     */
    @Override
    public void notifyRegState(pjsip_status_code code, String reason,
                               int expiration) {

        try {
            String msg_str = "";
            if (expiration == 0)
                msg_str += "Unregistration";
            else
                msg_str += "Registration";

            if (code.swigValue() / 100 == 2)
                msg_str += " successful";
            else
                msg_str += " failed: " + reason;

            System.out.println("Reg state: " + msg_str);
            Message m = Message.obtain(handler, MSG_TYPE.REG_STATE, msg_str);
            m.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posted as INCOMING_CALL, which handleMessage routes to its fallback branch that only prints
     * a line.
     */
    @Override
    public void notifyIncomingCall(MyCall call) {
        try {
            Message m = Message.obtain(handler, MSG_TYPE.INCOMING_CALL, call);
            m.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If getInfo throws, ci stays null, the second try fails at toString, and nothing is posted.
     */
    @Override
    public void notifyCallState(MyCall call) {

        CallInfo ci = null;
        try {
            ci = call.getInfo();
        } catch (Exception e) {
        }
        try {
            System.out.println("Reg state: " + ci.toString());
            Message m = Message.obtain(handler, MSG_TYPE.CALL_STATE, ci);
            m.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyBuddyState(MyBuddy buddy) {
        try {
            Message m = Message.obtain(handler, MSG_TYPE.BUDDY_STATE, buddy);
            m.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Handle results returned to the Handler.
     */
    @Override
    public boolean handleMessage(Message m) {

        try {

            System.out.println("Handling message: " + m.what);
            // what 0 is not any MSG_TYPE code. It tears down the stack with app.deinit and kills
            // the whole process.
            if (m.what == 0) {
                Toast.makeText(this, "Deinitialization happen", Toast.LENGTH_LONG).show();
                app.deinit();
                Runtime.getRuntime().gc();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else if (m.what == MSG_TYPE.CALL_STATE) {
                CallInfo ci = (CallInfo) m.obj;
                // The same CallInfo is forwarded to the call screen only while its handler is set.
                if (CallActivity.handler_ != null) {
                    Message m2 = Message.obtain(CallActivity.handler_, MSG_TYPE.CALL_STATE, ci);
                    m2.sendToTarget();
                }

                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {

                    // A disconnect during a restart redials immediately instead of resetting the
                    // UI. While a survey is being sent, the disconnect consumes that flag and
                    // leaves the busy flag alone.
                    if (MainActivity.main != null && MainActivity.main.restarting) {
                        MainActivity.main.restarting = false;
                        MainActivity.main.runLoading(MainActivity.main.getResources().getString(R.string.loading));

                        if (MainActivity.main.sendingSurvey)
                            MainActivity.main.sendingSurvey = false;
                        else
                            setProcessing(false);

                        play(MainActivity.main.sipURL);
                    } else {
                        // A normal disconnect hides loading, clears the queue and listener
                        // session, and stops the stopwatch. This branch reads MainActivity.main
                        // without checking it for null.
                        stopLoading();

                        if (MainActivity.main != null && MainActivity.main.sendingSurvey)
                            MainActivity.main.sendingSurvey = false;
                        else
                            setProcessing(false);

                        MainActivity.main.stopLoading3();
                        MainActivity.main.deleteListenerSession();
                        MainActivity.main.cancelQueue(null);
                        MainActivity.main.stopwatch.stop();
                    }
                } else if(ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED){
                    stopLoading();

                    // When a queue load is pending, this blocks the handler's thread for 3000 ms
                    // before updating the listener and showing the queue panel.
                    if (MainActivity.main != null && MainActivity.main.loadToQueue) {
                        try {
                            Thread.sleep(3000);
                        } catch (Exception e) {
                        }
                        MainActivity.main.loadToQueue = false;
                        MainActivity.main.rtapi.callListenerUpdate();
                        MainActivity.main.displayQueuePanel();
                    }

                    // On confirm, the stopwatch starts, the busy flag clears and rjPlayer is
                    // stopped and released.
                    MainActivity.main.mSettingsContentObserver.madeAdjustment();
                    MainActivity.main.stopwatch.start();
                    setProcessing(false);
                    MainActivity.main.rjPlayer.stopAndRelease();
                }
            } else {
                System.out.println("SIP Call failed....");
            }

        } catch (Exception e) {
            // Any failure while handling a message shows an error only if playback was on, but
            // always clears the busy flag. The method always returns true, so Android treats every
            // message as handled.
            if (MainActivity.main != null && MainActivity.main.playing) {
                MainActivity.main.stopPlayButton();
                MainActivity.main.displayMessage("Sorry, Error in making SIP call.");
            }
            setProcessing(false);
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Hops to the UI thread, then posts a 10 ms delayed task that hides the station loading view.
     * Failures at either step clear the busy flag.
     */
    public void stopLoading() {
        // hide the loading indicator
        try {
            if (MainActivity.main != null) MainActivity.main.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Handler ui = new Handler();
                        ui.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.main.findViewById(R.id.station_loading).setVisibility(View.GONE);
                            }
                        }, 10);
                    } catch (Exception e) {
                        setProcessing(false);
                    }
                }
            });
        } catch (Exception e) {
            setProcessing(false);
            e.printStackTrace();
        }
    }

    /**
     * Uses the same UI-thread hop plus a 10 ms delay, showing a long toast prefixed with "Message:
     * ". It does nothing without a main activity.
     */
    public void displayMessage(final String msg) {
        if (MainActivity.main != null) MainActivity.main.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Handler ui = new Handler();
                    ui.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.main, "Message: " + msg, Toast.LENGTH_LONG).show();
                        }
                    }, 10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns false when there is no main activity to hold the flag.
     */
    public boolean isProcessing() {
        return MainActivity.main != null ? MainActivity.main.processing : false;
    }

    /**
     * Writes the flag on MainActivity so the UI and the service share one busy state; it is a
     * no-op without the activity.
     */
    public void setProcessing(boolean processing) {
        if (MainActivity.main != null) {
            MainActivity.main.processing = processing;
        }
    }

    /**
     * Deletes an active call, then deinitializes the stack. Errors from deinit are swallowed and
     * Exceptions are printed.
     */
    public void deinitialize() {
        try {
            if (currentCall != null && currentCall.isActive()) {
                currentCall.delete();
                currentCall = null;
            }
            try {
                if (app != null) app.deinit();
            } catch(Error e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes for the Message.what field used between the observer callbacks and handleMessage.
     */
    public class MSG_TYPE {
        public static final int INCOMING_CALL = 1;
        public static final int CALL_STATE = 2;
        public static final int REG_STATE = 3;
        public static final int BUDDY_STATE = 4;
    }

    /**
     * Our Binder.
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in org.bratebex can reach the service instance through
         * the binder.
         */
        PJSUAService getService() {
            return PJSUAService.this;
        }
    }
}
