/*
 * Radio screen whose seek bar both mirrors and sets the music stream volume, with a play button
 * that toggles playback through App.instance. onCreate wires the controls in initUIControls, and
 * onResume then pulls the current volume into the bar. Hardware volume keys adjust the stream and
 * read it back into the bar. Dragging the bar writes the volume through onProgressChanged. Other
 * code drives the display by calling setButtonPlay, showLoading, hideLoading and setSongTitle.
 */
package de.weltavex.states;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.weltavex.App;
import de.weltavex.Application;
import de.weltavex.R;

public class Stateradio extends State implements SeekBar.OnSeekBarChangeListener {
    
    /**
     * Its progress equals the music stream volume index, ranging from 0 to the stream maximum.
     */
    private SeekBar seekBar;
    /**
     * Holds the single open wait dialog; showLoading replaces it.
     */
    private ProgressDialog progressDialog;
    private ImageButton playButton;
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio);
        initUIControls();
        
        // Logged before onResume has synced the bar, so it shows the layout's starting progress.
        App.instance.debug("1. VOLUME = "+seekBar.getProgress());
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Reading the volume on each resume catches changes made while the screen was away;
        // setProgress fires onProgressChanged when the value differs, which writes the same volume
        // back.
        seekBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
        
        App.instance.debug("2. VOLUME = "+seekBar.getProgress());
    }

    private void initUIControls() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Matching the bar maximum to the stream maximum makes one bar step one volume step, e.g.
        // a maximum of 15 gives positions 0 to 15.
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        seekBar.setMax(max);
        seekBar.setOnSeekBarChangeListener(this);
        
        playButton = (ImageButton)this.findViewById(R.id.button_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice depends only on whether the shared player is playing, so a player
                // that is still preparing takes the play branch.
                if (App.instance.player.isPlaying()) {
                    App.instance.stop();
                }
                else {
                    App.instance.play();
                }
            }
        });
    }

    public void setButtonPlay(boolean playing) {
        // True shows the pause image, false the play image.
        playButton.setImageResource(playing ? R.drawable.btn_pause : R.drawable.btn_play);
    }
    
    public void showLoading() {
        // The previous dialog is dismissed first so repeated calls do not stack dialogs.
        if (progressDialog!=null)
            progressDialog.dismiss();
        progressDialog = Application.showWaitingDialog(this, getText(R.string.DialogText_Connecting));
    }

    public void hideLoading() {
        if (progressDialog!=null)
            progressDialog.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Only the two volume keys are consumed; any other key returns false.
        boolean handled = true;
        
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            // After adjusting, the bar reads the real volume back, because raising or lowering
            // stops at the stream's limits.
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            seekBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            break;

        case KeyEvent.KEYCODE_VOLUME_DOWN:
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            seekBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            break;
            
        default:
            handled = false;
            break;
        }
        return handled;
    }

    public void setSongTitle(String title, String genre) {
        TextView textTitle = (TextView)findViewById(R.id.song_title);
        textTitle.setText(title);

        TextView textRadioGenreName = (TextView)findViewById(R.id.radio_genre_name);
        RelativeLayout radioGenre = (RelativeLayout)findViewById(R.id.radio_genre);
        // A null or empty genre hides the genre block; INVISIBLE keeps its layout space.
        if (genre != null && genre.length() > 0) {
            radioGenre.setVisibility(View.VISIBLE);
            textRadioGenreName.setText(genre);
        }
        else {
            radioGenre.setVisibility(View.INVISIBLE);
            textRadioGenreName.setText("");
        }
    }

    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 shows no system volume panel. This also runs when the bar is set from code, with
        // fromTouch false.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
    }

    /**
     * The touch callbacks are required by the listener interface and do nothing.
     */
    @Override
    public void onStartTrackingTouch(SeekBar sb) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar sb) {
    }
}
