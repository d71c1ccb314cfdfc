/*
 * Checks PlayerService end to end under Robolectric. Each test starts the service with an intent
 * carrying five tracks, lets the main looper run, and then acts through the posted notification's
 * buttons, the notification tap into PreviewActivity, a bound service handle, the clock or
 * destruction. Assertions read the service's static player and selection, the shadow player's data
 * source and state, the inflated notification view, and the broadcasts recorded by the
 * application. Every stream URL holds a space, but only its %20 form is registered with a length,
 * and the tests expect streams to reach the player in that encoded form.
 */
package com.obrerix.musicstreaming.mp3play.djsem.hiphop.siboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives the real PlayerService as the host does; ShadowMediaPlayer stands in for the device's player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private static final int LENGTH = 180000;
    private final ArrayList<ItemListTrack> tracks = new ArrayList<>();
    private ServiceController<PlayerService> controller;

    @Before
    public void setUp() {
        // Static fields can outlive a single test, so the player and durt are cleared before each
        // one to keep one test's player out of the next.
        PlayerService.mediaPlayer = null;
        PlayerService.durt = 0;
        for (int i = 0; i < 5; i++) {
            tracks.add(new ItemListTrack("id" + i, "Song " + i, "http://music.test/song " + i + ".mp3", "lyrics " + i));
            knownSource("http://music.test/song%20" + i + ".mp3");
        }
    }

    private static void knownSource(String source) {
        // A preparation delay of 0 lets an asynchronous prepare complete as soon as the main
        // looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    /**
     * The first call builds and creates the service. Later calls reuse the same instance with a
     * new intent, so onCreate runs once and only onStartCommand repeats.
     */
    private PlayerService start(String mode, int selected) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerService.class)
                .putExtra("SONGS", tracks).putExtra("SELECTED", selected).putExtra("ACTIVITY", mode);
        controller = controller == null ? Robolectric.buildService(PlayerService.class, intent).create()
                : controller.withIntent(intent);
        controller.startCommand(0, 1);
        // Idling for zero time runs queued work, such as the asynchronous preparation, without
        // advancing the player's position.
        idle(Duration.ZERO);
        return controller.get();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static Notification notification(PlayerService service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    /** The notification's own view, as the system shows it. */
    private static View view(PlayerService service) {
        // Inflates the latest notification on every call, so buttons and text reflect the most
        // recent update.
        return notification(service).contentView.apply(service, new FrameLayout(service));
    }

    /**
     * A click fires the button's pending intent; idling afterwards lets the service's receiver
     * handle it before any assertion.
     */
    private static void click(PlayerService service, int button) {
        view(service).findViewById(button).performClick();
        idle(Duration.ZERO);
    }

    private static void assertButtons(PlayerService service, int shown, int gone) {
        View view = view(service);
        assertEquals(View.VISIBLE, view.findViewById(shown).getVisibility());
        assertEquals(View.GONE, view.findViewById(gone).getVisibility());
    }

    private static String shownName(PlayerService service) {
        return ((TextView) view(service).findViewById(R.id.player_song_name)).getText().toString();
    }

    private static List<Intent> broadcasts(String action) {
        // Broadcasts accumulate for the whole test, so this returns every one with the given
        // action, in send order.
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) sent.add(intent);
        }
        return sent;
    }

    private static Intent last(String action) {
        List<Intent> sent = broadcasts(action);
        // Returns the most recent one; an action that was never sent makes get throw and fails the
        // test.
        return sent.get(sent.size() - 1);
    }

    private void assertPlaying(String source) {
        // Compares against the registered source form, such as the %20 URL for a stream, so an
        // unencoded stream URL fails here.
        assertEquals(DataSource.toDataSource(source), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    private static PreviewActivity tapNotification(PlayerService service) throws Exception {
        // The content intent launches the preview, and the started intent carries the SELECT and
        // LYRICS extras the activity reads.
        notification(service).contentIntent.send();
        idle(Duration.ZERO);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup takes the activity through create, start and resume, which sets the static
        // play/pause button.
        return Robolectric.buildActivity(PreviewActivity.class, started).setup().get();
    }

    private static int previewIcon() {
        // Returns the resource id the drawable was created from, for example R.mipmap.pausse while
        // playing.
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startPlaysTheSelectedStreamAndPostsItsNotification() {
        PlayerService service = start("stream", 1);

        assertEquals(1, last(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        // Checks that the service posts foreground id 5 with the app name as the title.
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(service.getString(R.string.app_name),
                notification(service).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song 1", shownName(service));
        assertPlaying("http://music.test/song%201.mp3");
        // maxDurations reports the registered 180000 ms.
        assertEquals(LENGTH, service.maxDurations());
    }

    @Test
    public void offlinePathsKeepTheirSpacesAndAMissingFileLeavesTheServiceUp() {
        // Track 0 becomes a local path with a space and is registered as written; track 1's path
        // gets no media info.
        tracks.set(0, new ItemListTrack("id0", "Song 0", "/music/song 0.mp3", "lyrics 0"));
        tracks.set(1, new ItemListTrack("id1", "Song 1", "/music/missing.mp3", "lyrics 1"));
        knownSource("/music/song 0.mp3");
        PlayerService service = start("offline", 0);
        assertPlaying("/music/song 0.mp3");

        // Moving to the track with no media info leaves the player stopped, but the notification
        // still names that track and the service keeps running.
        click(service, R.id.player_next);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals("Song 1", shownName(service));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Leaving the player that the missing file left idle, for a track or at destroy, calls no
        // stop() on it: that is a programming error in the idle state.
        shadowOf(PlayerService.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Previous from the failed track returns to index 0 and plays it again.
        click(service, R.id.player_previous);
        assertPlaying("/music/song 0.mp3");
        click(service, R.id.player_next);
        // Set again because the next press replaced the player, and this new idle player is the
        // one destroy leaves.
        shadowOf(PlayerService.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        controller.destroy();
        // Destroy still clears the static player.
        assertNull(PlayerService.mediaPlayer);
    }

    @Test
    public void pauseAndPlayResumeWhereItPausedAndSwapTheButtons() throws Exception {
        PlayerService service = start("stream", 2);
        // Opening the preview first creates its button, so its icon can be checked alongside the
        // notification.
        tapNotification(service);
        // Plays for 30 s so there is a non-zero position to keep.
        idle(Duration.ofSeconds(30));

        click(service, R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertButtons(service, R.id.player_play, R.id.player_pause);
        assertEquals(R.mipmap.playys, previewIcon());
        int paused = service.currentPositions();

        // Ten seconds pass while paused; the position must stay where it was, so play resumes from
        // the paused point rather than from 0.
        idle(Duration.ofSeconds(10));
        click(service, R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(paused, service.currentPositions());
        assertButtons(service, R.id.player_pause, R.id.player_play);
        assertEquals(R.mipmap.pausse, previewIcon());
    }

    @Test
    public void nextAndPreviousWrapAroundAndNameTheTrackNowPlaying() {
        PlayerService service = start("stream", 4);
        MediaPlayer old = PlayerService.mediaPlayer;

        // Next from the last index, 4, wraps to 0; the change broadcast carries the new track's
        // index, id and lyrics.
        click(service, R.id.player_next);
        Intent change = last(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("lyrics 0", change.getStringExtra("LYRICS"));
        // The END state shows the old player was released, not only stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        assertPlaying("http://music.test/song%200.mp3");
        assertEquals("Song 0", shownName(service));

        // Previous from 0 wraps back to the last index, 4.
        click(service, R.id.player_previous);
        assertEquals(4, last(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertPlaying("http://music.test/song%204.mp3");
    }

    @Test
    public void mainModeNextPicksATrackInRangeAndNamesTheOneItPlays() {
        PlayerService service = start("main", 0);
        // The index chosen is not fixed here; over ten presses it checks that SELECT, TRACKID, the
        // played source and the shown name all refer to the same track.
        for (int press = 0; press < 10; press++) {
            click(service, R.id.player_next);
            Intent change = last(PlayerService.ACTION_PLAY_CHANGE);
            int select = change.getIntExtra("SELECT", -1);
            assertEquals("id" + select, change.getStringExtra("TRACKID"));
            assertPlaying("http://music.test/song%20" + select + ".mp3");
            assertEquals("Song " + select, shownName(service));
        }
    }

    @Test
    public void aTrackThatEndsAdvancesFromTheLastToTheFirst() {
        start("stream", 4);
        // One ms past LENGTH ensures the end is reached; the completed broadcast names the
        // following track, wrapping from 4 to 0.
        idle(Duration.ofMillis(LENGTH + 1));

        Intent completed = last(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertPlaying("http://music.test/song%200.mp3");
    }

    @Test
    public void aBoundCallerSeeksAndReadsPositionAndLength() {
        PlayerService service = start("stream", 0);
        // The binder from onBind hands back the same service instance a client would call.
        PlayerService bound = ((PlayerService.PlayerBinder) service.onBind(new Intent())).getService();

        bound.seekPosition(60000);
        idle(Duration.ofSeconds(1));
        // Position follows the clock while playing: a seek to 60000 plus 1000 ms of idling gives
        // 61000.
        assertEquals(61000, bound.currentPositions());
        assertEquals(LENGTH, bound.maxDurations());
    }

    @Test
    public void tappingTheNotificationOpensThePreviewWhoseButtonToggles() throws Exception {
        PlayerService service = start("stream", 1);
        PreviewActivity preview = tapNotification(service);
        assertEquals("Song 1", preview.getTitle().toString());
        assertEquals("lyrics 1", ((TextView) preview.findViewById(R.id.preview_lyrics)).getText().toString());
        // The icon shows pause while the track is playing.
        assertEquals(R.mipmap.pausse, previewIcon());

        // The preview button sends the notification's pause action, so the service pauses and the
        // notification switches to its play button.
        PreviewActivity.playPauseButton.performClick();
        idle(Duration.ZERO);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertButtons(service, R.id.player_play, R.id.player_pause);
    }

    @Test
    public void aNewStartStopsTheOldPlayerAndEachPressActsOnce() {
        PlayerService service = start("stream", 0);
        MediaPlayer old = PlayerService.mediaPlayer;
        // The second start reuses the same service instance.
        start("stream", 0);
        // isReallyPlaying reads the shadow player's actual playback, showing the old player was
        // stopped.
        assertFalse(shadowOf(old).isReallyPlaying());

        click(service, R.id.player_next);
        // Exactly one change after two starts shows the press was handled once, and the player
        // moved from index 0 to 1 and no further.
        assertEquals(1, broadcasts(PlayerService.ACTION_PLAY_CHANGE).size());
        assertPlaying("http://music.test/song%201.mp3");
    }

    @Test
    public void destroyReleasesThePlayerAndUnregistersTheReceiver() {
        start("stream", 0);
        MediaPlayer old = PlayerService.mediaPlayer;
        controller.destroy();
        assertNull(PlayerService.mediaPlayer);
        // The old player reached END, meaning it was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());

        // A next action sent after destroy must have no effect; the selection staying at 0 shows
        // the receiver no longer acts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT));
        idle(Duration.ZERO);
        assertEquals(0, PlayerService.currentSelected);
    }
}
