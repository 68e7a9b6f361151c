/*
 * Drives three WebSocket connections to the same URL, each with its own handler. The main socket
 * runs a request/reply sequence ordered by the static STAGE: listener log-in, session creation,
 * chat, hand raise, subscription and disconnect. Each incoming message is read according to the
 * current stage, not by its content, so callers set STAGE before sending. A second socket, ordered
 * by STAGE2, opens a passive listener session and keeps it alive every 5 s. A third polls the
 * content record every 15 s and passes its fields to MainActivity.main.updateData. The stages, the
 * sockets and the URL are static and shared by every instance.
 */
package org.util.rtapi;

import android.os.Handler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.bratebex.MainActivity;

public class RTAPI {
    /**
     * SYS_LOGIN is the idle value. The main socket's onClose treats a close in any other stage as
     * a failed connection, then resets the stage to SYS_LOGIN.
     */
    public static RTAPI_STAGE STAGE = RTAPI_STAGE.SYS_LOGIN;
    /**
     * The listener switch has no case for NONE or REFRESH, so in those stages that socket ignores
     * incoming messages.
     */
    private static RTAPI_STAGE2 STAGE2 = RTAPI_STAGE2.LOGIN;

    /**
     * Static, so each constructor call replaces the URL for all instances; all three sockets
     * connect to whatever value is current when they are created.
     */
    private static String RTAPI_URL = "ws://rtapi.service.example/ws";
    /**
     * Set by the update socket's open, close and error handlers; the 15 s timer reads it to choose
     * between sending a read and reconnecting.
     */
    public boolean connected = false;
    /**
     * Raw message the main socket sends from onOpen while STAGE is LOGIN; set through
     * callListenerCreate(String) or setCommand.
     */
    String command = "";
    Timer refresh;
    Timer listenerUpdate;
    Timer update;
    private String sessionID;
    private String sessionID2;
    private String listenerID;
    private String listenerToken;
    private String listenerToken2;
    private String stateMapID;
    /**
     * Content id. It is inserted into most requests as a bare JSON number, but as a quoted string
     * in the EventSubscription request.
     */
    private int key;

    /**
     * Static references are shared by all instances and replaced each time the matching create
     * method runs.
     */
    static WebSocketClient mWebSocketClient;
    static WebSocketClient listenerSocket;
    static WebSocketClient wsForUpdate;

    /**
     * activateUpdate starts the 15 s poll here. Its first tick comes after 15 s and, with
     * connected still false, opens the update socket; nothing starts if MainActivity.main is null.
     */
    public RTAPI(int keyVal, String rtapiURL) {
        key = keyVal;
        RTAPI_URL = rtapiURL;

        activateUpdate();
    }

    /**
     * On open, it logs in without a token. The LOGIN reply supplies listenerToken2 and triggers a
     * ListenerSession create. The next reply supplies sessionID2 and starts the 5 s keep-alive,
     * after which STAGE2 is NONE.
     */
    public void createListenerWebSocket() {
        try {
            URI uri = new URI(RTAPI_URL);
            listenerSocket = new WebSocketClient(uri, new Draft_10()) {
                @Override
                public void onMessage(String message) {
                    try {
                        // Any parse failure sets NONE, which ends the sequence; later messages are
                        // then ignored.
                        switch (STAGE2) {
                            case LOGIN :
                                try {
                                    JSONObject json = new JSONObject(message);
                                    JSONObject data = json.getJSONObject("data");

                                    listenerToken2 = data.getString("listenerToken");

                                    callListenerSessionCreate2(listenerToken2);

                                    // Set after the create request is sent, so the very next
                                    // message is parsed as the session reply.
                                    STAGE2 = RTAPI_STAGE2.LOAD_SESSID;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    STAGE2 = RTAPI_STAGE2.NONE;
                                }
                                break;
                            case LOAD_SESSID :
                                try {
                                    JSONObject json = new JSONObject(message);
                                    JSONObject data = json.getJSONObject("data");

                                    sessionID2 = data.getString("id");

                                    activateListenerUpdate();

                                    STAGE2 = RTAPI_STAGE2.NONE;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    STAGE2 = RTAPI_STAGE2.NONE;
                                }
                                break;
                            // LOGOUT is set by stopListener; the next message of any kind, such as
                            // a keep-alive reply, triggers the delete. The message after that
                            // closes the socket through CLOSE.
                            case LOGOUT:
                                send("{\"command\":\"ListenerSession\",\"method\":\"delete\",\"data\":{\"id\":\"" + sessionID2 + "\"}}");

                                STAGE2 = RTAPI_STAGE2.CLOSE;
                                break;
                            case CLOSE:
                                STAGE2 = RTAPI_STAGE2.NONE;
                                close();
                                break;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onClose(int i, String s, boolean b) {
                    System.out.println("close: " + i + ", boolean: " + b);
                    deactivateListenerUpdate();
                    listenerSocket = null;
                    STAGE2 = RTAPI_STAGE2.NONE;
                }

                @Override
                public void onError(Exception e) {
                    System.out.println("error: " + e.getMessage());
                    e.printStackTrace();
                    deactivateListenerUpdate();
                    listenerSocket = null;
                    STAGE2 = RTAPI_STAGE2.NONE;
                }

                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    // Reset before logging in so the first reply always reaches the LOGIN case,
                    // even if a previous socket left STAGE2 at NONE.
                    STAGE2 = RTAPI_STAGE2.LOGIN;
                    callLoginCreate2();
                }
            };
            listenerSocket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each reply is parsed, and each field is read in its own try, so a missing or mistyped key
     * keeps its default while the rest still arrive. For data {"onAir":true,"name":"X"},
     * updateData receives true, "", "", "X", "", "", true and "".
     */
    public void createWebsocketForUpdate() {
        try {
            URI uri = new URI(RTAPI_URL);
            wsForUpdate = new WebSocketClient(uri, new Draft_10()) {
                @Override
                public void onMessage(String message) {
                    try {
                        JSONObject json = new JSONObject(message);
                        JSONObject data = json.getJSONObject("data");

                        boolean onAir = false;
                        String onAirTitle = "";
                        String info = "";
                        String name = "";
                        String radioMount = "";
                        String playerBackground = "";
                        String mediaURL = "";
                        // Defaults to true, unlike onAir, when the key is absent or not a boolean.
                        boolean radioJarEnabled = true;
                        try{
                            onAir = data.getBoolean("onAir");
                        } catch (Exception ex) {}
                        try{
                            onAirTitle = data.getString("onAirTitle");
                        } catch (Exception ex) {}
                        try{
                            info = data.getString("info");
                        } catch (Exception ex) {}
                        try{
                            name = data.getString("name");
                        } catch (Exception ex) {}
                        try{
                            radioMount = data.getString("radioJarMount");
                        } catch (Exception ex) {}
                        try{
                            radioJarEnabled = data.getBoolean("radioJarEnabled");
                        } catch (Exception ex) {}
                        try{
                            playerBackground = data.getString("playerBackgroundUrl");
                        } catch (Exception ex) {}
                        try {
                            // Read from the nested "media" object; a missing object leaves
                            // mediaURL empty.
                            mediaURL = data.getJSONObject("media").getString("url");
                        } catch (Exception ex) {}

                        MainActivity.main.updateData(onAir, onAirTitle, info, name, radioMount, playerBackground, radioJarEnabled, mediaURL);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose(int i, String s, boolean b) {
                    System.out.println("close: " + i + ", boolean: " + b);
                    connected = false;
                }

                @Override
                public void onError(Exception e) {
                    System.out.println("error: " + e.getMessage());
                    e.printStackTrace();
                    connected = false;
                }

                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    // Sends one read at once so data arrives without waiting for the next timer
                    // tick; connected then lets the timer keep polling on this socket.
                    send("{\"command\":\"DataContent\",\"method\":\"read\",\"data\":{\"id\":" + key + "}}");
                    connected = true;
                }
            };
            wsForUpdate.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * callListenerCreate sets LOGIN and opens this socket, and onOpen sends command. The reply
     * gives listenerToken, and the client answers with a Login create. The next reply triggers a
     * ListenerSession create, and the reply to that stores sessionID and listenerID and calls
     * afterSend. STAGE stays LIS_SESSION2 until a caller sets another stage.
     */
    public void createWebsocket() {
        try {
            URI uri = new URI(RTAPI_URL);
            mWebSocketClient = new WebSocketClient(uri, new Draft_10()) {
                @Override
                public void onMessage(String message) {
                    try {
                        System.out.println("Message: " + message);

                        switch (STAGE) {
                            case LOGIN:
                                try {
                                    JSONObject json = new JSONObject(message);
                                    JSONObject data = json.getJSONObject("data");

                                    listenerToken = data.getString("listenerToken");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // No token: close, so onClose reports the error instead of a log-in without one.
                                    close();
                                    break;
                                }
                                // Reached only when the token was parsed; a failed parse leaves
                                // the case through the break inside the catch.
                                callLoginCreate(listenerToken);

                                STAGE = RTAPI_STAGE.LIS_SESSION;
                                break;
                            // The Login reply is not inspected; any message in this stage moves on
                            // to creating the session.
                            case LIS_SESSION:
                                callListenerSessionCreate(listenerToken);
                                STAGE = RTAPI_STAGE.LIS_SESSION2;
                                break;
                            case LIS_SESSION2:
                                try {
                                    JSONObject json = new JSONObject(message);
                                    JSONObject data = json.getJSONObject("data");

                                    sessionID = data.getString("id");
                                    listenerID = data.getString("listenerId");

                                    MainActivity.main.afterSend();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    MainActivity.main.stopLoading3();
                                }
                                // STAGE is left unchanged, so any further message is parsed as a
                                // session reply again.
                                break;
                            // CHAT is set by sendMessage; its reply starts the call and returns to
                            // idle.
                            case CHAT:
                                MainActivity.main.makeBGSIPCall();
                                STAGE = RTAPI_STAGE.SYS_LOGIN;
                                break;
                            // SUBSCRIBE is set by callListenerUpdate. Its reply sends the
                            // subscription, and the reply to that starts the 5 s session-list
                            // polling.
                            case SUBSCRIBE:
                                callSubscribeEvent();
                                STAGE = RTAPI_STAGE.SUBSCRIBE_DONE;
                                break;
                            case SUBSCRIBE_DONE:
                                activateRefresh();
                                STAGE = RTAPI_STAGE.SYS_LOGIN;
                                break;
                            // DISCON_EVENT is set by callWebSocketPostDisconnect; its reply
                            // triggers an explicit session delete.
                            case DISCON_EVENT:
                                callListenerSessionDelete();
                                STAGE = RTAPI_STAGE.SYS_LOGIN;
                                break;
                            // Covers SYS_LOGIN and every stage without its own case, including the
                            // session-list replies polled by refresh. The first entry's state
                            // toggles the on-air display, and stateFlag stops repeats. For
                            // example, "onair", "onair", "listen" calls displayOnAir once and then
                            // hangupOnAir once.
                            default:
                                try {
                                    JSONObject json = new JSONObject(message);
                                    JSONArray data = json.getJSONArray("data");
                                    JSONObject msg = data.getJSONObject(0);

                                    state = msg.getString("state");

                                    if (state.equalsIgnoreCase("onair") && !stateFlag) {
                                        stateFlag = true;

                                        MainActivity.main.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // The Handler is built inside runOnUiThread, so it
                                                // uses the UI thread's Looper; the 10 ms delay runs
                                                // the call as a separate posted task.
                                                final Handler ui = new Handler();
                                                ui.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            MainActivity.main.displayOnAir(null);
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }, 10);
                                            }
                                        });
                                    } else if (state.equalsIgnoreCase("listen") && stateFlag) {
                                        stateFlag = false;
                                        MainActivity.main.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                final Handler ui = new Handler();
                                                ui.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            MainActivity.main.hangupOnAir(null);
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }, 10);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Both belong to the anonymous client, so each socket from createWebsocket starts
                // with stateFlag false.
                private String state;
                private boolean stateFlag;

                @Override
                public void onClose(int i, String s, boolean b) {
                    // A close outside the idle stage is shown as an error and clears the loading
                    // state. The refresh timer then stops and STAGE returns to SYS_LOGIN, so the
                    // next callListenerCreate starts fresh.
                    if (STAGE != RTAPI_STAGE.SYS_LOGIN) {
                        MainActivity.main.displayMessage("Error connecting, please try again");
                        MainActivity.main.stopLoading3();
                        MainActivity.main.processing = false;
                    }
                    System.out.println("close: " + i + ", boolean: " + b);
                    deactivateRefresh();

                    STAGE = RTAPI_STAGE.SYS_LOGIN;
                }

                @Override
                public void onError(Exception e) {
                    System.out.println("error: " + e.getMessage());
                    e.printStackTrace();
                }

                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    // Sends only when opened through callListenerCreate. stopListener2 first ends
                    // the passive session on the listener socket; if that socket is null, it
                    // catches the failure and command is still sent.
                    if (STAGE == RTAPI_STAGE.LOGIN) {
                        System.out.println("Calling raisehand 1");
                        stopListener2();
                        mWebSocketClient.send(command);
                    }
                }
            };
            mWebSocketClient.connect();
        } catch (URISyntaxException e) {
            MainActivity.main.displayMessage("Error in create websocket: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * With MainActivity.main null it only cancels. The null check on refresh keeps repeated calls
     * from starting a second timer. The first session-list request goes out 5 s after start.
     */
    public void activateRefresh() {
        try {
            if (MainActivity.main == null) {
                deactivateRefresh();
                return;
            }

            if (refresh == null) {
                int timeRate = 5000;
                refresh = new Timer();
                refresh.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        callListenerSessionList();
                    }
                },timeRate,timeRate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keep-alive for the passive session, using the same guards and 5 s rate as activateRefresh;
     * each tick updates sessionID2 on the listener socket.
     */
    public void activateListenerUpdate() {
        try {
            if (MainActivity.main == null) {
                deactivateListenerUpdate();
                return;
            }

            if (listenerUpdate == null) {
                int timeRate = 5000;
                listenerUpdate = new Timer();
                listenerUpdate.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            listenerSocket.send("{\"command\":\"ListenerSession\",\"method\":\"update\",\"data\":{\"id\":\"" + sessionID2 + "\"}}");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },timeRate,timeRate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every 15 s, a connected socket gets a read. Otherwise a new update socket is opened, and a
     * failed send marks the socket disconnected and reconnects in the same tick.
     */
    public void activateUpdate() {
        try {
            if (MainActivity.main == null) {
                deactivateUpdate();
                return;
            }

            if (update == null) {
                int timeRate = 15000;
                update = new Timer();
                update.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (connected) {
                            try {
                                wsForUpdate.send("{\"command\":\"DataContent\",\"method\":\"read\",\"data\":{\"id\":" + key + "}}");
                            } catch (Exception e) {
                                connected = false;
                                createWebsocketForUpdate();
                            }
                        } else {
                            createWebsocketForUpdate();
                        }
                    }
                },timeRate,timeRate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * cancel stops future runs and purge drops queued tasks. Setting the field to null lets the
     * matching activate method build a new timer; calling this again is a no-op.
     */
    public void deactivateListenerUpdate() {
        try {
            if (listenerUpdate != null) {
                listenerUpdate.cancel();
                listenerUpdate.purge();
                listenerUpdate = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deactivateRefresh() {
        try {
            if (refresh != null) {
                refresh.cancel();
                refresh.purge();
                refresh = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deactivateUpdate() {
        try {
            if (update != null) {
                update.cancel();
                update.purge();
                update = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * STAGE must be LOGIN before createWebsocket so the new socket's onOpen sends command.
     */
    public void callListenerCreate(String command) {
        try {
            STAGE = RTAPI_STAGE.LOGIN;
            this.command = command;
            createWebsocket();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends whatever command was stored earlier, initially the empty string.
     */
    public void callListenerCreate() {
        try {
            STAGE = RTAPI_STAGE.LOGIN;
            System.out.println("Calling raisehand 1.1");
            createWebsocket();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply arrives on the main socket and is handled by whatever STAGE is current, the
     * default branch when idle.
     */
    public void callDataContentRead() {
        try {
            mWebSocketClient.send("{\"command\":\"DataContent\",\"method\":\"read\",\"data\":{\"id\":" + key + "}}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callLoginCreate(String listenerToken) {
        try {
            mWebSocketClient.send("{\"command\":\"Login\",\"method\":\"create\",\"data\":{\"handler\":\"listener\",\"listenerToken\":\"" + listenerToken + "\"}}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static because it uses only the static listenerSocket.
     */
    public static void callLoginCreate2() {
        try {
            listenerSocket.send("{\"command\":\"Login\",\"method\":\"create\",\"data\":{\"handler\":\"listener\"}}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callListenerSessionCreate(String listenerToken) {
        try {
            mWebSocketClient.send("{\"command\":\"ListenerSession\",\"method\":\"create\",\"data\":{\"contentId\":" + key + ",\"callType\":\"ANDROID\",\"state\":\"listen\",\"realTime\":true,\"listenerToken\":\"" + listenerToken + "\"}}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callListenerSessionCreate2(String listenerToken) {
        try {
            listenerSocket.send("{\"command\":\"ListenerSession\",\"method\":\"create\",\"data\":{\"contentId\":" + key + ",\"callType\":\"ANDROID\",\"state\":\"listen\",\"realTime\":true,\"listenerToken\":\"" + listenerToken + "\"}}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * STAGE is set before the send so the reply starts the subscription steps.
     */
    public void callListenerUpdate() {
        try {
            STAGE = RTAPI_STAGE.SUBSCRIBE;
            mWebSocketClient.send("{\"command\":\"ListenerSession\",\"method\":\"update\",\"data\":{\"id\":\"" + sessionID + "\",\"state\":\"hand\"}}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callListenerSessionList() {
        try {
            mWebSocketClient.send("{\"command\":\"ListenerSession\",\"method\":\"list\",\"data\":{\"contentId\":" + key + "}}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callSubscribeEvent() {
        try {
            mWebSocketClient.send("{\"command\":\"EventSubscription\",\"method\":\"create\",\"data\":{\"command\":\"ListenerSession\",\"key\":\"" + key + "\"}}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callListenerRead() {
        try {
            mWebSocketClient.send("{\"command\":\"Listener\",\"method\":\"read\",\"data\":{}}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refresh stops first, so no list request is sent once the disconnect sequence has begun; the
     * reply leads to callListenerSessionDelete.
     */
    public void callWebSocketPostDisconnect() {
        try {
            STAGE = RTAPI_STAGE.DISCON_EVENT;

            deactivateRefresh();

            mWebSocketClient.send("{\"command\":\"WebSocketPostDisconnect\",\"method\":\"create\",\"data\":" +
                    "{\"command\":\"ListenerSession\",\"method\":\"delete\",\"data\":{\"id\":\"" + sessionID + "\"}}}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callListenerSessionDelete() {
        try {
            mWebSocketClient.send("{\"command\":\"ListenerSession\",\"method\":\"delete\",\"data\":{\"id\":\"" + sessionID + "\"}}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startListener() {
        if (listenerSocket == null) {
            createListenerWebSocket();
        }
    }

    /**
     * Only changes the stage; the delete is sent when the listener socket next receives a message.
     */
    public void stopListener() {
        STAGE2 = RTAPI_STAGE2.LOGOUT;
    }

    /**
     * Deletes the passive session at once; CLOSE then closes the listener socket on its next
     * message.
     */
    public void stopListener2() {
        try {
            listenerSocket.send("{\"command\":\"ListenerSession\",\"method\":\"delete\",\"data\":{\"id\":\"" + sessionID2 + "\"}}");

            STAGE2 = RTAPI_STAGE2.CLOSE;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * listenerID is inserted unquoted, exactly as read from the session reply; the reply is
     * handled by the CHAT case.
     */
    public void sendMessage(String msg) {
        try {
            STAGE = RTAPI_STAGE.CHAT;
            // quote() escapes the user text so it stays a single JSON string value
            mWebSocketClient.send("{\"command\":\"PrivateChatMessage\",\"method\":\"create\",\"data\":{\"contentId\":" + key + ",\"listenerId\":" + listenerID + ",\"message\":" + JSONObject.quote(msg) + ",\"authType\":\"listener\"}}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stages without a case in the main switch, such as READ_CONTENT, RAISE_HAND, DISCON_LIS and
     * SIP_CALL, are handled by the default branch.
     */
    public enum RTAPI_STAGE {
        SYS_LOGIN, READ_CONTENT, LOGIN, LIS_SESSION, LIS_SESSION2, RAISE_HAND, SUBSCRIBE, DISCON_EVENT, DISCON_LIS, SIP_CALL, SUBSCRIBE_DONE, CHAT
    }

    public enum RTAPI_STAGE2 {
        LOGIN, LOGOUT, LOAD_SESSID, REFRESH, NONE, CLOSE
    }

    public int getKey() {
        return key;
    }

    /**
     * The timers and request builders read key each time, so a new key applies to the next message
     * sent.
     */
    public void setKey(int key) {
        this.key = key;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getStateMapID() {
        return stateMapID;
    }

    public String getListenerToken() {
        return listenerToken;
    }

    public void setCommand(String toSend) {
        command = toSend;
    }
}
