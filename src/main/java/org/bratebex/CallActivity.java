package org.bratebex;

import android.app.Activity;
import android.os.Handler;

/**
 * The call screen's hook: PJSUAService forwards call states to handler_ while it is set. Nothing in
 * the app opens this screen.
 */
public class CallActivity extends Activity {
    public static Handler handler_ = null;
}
