/*
 * Plays a live stream through android.media.MediaPlayer, prepared asynchronously. initMedia
 * creates the player, attaches error, buffering and prepared listeners and calls prepareAsync. The
 * prepared listener starts playback only when startWithFinish is set. play, pause, stop and
 * stopAndRelease move that player between states, and every rebuild goes back through initMedia.
 * startWithFinish and loading are shared between these methods and the listeners, and UI feedback
 * goes through the static MainActivity.main.
 */
package org.bratebex;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import java.io.IOException;

public class RadioJarPlayer2 {
    private String url;
    private Context cont;
    private boolean radiojarEnabled=true;
    private String altURL;
    /**
     * startWithFinish asks onPrepared to start playback when preparation ends; it is cleared
     * there, by pause and by stopAndRelease.
     */
    private boolean startWithFinish,loading;
    private MediaPlayer live,nonlive,currentPlayer;

    /**
     * Only a switch from enabled to disabled acts. stopAndRelease clears startWithFinish and
     * begins an async prepare from altURL. The flag is then set true, so the new player starts
     * when onPrepared runs with it set.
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

    public RadioJarPlayer2(Context cont_p,String url_p){
        cont=cont_p;
        url=url_p;
        initMedia();
    }
    public void initMedia(){
        try {
            live = new MediaPlayer();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener. Failures in the UI calls are swallowed.
            live.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try {
                        displayMessage("Error on stream server..");
                        stopPlayButton();
                        MainActivity.main.stopwatch.stop();
                        MainActivity.main.stopListener();
                    }catch(Exception ex){

                    }
                    return true;
                }
            });
            live.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
            // Runs on each buffering update, logging the percentage and showing it as a message.
            live.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
                    System.out.println("Buffering.... " + percent);
                    displayMessage("Buffering Changes: "+percent);
                }
            });
            // Clears loading on every preparation. Playback, the stopwatch and the listener start
            // only when a caller has set startWithFinish, and the flag is cleared first so that
            // one request starts playback once.
            live.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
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

            // prepareAsync returns at once, so the player is not ready when initMedia returns;
            // onPrepared finishes the work.
            setSource(url);
            live.prepareAsync();
        }catch(Exception ex){
            MainActivity.main.displayMessage("Cannot connect to stream...");
        }

    }
    /**
     * Uses the RadioJar id while enabled, else altURL. Only IOException is caught here, so other
     * errors from setDataSource reach initMedia's catch.
     */
    public void setSource(String UUID){
        try {
            if(radiojarEnabled){
                live.setDataSource(cont,Uri.parse("http://stream.radiojar.com/"+UUID));

            }else{
                live.setDataSource(cont,Uri.parse(altURL));

            }
        }catch(IOException ex){
            ex.printStackTrace();
        }

    }
    /**
     * A synchronous prepare is allowed only from the Initialized or Stopped state, as after stop
     * or pause. From any other state, such as while initMedia's async prepare is running or
     * finished, it throws and the catch rebuilds the player.
     */
    public void play(){
        try {
            startWithFinish = true;
            live.prepare();
        }catch(Exception ex){
            try{
                if(live!=null){
                    try{
                        // stop throws IllegalStateException in states where it is not allowed; the
                        // exception is ignored so release still runs.
                        try{ live.stop(); }catch(IllegalStateException ise){}
                        live.release();
                        MainActivity.main.stopListener();
                    }catch(Exception exc){}
                }
                // initMedia has already called prepareAsync; onPrepared starts the new player.
                initMedia();
                startWithFinish=true;
            }catch(Exception ex2){
                stopPlayButton();
            }
        }
    }
    /**
     * Stops live without releasing it, so play prepares it again.
     */
    public void stop(){
        System.out.println("Duration: "+live.getDuration()+"   Current Pos: "+live.getCurrentPosition());
        live.stop();
    }
    /**
     * startWithFinish is cleared before initMedia, so the async-prepared replacement stays silent
     * unless a caller sets the flag again afterwards.
     */
    public void stopAndRelease(){
        if(live!=null) {
            live.stop();
            live.release();
            live=null;
            startWithFinish=false;
            initMedia();
        }
    }
    /**
     * Uses stop rather than pause, so resuming needs play's prepare. Clearing startWithFinish
     * keeps a pending async prepare from starting playback.
     */
    public void pause(){
        startWithFinish=false;
        live.stop();
    }
    public void setVolume(float l,float r){
        live.setVolume(l,r);
    }
    public boolean isPlaying(){
        return live.isPlaying();
    }
    /**
     * Posted through runOnUiThread and a Handler made on the UI thread, 10 ms later, so listener
     * threads can call it; Handler failures are printed.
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
