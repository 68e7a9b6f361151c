/*
 * Streams live audio through a DemoPlayer that is prepared but left paused when the object is
 * built; play, pause, stop and isPlaying act on that one instance. stopAndRelease and restart
 * release it and run initMedia again, which reads radiojarEnabled, url and altURL afresh, so
 * moving to the backup address is done by rebuilding. Loading and message updates reach the UI
 * thread through runOnUiThread followed by a 10 ms Handler delay.
 */
package org.bratebex;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.google.android.exoplayer.util.Util;

import org.util.exoplayer.DemoPlayer;
import org.util.exoplayer.ExtractorRendererBuilder;

/**
 * Wraps a DemoPlayer built for one RadioJar stream id, or for altURL once RadioJar is switched off;
 * UI feedback goes through the static MainActivity.main, which must be set before any method that
 * uses it runs.
 */
public class RadioJarPlayer {
    public static final String CONTENT_ID_EXTRA = "content_id";
    public static final String CONTENT_TYPE_EXTRA = "content_type";
    public static final String PROVIDER_EXTRA = "provider";
    private String url;
    private Context cont;
    private boolean radiojarEnabled=true;
    private String altURL;
    private boolean startWithFinish,loading;
    long startTime;
    long estimatedTime;
    int position;
    /**
     * Passed to seekTo each time preparePlayer creates a new player.
     */
    private int playerPosition=0;
    private DemoPlayer playerEx;


    private Uri contentUri;
    private int contentType;
    /**
     * Set when a new player is created and cleared after prepare, so each instance is prepared
     * once.
     */
    private boolean playerNeedsPrepare;

    /**
     * Acts only on a switch from enabled to disabled, and nothing here sets radiojarEnabled true
     * again. stopAndRelease rebuilds the player from altURL; if no player exists, only the flag
     * and altURL change until initMedia next runs.
     */
    public void setRadiojarEnabled(boolean switchVal,String backupURL){
        if(switchVal!=true&&radiojarEnabled==true){
            radiojarEnabled=switchVal;
            altURL=backupURL;
            stopAndRelease();
            startWithFinish=true;
            return;
        }
    }

    public RadioJarPlayer(Context cont_p,String url_p){
        cont=cont_p;
        url=url_p;
        initMedia();
    }
    /**
     * Builds and prepares the player without starting it. Any exception, from the renderer or from
     * prepare, shows a connection message instead of propagating, so MainActivity.main must
     * already be set.
     */
    public void initMedia(){
        try {
            setSource(url);
            preparePlayer(false);
            // preparePlayer prepares synchronously, so loading is over once it returns; restart
            // acts only then.
            loading=false;
        }catch(Exception ex){
            MainActivity.main.displayMessage("Cannot connect to stream...");
        }
    }
    /**
     * Does nothing; the stream address is built from url (or altURL) in getRendererBuilder instead.
     */
    public void setSource(String UUID){


    }
    /**
     * Needs the player from a successful initMedia; once it is started, MainActivity's stopwatch
     * and listener start and the loading view is hidden.
     */
    public void play(){
        playerEx.start();
        if(MainActivity.main!=null){
            MainActivity.main.stopwatch.start();
            MainActivity.main.startListener();
        }
        stopLoading();
    }
    public void stop(){
        playerEx.pause();
        stopLoading();
    }
    /**
     * Does nothing when there is no player. Otherwise the replacement from initMedia is prepared
     * but paused, so callers that want sound must start it, as restart does.
     */
    public void stopAndRelease(){
        if(playerEx!=null) {
            playerEx.release();
            playerEx=null;
            startWithFinish=false;
            initMedia();
        }
    }
    public void restart(){

        if(loading==false) {
            boolean wasPlaying= playerEx.isPlaying();
            // Only a playing stream shows the resync; a paused one is rebuilt quietly.
            if(wasPlaying) MainActivity.main.runLoading("Resyncing to server...", MainActivity.LOADING);
            stopAndRelease();
            if(wasPlaying) startWithFinish = true;

            try {
                // The rebuilt player starts only if the old one was playing; exceptions from
                // starting it are ignored.
                if(wasPlaying) playerEx.start();
            } catch (Exception ex) {
            }
            stopLoading();
        }
    }
    public void pause(){
        playerEx.pause();
    }
    public void setVolume(float l,float r){
    }
    public boolean isPlaying(){
        return playerEx.isPlaying();
    }
    /**
     * Safe to call from any thread because the message is posted through runOnUiThread and then a
     * Handler created on the UI thread. Failures creating the Handler are printed, not thrown.
     */
    public void displayMessage(final String msg){
        MainActivity.main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            MainActivity.main.displayMessage(msg);
                        }
                    }, 10);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }
    /**
     * Asks MainActivity to switch to its paused state and hides the loading view.
     */
    public void stopPlayButton(){
        MainActivity.main.pausePlayer();
        stopLoading();
    }
    public void stopLoading(){
        MainActivity.main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            MainActivity.main.findViewById(R.id.station_loading).setVisibility(View.GONE);
                        }
                    }, 10);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }
    /**
     * Creates, seeks and prepares a player only when none exists. playWhenReady is applied on
     * every call; initMedia passes false, so the stream waits for play.
     */
    private void preparePlayer(boolean playWhenReady) {
        if (playerEx == null) {
            playerEx = new DemoPlayer(getRendererBuilder());
            playerEx.seekTo(playerPosition);
            playerNeedsPrepare = true;
        }

        if (playerNeedsPrepare) {
            playerEx.prepare();
            playerNeedsPrepare = false;
        }
        playerEx.setPlayWhenReady(playWhenReady);
    }
    private DemoPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = Util.getUserAgent(MainActivity.main, "ExoPlayerDemo");
            // While enabled, the address is the RadioJar stream host followed by url, so url "abc"
            // ends in "/abc". After setRadiojarEnabled(false, ...) it is altURL exactly as given.
            return new ExtractorRendererBuilder(MainActivity.main, userAgent,  Uri.parse(radiojarEnabled ? "http://stream.radiojar.com/"+this.url : altURL));
    }

}
