package com.obrerix.musicstreaming.mp3play.djsem.hiphop.siboy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Opened from the notification with SELECT and LYRICS: shows that track's name and lyrics. Its
 * play/pause button sends the notification's own pause or play action, so PlayerService toggles
 * playback and sets this button's icon.
 */
public class PreviewActivity extends Activity {
    /**
     * Static and overwritten by each onCreate, so it always refers to the most recently created
     * preview's button.
     */
    public static ImageButton playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // SELECT defaults to 0 and must index songArray. The lyrics come from the intent's extra,
        // not from that track.
        setTitle(PlayerService.songArray.get(getIntent().getIntExtra("SELECT", 0)).getTrackName());
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));

        playPauseButton = (ImageButton) findViewById(R.id.preview_play_pause);
        playPauseButton.setImageResource(isPlaying() ? R.mipmap.pausse : R.mipmap.playys);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decides from the player's state at click time, not from the icon, so a stale
                // icon still sends the right action.
                sendBroadcast(new Intent(isPlaying() ? PlayerService.NOTIFY_PAUSE : PlayerService.NOTIFY_PLAY));
            }
        });
    }

    private static boolean isPlaying() {
        // The player is nulled on destroy, and the preview can outlive it.
        return PlayerService.mediaPlayer != null && PlayerService.mediaPlayer.isPlaying();
    }
}
