package org.bratebex;

/**
 * A SIP buddy, the type MyAppObserver.notifyBuddyState names; nothing in the app makes one.
 */
public class MyBuddy {
}
