/*
 * Plays a live stream through android.media.MediaPlayer, prepared synchronously. initMedia builds
 * the player, attaches listeners and blocks in prepare, so after a successful build, play can
 * start it directly. pause keeps the prepared player and records position and pause time; play
 * starts it again and measures the time since that pause. restart and setRadiojarEnabled release
 * the player and build a freshly prepared one. startWithFinish and loading are shared between
 * these methods and the prepared listener, and UI feedback goes through the static
 * MainActivity.main.
 */
package org.bratebex;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import java.io.IOException;

public class RadioJarPlayer3 {
    private String url;
    private Context cont;
    private boolean radiojarEnabled=true;
    private String altURL;
    private boolean startWithFinish,loading;
    private MediaPlayer player;
    /**
     * Set by pause: startTime is the pause moment and position the playback position then. play
     * turns startTime into estimatedTime, the milliseconds spent paused; pausing at 10000 and
     * playing at 13500 gives 3500. Before any pause startTime is 0, so estimatedTime is the whole
     * current clock value.
     */
    long startTime;
    long estimatedTime;
    int position;

    /**
     * Only a switch from enabled to disabled acts, and nothing here sets radiojarEnabled true
     * again. stopAndRelease rebuilds and synchronously prepares a player for altURL before
     * startWithFinish is set.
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

    public RadioJarPlayer3(Context cont_p,String url_p){
        cont=cont_p;
        url=url_p;
        initMedia();
    }
    public void initMedia(){
        try {
            player = new MediaPlayer();
            // Returning true marks the error handled, so no completion callback follows. The UI is
            // switched to paused, the stopwatch and listener are stopped, and UI failures are
            // swallowed.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try {
                        stopPlayButton();
                        MainActivity.main.stopwatch.stop();
                        MainActivity.main.stopListener();
                    }catch(Exception ex){

                    }
                    return true;
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
                    System.out.println("Buffering.... " + percent);


                }
            });
            // loading is cleared on every preparation, but playback and its UI start only when
            // startWithFinish was set, and the flag is cleared so one request starts once.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mediaPlayer) {
                    try {
                        loading=false;
                        if(startWithFinish){
                            startWithFinish=false;
                            mediaPlayer.start();
                            if(MainActivity.main!=null) {
                                MainActivity.main.stopwatch.start();
                                MainActivity.main.startListener();
                            }

                            stopLoading();

                        }
                    }catch(Exception ex){
                        MainActivity.main.displayMessage("Cannot connect to stream...");
                    }
                }

            });

            setSource(url);
            // Synchronous prepare returns after onPrepared has already run, so play starts the
            // player directly.
            player.prepare();
            loading=false;
        }catch(Exception ex){
            // Any failure while building, attaching or preparing, including non-IO errors from
            // setSource, ends here and only shows a message.
            MainActivity.main.displayMessage("Cannot connect to stream...");
        }

    }
    /**
     * Uses the RadioJar id while enabled, else altURL. Only IOException is caught, so other
     * setDataSource errors propagate to initMedia's catch.
     */
    public void setSource(String UUID){
        try {
            if(radiojarEnabled){
                player.setDataSource(cont,Uri.parse("http://stream.radiojar.com/"+UUID));

            }else{
                player.setDataSource(cont,Uri.parse(altURL));

            }
        }catch(IOException ex){
            ex.printStackTrace();
        }

    }
    /**
     * With loading false the player counts as prepared and is started directly; otherwise
     * startWithFinish hands the start to onPrepared.
     */
    public void play(){
        try {
            if(loading==false) {
                estimatedTime=System.currentTimeMillis()-startTime;
                player.start();
                if (MainActivity.main != null) {
                    MainActivity.main.stopwatch.start();
                    MainActivity.main.startListener();
                }
                stopLoading();
            }else{
                startWithFinish=true;
            }
        }catch(Exception ex){
            // Any failure, such as start on a player that is not prepared, is shown with its
            // message, and the player is released and rebuilt by initMedia.
            MainActivity.main.displayMessage("Error While Playing: "+ex.getMessage());

            try{
                if(player!=null){
                    try{
                        // stop throws IllegalStateException in states where it is not allowed; the
                        // exception is ignored so release still runs.
                        try{ player.stop(); }catch(IllegalStateException ise){}
                        player.release();
                        MainActivity.main.stopListener();
                    }catch(Exception exc){}
                }
                initMedia();
                startWithFinish=true;
            }catch(Exception ex2){
                stopPlayButton();
            }
        }
    }
    /**
     * Logs duration and position, then releases the player without clearing the field or building
     * a new one, unlike stopAndRelease.
     */
    public void stop(){
        System.out.println("Duration: "+player.getDuration()+"   Current Pos: "+player.getCurrentPosition());
        player.release();
    }
    /**
     * Does nothing without a player. startWithFinish is cleared before initMedia, so the
     * replacement comes back prepared but not playing.
     */
    public void stopAndRelease(){
        if(player!=null) {
            player.stop();
            player.release();
            player=null;
            startWithFinish=false;
            initMedia();
        }
    }
    /**
     * Acts only when loading is false. The resync indicator shows even for a paused stream, and
     * stopLoading at the end hides it.
     */
    public void restart(){

        if(loading==false) {
            boolean wasPlaying= player.isPlaying();
            MainActivity.main.runLoading("Resyncing to server...", MainActivity.LOADING);
            stopAndRelease();
            if(wasPlaying) startWithFinish = true;

            try {
                // The rebuilt player was already prepared synchronously, so it starts at once if
                // the old one was playing.
                if(wasPlaying) player.start();
            } catch (Exception ex) {
            }
            stopLoading();
        }
    }
    /**
     * Clears startWithFinish so a pending prepare does not start playback. The rest runs only
     * while playing, so a second pause keeps the first timestamps, and pause leaves the player
     * prepared for play's direct start.
     */
    public void pause(){
        startWithFinish=false;
        if(player.isPlaying()) {
            position=player.getCurrentPosition();
            startTime=System.currentTimeMillis();
            player.pause();
        }

    }
    public void setVolume(float l,float r){
        player.setVolume(l,r);
    }
    public boolean isPlaying(){
        return player.isPlaying();
    }
    /**
     * Posted through runOnUiThread and a Handler made on the UI thread, 10 ms later, so any thread
     * may call it; Handler failures are printed.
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
    public void stopPlayButton(){
        MainActivity.main.pausePlayer();
        stopLoading();
    }
    /**
     * Hides station_loading through the same UI-thread and 10 ms delay path as displayMessage.
     */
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
}
