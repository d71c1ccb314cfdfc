/*
 * Streams a list of tracks through one shared MediaPlayer held in static fields, and keeps a
 * foreground notification with previous, play, pause, next and close buttons in step with it.
 * onStartCommand receives the track list and the starting index, posts the notification and begins
 * asynchronous preparation. onCompletion, changeTrack and the notification receiver each pick a
 * new index, broadcast it, release the old player and build a new one the same way. Bound
 * activities reach the service through PlayerBinder to toggle, seek and read the position, and the
 * duration stored when preparation finished. The notification buttons send broadcasts that the
 * receiver registered in onCreate handles.
 */
package com.obrerix.musicstreaming.mp3play.djsem.hiphop.siboy;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Static, so bound activities, the receiver and every callback share the same player; it is
     * null before the first start command and after release.
     */
    public static MediaPlayer mediaPlayer = null;
    final IBinder mBinder = new PlayerBinder();
    /**
     * Replaced by the "SONGS" extra on each start command; every index kept in currentSelected
     * points into this list.
     */
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    /**
     * Index into songArray of the track playing or being prepared; next, previous and completion
     * wrap it at both ends.
     */
    public static int currentSelected = 0;
    /**
     * Taken from the "ACTIVITY" extra: "offline" keeps URLs unchanged, and "main" makes
     * changeTrack and onCompletion pick a random index.
     */
    public static String currentActivity;
    /**
     * Duration in milliseconds of the last prepared track, set in the prepared callbacks; it keeps
     * the previous track's value while a new one is still preparing.
     */
    public static int durt =0;
    /**
     * URL handed to setDataSource; spaces become %20 except for offline tracks.
     */
    public static String track_url_start;
    public static final String INTENT_BASE_NAME
            = "com.obrerix.musicstreaming.mp3play.djsem.hiphop.siboy.PlayerService";
    public static final String ACTION_PLAY_COMPLETED
            = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    public static String trackID;
    /**
     * These two actions carry no package prefix, unlike ACTION_PLAY_COMPLETED.
     */
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    /**
     * Built by noti; the receiver reads it directly, so noti must have run before any notification
     * action arrives.
     */
    NotificationCompat.Builder not;
    RemoteViews contentView;
    /**
     * The parts join with no separator, giving the base name followed by "musicplayer.play"; each
     * of these actions is both a button broadcast in setListeners and a filter action in onCreate.
     */
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "music"
            + "player.play";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "music"
            + "player.pause";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "music"
            + "player.next";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "music"
            + "player.close";
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "music"
            + "player.previous";


    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == PlayerService.mediaPlayer) PlayerService.mediaPlayer.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The extra must hold an ArrayList of ItemListTrack; the cast is unchecked.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");

        // Get the current selected song
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");

        // Drops any earlier foreground state and its notification before noti posts a fresh one.
        stopForeground(true);
        track_url_start = songArray.get(currentSelected).getTrackUrl();
        // Encodes spaces for streaming, so "my song.mp3" becomes "my%20song.mp3"; the offline
        // branch below restores the raw path.
        track_url_start = track_url_start.replaceAll(" ", "%20");

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        // Announces the start index as "SELECT" so listeners can mark the chosen track.
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);

        // Builds the notification for the start index and enters the foreground with id 5.
        noti(songArray, currentSelected);

        // A new player is created on every start command; the one already held is released first.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);

        // A freshly created player is never playing, so this branch is always taken.
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; the listener below starts playback and records
                // durt once preparation completes.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });

            } catch (Exception e) {
                // A failing setDataSource or prepareAsync is only printed; the start broadcast has
                // already gone out and the player stays unprepared.
                e.printStackTrace();
            }
        }

        // The system will not recreate the service after killing it, so onStartCommand never runs
        // without the song extras.
        return START_NOT_STICKY;
    }

    /**
     * Toggles playback at the current position through mPausePlay, then shows the pause icon when
     * playback now runs or the play icon when it paused.
     */
    public void pauseTrack() {

        if (mediaPlayer != null) {
            // Passing the current position means a resume seeks to where playback already is, so
            // no time is skipped.
            boolean started = mPausePlay(mediaPlayer.getCurrentPosition());
            Drawable drawable;
            if (started) {
                Resources res = getResources();
                // From Lollipop on, the theme-aware getDrawable overload is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.pausse);
                }
                // The activity's static button is null when no preview screen has set it, so the
                // icon update is skipped then.
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }

            } else {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }

            }
        }
    }

    /**
     * Releases the current player, stopping it first if it plays, then streams the track at the
     * given index, or a random track when the source activity is "main".
     */
    public void changeTrack(int selected) {

        currentSelected = selected;
        // In "main" the passed index is ignored; with 10 tracks nextInt returns any of 0 to 9,
        // possibly the same track again.
        if (currentActivity.equals("main")) {
            Random r = new Random();
            currentSelected = r.nextInt(songArray.size());
        }

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
            track_url_start = track_url_start.replaceAll(" ", "%20");

        }

        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_CHANGE);
        // The broadcast names the track now playing, which may be the random pick.
        intents.putExtra("SELECT", currentSelected);
        intents.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intents.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intents);

        // The old player is stopped and released before its replacement is built, so only one
        // player exists.
        release();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Present only after noti has run; reposting with the same id 5 replaces the notification
        // and shows the new track name.
        if(not != null) {
            not.getContentView().setTextViewText(R.id.player_song_name,
                    songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }

    }

    /**
     * Returns true when playback started, false when it paused. On resume the player seeks to pos,
     * a position in milliseconds.
     */
    public boolean mPausePlay(int pos) {
        // Needs a non-null player; pauseTrack checks that before calling.
        final boolean successfulChange;

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                successfulChange = false;
            } else {
                mediaPlayer.seekTo(pos);
                mediaPlayer.start();
                successfulChange = true;
            }
        return successfulChange;
    }

    /**
     * Seeking also starts playback, so seeking while paused resumes the track.
     */
    public void seekPosition(int pos) {
        mediaPlayer.seekTo(pos);
        mediaPlayer.start();
    }

    /**
     * Zero until the first preparation completes.
     */
    public int maxDurations() {
        return durt;

    }

    /**
     * Reads the static player directly, so it needs a player to exist.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance.
        return mBinder;
    }

    public class PlayerBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service through it.
         */
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances with wrap-around: with 5 tracks, index 4 goes to 0; in "main" the random pick
        // below replaces this.
        if (currentSelected == songArray.size() - 1)
            currentSelected = 0;
        else
            currentSelected = currentSelected + 1;
        if (currentActivity.equals("main")) {
            Random r = new Random();
            currentSelected = r.nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
            track_url_start = track_url_start.replaceAll(" ", "%20");

        }


        // Tells listeners which track comes next, by index and track id, before it is prepared.
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_COMPLETED);
        intents.putExtra("SELECT", currentSelected);
        intents.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intents);

        // Frees the finished player before the next one is built.
        release();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer preparedPlayer) {
                        preparedPlayer.start();
                        durt = preparedPlayer.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops only a playing player, then releases it and nulls the field so later calls see no
     * player.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        // The receiver field is set when the service is constructed, so this unregisters what
        // onCreate registered.
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lists the same five actions that setListeners attaches to the notification buttons.
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayerService.NOTIFY_CLOSE);
        filter.addAction(PlayerService.NOTIFY_NEXT);
        filter.addAction(PlayerService.NOTIFY_PAUSE);
        filter.addAction(PlayerService.NOTIFY_PLAY);
        filter.addAction(PlayerService.NOTIFY_PREVIOUS);
        // Registered once per service, matching the single unregister in onDestroy.
        registerReceiver(playerReceiver, filter);
    }

    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both PLAY and PAUSE call pauseTrack, which toggles, so the resulting state follows
            // the player while the buttons show the one the action implies.
            if (intent.getAction().equals(PlayerService.NOTIFY_PLAY)) {
                not.getContentView().setViewVisibility(R.id.player_pause,
                        View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play,
                        View.GONE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name,
                        songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());

            } else if (intent.getAction().equals(PlayerService.NOTIFY_PAUSE)) {
                not.getContentView().setViewVisibility(R.id.player_pause,
                        View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play,
                        View.VISIBLE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name,
                        songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(PlayerService.NOTIFY_NEXT)) {
                // Steps forward with wrap-around before changeTrack, which in "main" replaces the
                // index with a random one.
                if (currentSelected == songArray.size() - 1)
                    currentSelected = 0;
                else
                    currentSelected = currentSelected + 1;
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name,
                        songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());

            } else if (intent.getAction().equals(PlayerService.NOTIFY_CLOSE)) {

                // Ends the whole process at once, so onDestroy and release do not run.
                System.exit(0);
            } else if (intent.getAction().equals(PlayerService.NOTIFY_PREVIOUS)) {
                // Steps back with wrap-around: with 5 tracks, index 0 goes to 4.
                if (currentSelected == 0)
                    currentSelected = songArray.size() - 1;
                else
                    currentSelected = currentSelected - 1;
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name,
                        songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }

        }
    };

    /**
     * Points the notification tap at PreviewActivity with the track index, lyrics and a "NOTI"
     * marker so the activity can tell where it was opened from.
     */
    public void noti(ArrayList<ItemListTrack> songAll, int posTrack) {
        Intent targetNotificationIntent = new Intent(this, PreviewActivity.class);
        targetNotificationIntent.putExtra("SELECT", posTrack);
        targetNotificationIntent.putExtra("LYRICS", songAll.get(posTrack).getTrackLyrics());
        targetNotificationIntent.putExtra("NOTI","notification");
        // Request code 0 with FLAG_UPDATE_CURRENT makes each call update the extras of one pending
        // intent rather than create another.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, targetNotificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // A new RemoteViews is built on each call, so setListeners must wire its buttons again.
        contentView = new RemoteViews(getApplicationContext().getPackageName(),
                R.layout.player_small_notification);
        not = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(songAll.get(posTrack).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent).setCustomContentView(contentView);

        not.getContentView().setTextViewText(R.id.player_song_name,
                songAll.get(posTrack).getTrackName());

        setListeners(contentView);
        // Id 5 is shared by every foreground call here, so one notification is replaced rather
        // than stacked.
        startForeground(5, not.build());
    }

    /**
     * All five broadcasts use request code 0; their distinct actions keep the pending intents
     * apart, so none overwrites another.
     */
    public void setListeners(RemoteViews view) {
        try {


            Intent previous = new Intent(NOTIFY_PREVIOUS);
            PendingIntent pendingIntent_previous = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, previous,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous,
                    pendingIntent_previous);


            Intent close = new Intent(NOTIFY_CLOSE);
            PendingIntent pendingIntent_close = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, close,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close,
                    pendingIntent_close);


            Intent pause = new Intent(NOTIFY_PAUSE);
            PendingIntent pendingIntent_pause = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, pause,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause,
                    pendingIntent_pause);


            Intent next = new Intent(NOTIFY_NEXT);
            PendingIntent pendingIntent_next = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, next,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next,
                    pendingIntent_next);


            Intent play = new Intent(NOTIFY_PLAY);
            PendingIntent pendingIntent_play = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, play,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play,
                    pendingIntent_play);

        } catch (Exception e) {
            // A failure here is only printed, leaving the remaining buttons without click
            // handlers.
            e.printStackTrace();
        }
    }
}
