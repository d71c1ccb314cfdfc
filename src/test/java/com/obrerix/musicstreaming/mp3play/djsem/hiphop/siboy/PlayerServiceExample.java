/*
 * Runs PlayerService under Robolectric using values from system properties, and prints one line of
 * state after the start and after each simulated press. It reads tracks from a pipe-separated file
 * and gives the media player a length for every stream URL or existing local file. It then starts
 * the service with the SONGS, SELECTED and ACTIVITY extras a caller would send, and works through
 * the comma-separated press list. Presses act on the posted notification's buttons, on its tap
 * into the preview screen, through a bound seek, by moving the clock, or by destroying the
 * service, and show reports the results.
 */
package com.obrerix.musicstreaming.mp3play.djsem.hiphop.siboy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start, not a test: Robolectric hosts PlayerService, and this class plays the list screen that
 * starts it and the person who presses its buttons. Run by the README's command; every stream and
 * every local file that exists is one LENGTH long to the media player stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceExample {
    private static final int LENGTH = 180000;
    private final ArrayList<ItemListTrack> tracks = new ArrayList<>();
    /**
     * Counts the broadcast intents already printed, so that each show call prints only those sent
     * since the previous call.
     */
    private int broadcastsShown = 0;

    @Test
    public void run() throws Exception {
        // The path comes from the tracks property, and each line holds id|name|url|lyrics.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("tracks", "examples/tracks.txt")))) {
            // A limit of -1 keeps trailing empty fields, so a line with empty lyrics still has
            // four fields; a line with any other count, such as lyrics containing a pipe, is
            // skipped.
            String[] field = line.split("\\|", -1);
            if (field.length == 4) tracks.add(new ItemListTrack(field[0], field[1], field[2], field[3]));
        }
        // Each data source is mapped back to a track URL. Only a URL with a scheme, or the path of
        // an existing file, gets LENGTH ms with no preparation delay; anything else gets no media
        // info.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            String source = source(dataSource);
            return source != null && (source.contains("://") || new File(source).exists())
                    ? new ShadowMediaPlayer.MediaInfo(LENGTH, 0) : null;
        });
        // The selected and mode properties default to the first track and to stream mode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerService.class)
                .putExtra("SONGS", tracks)
                .putExtra("SELECTED", Integer.getInteger("selected", 0))
                .putExtra("ACTIVITY", System.getProperty("mode", "stream"));
        ServiceController<PlayerService> controller =
                Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        PlayerService service = controller.get();
        // Runs queued main-looper work without moving the clock, so the start's asynchronous
        // preparation finishes before the first line is printed.
        idle(0);
        show("start", service);

        // With no press property, the split yields one empty entry; it acts on nothing but still
        // prints a line.
        for (String press : System.getProperty("press", "").split(",")) {
            String shown = "";
            // seek:N binds like a client and seeks to N ms; for example, seek:60000 jumps to one
            // minute.
            if (press.startsWith("seek:")) {
                ((PlayerService.PlayerBinder) service.onBind(intent)).getService()
                        .seekPosition(Integer.parseInt(press.substring(5)));
            } else if (press.equals("end")) {
                // Advances the clock by the time left, so the track reaches its end and the
                // service's completion handling runs; for example, at position 30000 it advances
                // 150000 ms.
                idle(LENGTH - service.currentPositions());
            } else if (press.equals("open")) {
                notification(service).contentIntent.send();
                idle(0);
                // The content intent launches the preview, which is built from the very intent the
                // tap started and taken through create, start and resume.
                PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
                shown = " | preview: title=" + preview.getTitle() + " lyrics="
                        + ((TextView) preview.findViewById(R.id.preview_lyrics)).getText();
            } else if (press.equals("toggle")) {
                // Uses the static button that the preview sets, so an open must appear earlier in
                // the press list.
                PreviewActivity.playPauseButton.performClick();
            } else if (press.equals("stop")) {
                controller.destroy();
            } else if (!press.isEmpty()) {
                // next, previous, pause, play and close: the notification's button of that name
                notificationView(service).findViewById(service.getResources()
                        .getIdentifier("player_" + press, "id", service.getPackageName())).performClick();
            }
            // Lets broadcast receivers and any new player's preparation run before the state is
            // printed.
            idle(0);
            show(press + shown, service);
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Maps a player's data source back to the track URL it came from, trying the URL as written
     * and with spaces replaced by %20. Streams reach the player encoded, while local paths keep
     * their spaces. Returns null when no track matches.
     */
    private String source(DataSource dataSource) {
        for (ItemListTrack track : tracks) {
            for (String source : new String[] {track.getTrackUrl(), track.getTrackUrl().replace(" ", "%20")}) {
                if (DataSource.toDataSource(source).equals(dataSource)) return source;
            }
        }
        return null;
    }

    private static Notification notification(PlayerService service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    private static View notificationView(PlayerService service) {
        // Inflates the notification's RemoteViews into a throwaway parent, so its buttons and text
        // can be found and clicked as they are rendered.
        return notification(service).contentView.apply(service, new FrameLayout(service));
    }

    private void show(String press, PlayerService service) {
        StringBuilder line = new StringBuilder(press + " | selected " + PlayerService.currentSelected + " "
                + tracks.get(PlayerService.currentSelected).getTrackName() + " | player: ");
        // A null static player is reported as released, which is the case after stop.
        if (PlayerService.mediaPlayer == null) {
            line.append("released");
        } else {
            line.append(source(shadowOf(PlayerService.mediaPlayer).getDataSource()))
                    .append(PlayerService.mediaPlayer.isPlaying() ? " playing " : " paused ")
                    .append(service.currentPositions()).append('/').append(service.maxDurations()).append(" ms");
        }
        if (notification(service) == null) {
            line.append(" | notification: gone");
        } else {
            View view = notificationView(service);
            // [play] means the play button is visible, so playback is paused; [pause] means it is
            // playing.
            line.append(" | notification: ")
                    .append(((TextView) view.findViewById(R.id.player_song_name)).getText())
                    .append(view.findViewById(R.id.player_play).getVisibility() == View.VISIBLE ? " [play]" : " [pause]");
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Prints only broadcasts sent since the last line, and only the service's three playback
        // actions, each with its extras.
        for (Intent broadcast : sent.subList(broadcastsShown, sent.size())) {
            if (Arrays.asList(PlayerService.ACTION_PLAY_START, PlayerService.ACTION_PLAY_CHANGE,
                    PlayerService.ACTION_PLAY_COMPLETED).contains(broadcast.getAction())) {
                line.append(" | sent ").append(broadcast.getAction()).append(' ').append(broadcast.getExtras());
            }
        }
        broadcastsShown = sent.size();
        System.out.println(line);
    }
}
