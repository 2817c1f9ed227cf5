/*
 * Keeps at most one MediaPlayer and reports start, stop and failures to the Listener given to the
 * constructor. play releases any earlier player, builds a new one, and prepares it asynchronously.
 * onPrepared then starts playback and calls playerStarted. stop and onError release the player and
 * null the field, so mediaPlayer is non-null only between play and the next stop or error.
 */
package de.weltavex.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import de.weltavex.App;

/**
 * Plays a stream with the Android MediaPlayer. Below SDK 8 the stream
 * is routed through a local StreamProxy.
 */

public class Player implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
    public interface Listener
    {
        public void playerStarted();
        public void playerStopped();
        public void playerError(int code);
    }
    
    private static final String LOG_TAG = Player.class.getName();
    
    /**
     * Each negative code marks where a failure arose: -1 proxy setup, -2 building the MediaPlayer
     * in play, -3 the MediaPlayer error callback.
     */
    public static final int ERROR_INITIALIZING_SERVER = -1;
    public static final int ERROR_STARTING_PLAYER = -2;
    public static final int ERROR_PLAYER_GENERIC = -3;
    
    private StreamProxy proxy;
    private MediaPlayer mediaPlayer;
    private Listener listener;

    public Player(Listener listener)
    {
        this.listener = listener;
        init();
    }
    
    private void init()
    {
        // If Build.VERSION.SDK is not numeric, SDK_INT stays 0, which counts as below 8 and takes
        // the proxy path.
        int SDK_INT = 0;
        try
        {
            SDK_INT = Integer.parseInt(Build.VERSION.SDK);
        }
        catch(NumberFormatException nfex) {}
        
        // Runs on every play. Once proxy is non-null it is not created again; a failed start
        // leaves it null, so the next play tries again.
        if(SDK_INT < 8 && proxy == null)
        {
            try
            {
                proxy = new StreamProxy();
                proxy.init();
                proxy.start();
            }
            catch(Throwable t)
            {
                proxy = null;
                // The listener must already be set, since the constructor calls init. play still
                // goes on afterwards with the unchanged address.
                listener.playerError(ERROR_INITIALIZING_SERVER);
            }
        }
    }
    
    public void play(String url)
    {
    	App.instance.debug("Player url "+url);
        init();
        // The old player is reset and released before a new one is made, so only one instance
        // holds audio resources.
        if (mediaPlayer!=null)
        {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        
        try
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            
            if(proxy != null)
                url = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), url);
            
            Uri myUri = Uri.parse(url);
            App.instance.debug("Starting uri: " + myUri);
            mediaPlayer.setDataSource(App.instance, myUri);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // This returns at once; playback continues in onPrepared or ends in onError.
            mediaPlayer.prepareAsync();
            
        }
        catch (Exception e)
        {
        	App.instance.debug("Exception "+e);
        	e.printStackTrace();
            // Cleanup has its own try, so a failure while releasing cannot stop the error from
            // being reported.
            try
            {
                if (mediaPlayer!=null)
                {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
            catch(Throwable e1) {}
            listener.playerError(ERROR_STARTING_PLAYER);
        }

    }
    
    public void stop()
    {
        // A player that is still preparing is not playing, so nothing is released here and no
        // playerStopped is sent.
        if (mediaPlayer!=null && mediaPlayer.isPlaying())
        {
            try
            {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                listener.playerStopped();
            }
            catch (Exception ex) { }
            finally
            {
                // The field is cleared even when stop or release threw.
                mediaPlayer = null;
            }
        }
    }

    public boolean isPlaying()
    {
        return mediaPlayer!=null && mediaPlayer.isPlaying();
    }
    
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mediaPlayer.start();
        listener.playerStarted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        App.instance.debug("onError(" + what + ", " + extra + ") url=" + mp.toString());
        stop();
        // A player that failed while preparing is not playing, so stop() leaves it to be
        // released here.
        if (mediaPlayer!=null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        listener.playerError(ERROR_PLAYER_GENERIC);
        // Returning true tells MediaPlayer that the error was handled, so no completion callback
        // follows.
        return true;
    }
    
}
