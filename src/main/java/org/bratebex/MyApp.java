package org.bratebex;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Endpoint;

import java.util.ArrayList;

/**
 * Owns the SIP stack and its accounts. The observer is static so accounts and calls reach it.
 */
public class MyApp {
    public static MyAppObserver observer;
    public ArrayList<MyAccount> accList = new ArrayList<MyAccount>();

    private Endpoint ep;

    /**
     * Keeps the observer and starts the stack unless it is already running.
     */
    public void init(MyAppObserver obs, String appDir) {
        observer = obs;
        if (ep != null) return;
        ep = new Endpoint();
        ep.libCreate();
        ep.libInit();
        ep.libStart();
    }

    public MyAccount addAcc(AccountConfig cfg) {
        MyAccount acc = new MyAccount(cfg);
        acc.create(cfg);
        accList.add(acc);
        return acc;
    }

    /**
     * Stops the stack; its accounts go with it.
     */
    public void deinit() {
        accList.clear();
        if (ep != null) ep.libDestroy();
        ep = null;
    }
}
