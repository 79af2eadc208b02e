/*
 * Robolectric tests that drive KTBackgroundAudioPlayer as the game would, then do Android's part
 * by building the started service from play's intent and starting it by hand. Time passes only
 * when idle advances the main looper's clock, which lets the shadow MediaPlayer finish preparing,
 * seeking or playing a track. Each test then checks the events in EventLog, the player's getters,
 * the shadow player's state, and media session fields read by reflection. The service controller
 * is shared with tearDown, which destroys it unless a test has already done so and cleared the
 * field.
 */
package com.pelnolin.backgroundaudiomodule;

import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KTBackgroundAudioPlayerTest {

    /**
     * Every source reports a 100000 ms track and takes 100 ms to prepare. Tests build expected
     * positions and idle times from these values.
     */
    private static final int DURATION = 100000;
    private static final int PREPARE = 100;
    /**
     * Paired by index with NAMES. Index 1 gives "/sdcard/ep1.mp3" and "River", and the track's
     * name is the one that ends up as the session's artist.
     */
    private static final String PATHS = "[\"/sdcard/ep0.mp3\", \"/sdcard/ep1.mp3\", \"/sdcard/ep2.mp3\"]";
    private static final String NAMES = "[\"Lantern\", \"River\", \"Moon\"]";

    private final Application app = RuntimeEnvironment.getApplication();
    private final KTBackgroundAudioPlayer player = new KTBackgroundAudioPlayer();
    private final EventLog log = new EventLog();
    /**
     * Stays null until startList runs.
     */
    private ServiceController<KTBackgroundAudioService> service;

    @Before
    public void setUp() {
        // Set before any player exists, so every data source, including ones opened after a track
        // change, gets the same duration and prepare delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE));
        // Registers the log as the callback before any play call, so the events from preparation
        // are recorded.
        player.initialize(log);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    /** The game's play call, then Android's part: it runs the service from the intent that play started. */
    private void startList(int current) throws JSONException {
        // The total is always 3, matching the three entries in PATHS and NAMES; current picks the
        // starting index.
        player.play(app, true, "/sdcard/ep0.mp3", "Stories", "/sdcard/icon.png", "icon", PATHS, NAMES, 3, current);
        // getNextStartedService takes the intent that play queued. After startCommand the player
        // is still preparing, so nothing is ready until the clock moves on.
        service = Robolectric.buildService(KTBackgroundAudioService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private void playList(int current) throws JSONException {
        startList(current);
        // One PREPARE of idling lets preparation finish; clearing afterwards leaves each test only
        // the events from its own steps.
        idle(PREPARE);
        log.events.clear();
    }

    private static void idle(long millis) {
        // Runs every main-looper message due within the span, including the shadow player's
        // prepared, seek-complete and completion callbacks. idle(0) runs only messages that are
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowMediaPlayer device() {
        // Reads the service's field at call time, because a new start command or a track change
        // may replace the MediaPlayer.
        return shadowOf(service.get().mediaPlayer);
    }

    private static MediaSessionCompat session() {
        // The session is a static field of the service, so it is read fresh after each start
        // command, which may replace it.
        return ReflectionHelpers.getStaticField(KTBackgroundAudioService.class, "mediaSessionCompat");
    }

    /** Robolectric's media controller passes no command on: the system's part is to call this callback. */
    private static MediaSessionCompat.Callback sessionCallback() {
        // The callback that the session would get from the system's media controls; tests call it
        // directly to act as those controls.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mImpl"), "mCallback");
    }

    private static boolean released(MediaSessionCompat session) {
        // Becomes true once the session has been released.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mDestroyed");
    }

    private static MediaMetadataCompat metadata() {
        // The metadata most recently set on the session.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mImpl"), "mMetadata");
    }

    @Test
    public void playPreparesAndPlaysTheChosenTrackWithItsNotification() throws Exception {
        startList(1);
        idle(PREPARE);

        // Readiness is reported before the play state; updatePlayState false means playing.
        assertEquals(List.of("onPlayerReady", "updatePlayState false"), log.events);
        assertTrue(player.isPlaying());
        assertTrue(service.get().wifiLock.isHeld());
        assertEquals(DataSource.toDataSource("/sdcard/ep1.mp3"), device().getDataSource());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification carries the current session's token.
        assertEquals(session().getSessionToken().getToken(), notification.extras.get(Notification.EXTRA_MEDIA_SESSION));
        assertEquals("Stories", metadata().getString(METADATA_KEY_TITLE));
        assertEquals("River", metadata().getString(METADATA_KEY_ARTIST));
        assertEquals(DURATION, metadata().getLong(METADATA_KEY_DURATION));
    }

    @Test
    public void pauseAndResume() throws Exception {
        playList(0);

        player.pause();
        assertFalse(player.isPlaying());
        player.resume();
        assertTrue(player.isPlaying());
        // pause reports isPaused true and resume reports false, one event each.
        assertEquals(List.of("updatePlayState true", "updatePlayState false"), log.events);
    }

    @Test
    public void seekMovesThePosition() throws Exception {
        playList(0);

        player.seekTo(20000);
        // The seek completes through a queued message, so idle(0) is needed before onSeekComplete
        // is logged.
        idle(0);
        assertEquals(List.of("onSeekComplete"), log.events);
        assertEquals(20000, player.getCurrentPosition());
        assertEquals(DURATION, player.getDuration());
    }

    @Test
    public void volume() throws Exception {
        playList(0);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        player.setVolume(0.25f);
        assertEquals(0.25f, device().getLeftVolume(), 0);
        // setVolume sets the MediaPlayer's volume directly, but getVolume is expected to follow
        // the music stream: stream volume 5 times 100, divided by the stream's maximum.
        assertEquals(500f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), player.getVolume(), 0.001f);
    }

    @Test
    public void aCompletedTrackGoesOnToTheNextEpisode() throws Exception {
        playList(0);

        // Playback starts at PREPARE, so ep0 ends at PREPARE + DURATION from that point. Index 1
        // is then reported, prepared and played, which accounts for the four events.
        idle(DURATION + PREPARE);
        assertEquals(List.of("onComplete", "GetCurrentIndexAction 1", "onPlayerReady", "updatePlayState false"),
                log.events);
        assertEquals(1, player.CurrentEpisodeIndex());
        assertEquals(DataSource.toDataSource("/sdcard/ep1.mp3"), device().getDataSource());
        assertTrue(player.isPlaying());
        assertFalse(player.EpisodesCompleted());
    }

    @Test
    public void resumeAudioEpisodeSwitchesToThatIndexOfTheGivenList() throws Exception {
        playList(0);

        // The paths come from the new list, but the name still comes from NAMES: index 2 gives
        // "c.mp3" with "Moon".
        player.ResumeAudioEpisode(2, "[\"/sdcard/a.mp3\", \"/sdcard/b.mp3\", \"/sdcard/c.mp3\"]");
        idle(PREPARE);
        assertEquals(2, player.CurrentEpisodeIndex());
        assertEquals(DataSource.toDataSource("/sdcard/c.mp3"), device().getDataSource());
        assertTrue(player.isPlaying());
        assertEquals("Moon", metadata().getString(METADATA_KEY_ARTIST));
    }

    @Test
    public void sessionCallbackControlsThePlayer() throws Exception {
        playList(0);
        MediaSessionCompat.Callback controls = sessionCallback();

        controls.onPause();
        assertFalse(player.isPlaying());
        controls.onPlay();
        assertTrue(player.isPlaying());
        controls.onSeekTo(40000);
        idle(0);
        assertEquals(40000, player.getCurrentPosition());
        // Fast forward moves 30000 ms, from 40000 to 70000, and rewind moves back by the same
        // amount.
        controls.onFastForward();
        idle(0);
        assertEquals(70000, player.getCurrentPosition());
        controls.onRewind();
        idle(0);
        assertEquals(40000, player.getCurrentPosition());
        // Skipping changes the index at once, without waiting for preparation.
        controls.onSkipToNext();
        assertEquals(1, player.CurrentEpisodeIndex());
        controls.onSkipToPrevious();
        assertEquals(0, player.CurrentEpisodeIndex());
        assertEquals(DataSource.toDataSource("/sdcard/ep0.mp3"), device().getDataSource());
    }

    @Test
    public void destroyStopsTheServiceAndRemovesItsNotification() throws Exception {
        playList(0);
        MediaSessionCompat session = session();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // destroy only asks Android to stop the service and removes the notification; the service
        // itself keeps running until it is destroyed.
        player.destroy(app);
        assertEquals(new ComponentName(app, KTBackgroundAudioService.class),
                shadowOf(app).getNextStoppedService().getComponent());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Android's part: the stopped service is destroyed.
        service.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        service = null;
        assertTrue(released(session));
        // Once the service is gone, the getters return -1 and isPlaying returns false.
        assertEquals(-1, player.getDuration());
        assertEquals(-1, player.getCurrentPosition());
        assertEquals(-1.0f, player.getVolume(), 0);
        assertFalse(player.isPlaying());
    }

    @Test
    public void resetAndDeleteNotificationChannel() throws Exception {
        playList(0);

        player.reset();
        assertEquals(ShadowMediaPlayer.State.IDLE, device().getState());
        player.deleteNotificationChannel();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
    }

    @Test
    public void playerErrorsAndBufferingReachTheCallback() throws Exception {
        playList(0);
        MediaPlayer mediaPlayer = service.get().mediaPlayer;

        // MEDIA_ERROR_SERVER_DIED is 100 and MEDIA_ERROR_IO is -1004; both reach onErrorThrown
        // unchanged.
        device().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO);
        // The buffering listener is fetched by reflection and called directly to simulate a
        // buffering update.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(mediaPlayer, "mOnBufferingUpdateListener")
                .onBufferingUpdate(mediaPlayer, 40);
        assertEquals(List.of("onErrorThrown 100 -1004", "onBufferingUpdate 40"), log.events);
    }

    @Test
    public void aRestartWithNoIntentKeepsThePlayerAndLists() throws Exception {
        playList(1);
        MediaPlayer mediaPlayer = service.get().mediaPlayer;

        // A null intent is how Android restarts a service. The service asks for the intent to be
        // redelivered and keeps its player, lists and index.
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(null, 0, 2));
        assertSame(mediaPlayer, service.get().mediaPlayer);
        assertEquals(PATHS, service.get().pathList);
        assertEquals(NAMES, service.get().nameList);
        assertEquals(1, player.CurrentEpisodeIndex());
        assertTrue(player.isPlaying());
    }

    @Test
    public void aNewStartCommandReleasesTheEarlierPlayerSessionAndWifiLock() throws Exception {
        playList(0);
        MediaPlayer first = service.get().mediaPlayer;
        WifiManager.WifiLock firstLock = service.get().wifiLock;
        MediaSessionCompat firstSession = session();

        // A second play intent goes to the same service instance rather than to a newly built one.
        player.play(app, true, "/sdcard/ep2.mp3", "Stories", "/sdcard/icon.png", "icon", PATHS, NAMES, 3, 2);
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The earlier player is released, its wifi lock dropped and its session destroyed before
        // index 2 starts preparing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertFalse(firstLock.isHeld());
        assertTrue(released(firstSession));
        idle(PREPARE);
        assertEquals(2, player.CurrentEpisodeIndex());
        assertTrue(player.isPlaying());
    }

    @Test
    public void aPathThatCannotBeOpenedIsReportedAsAPlayerError() throws Exception {
        // Opening ep1 fails from now on. startList(1) and startList(3) each log onErrorThrown 1
        // -1004, and each service is destroyed before the next startList builds another.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/ep1.mp3"), new IOException("missing"));
        startList(1);
        service.destroy();
        startList(3);
        service.destroy();
        assertEquals(List.of("onErrorThrown 1 -1004", "onErrorThrown 1 -1004"), log.events);

        // playList clears the two earlier errors. When ep0 ends, the move to the failing ep1 logs
        // the error before index 1 is reported, and skipping on from there still reaches ep2.
        playList(0);
        idle(DURATION);
        assertEquals(List.of("onComplete", "onErrorThrown 1 -1004", "GetCurrentIndexAction 1"), log.events);
        sessionCallback().onSkipToNext();
        idle(PREPARE);
        assertEquals(DataSource.toDataSource("/sdcard/ep2.mp3"), device().getDataSource());
        assertTrue(player.isPlaying());
    }

    @Test
    public void setTitleChangesTheSessionTitle() throws Exception {
        playList(0);

        player.SetTitle("Bedtime");
        assertEquals("Bedtime", metadata().getString(METADATA_KEY_TITLE));
    }

    @Test
    public void theListEndsStayPut() throws Exception {
        playList(2);

        // At the last index, skipping to the next track leaves the index unchanged.
        sessionCallback().onSkipToNext();
        assertEquals(2, player.CurrentEpisodeIndex());
        // When the last track ends, it seeks back to 0 rather than moving on, and
        // EpisodesCompleted turns true.
        idle(DURATION);
        assertEquals(List.of("onComplete", "onSeekComplete"), log.events);
        assertEquals(2, player.CurrentEpisodeIndex());
        assertEquals(0, player.getCurrentPosition());
        assertTrue(player.EpisodesCompleted());

        // Resuming an earlier episode clears the completed flag.
        player.ResumeAudioEpisode(0, PATHS);
        idle(PREPARE);
        assertFalse(player.EpisodesCompleted());
        log.events.clear();
        // At index 0, skipping to the previous track changes nothing and logs no event.
        sessionCallback().onSkipToPrevious();
        assertEquals(0, player.CurrentEpisodeIndex());
        assertTrue(log.events.isEmpty());
    }

    @Test
    public void fastForwardNearTheEndStopsJustBeforeIt() throws Exception {
        playList(0);

        // Starting from 90000, a 30000 ms fast forward would pass the end at 100000, so the
        // position is capped at 99999.
        player.seekTo(DURATION - 10000);
        idle(0);
        sessionCallback().onFastForward();
        idle(0);
        assertEquals(DURATION - 1, player.getCurrentPosition());
    }

    @Test
    public void resumeAudioEpisodeAtOrPastTotalChangesNothing() throws Exception {
        playList(0);

        // Index 3 is not below the total of 3 given to play, so nothing changes, even though this
        // list has a fourth path.
        player.ResumeAudioEpisode(3, "[\"/sdcard/a.mp3\", \"/sdcard/b.mp3\", \"/sdcard/c.mp3\", \"/sdcard/d.mp3\"]");
        assertEquals(0, player.CurrentEpisodeIndex());
        assertEquals(DataSource.toDataSource("/sdcard/ep0.mp3"), device().getDataSource());
        assertTrue(player.isPlaying());
    }

    @Test
    public void startWaitsForPrepareAndStopMediaPlayerForACompletedTrack() throws Exception {
        startList(0);

        // Before preparation finishes, resume neither starts playback nor logs anything.
        player.resume();
        assertFalse(player.isPlaying());
        assertTrue(log.events.isEmpty());
        idle(PREPARE);
        // StopMediaPlayer while a track is playing leaves it playing.
        player.StopMediaPlayer();
        assertTrue(player.isPlaying());

        MediaPlayer mediaPlayer = service.get().mediaPlayer;
        idle(DURATION);
        // Once the clock has passed the end of ep0, StopMediaPlayer puts the captured player into
        // END, and getDuration then returns -1.
        player.StopMediaPlayer();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertEquals(-1, player.getDuration());
    }

    @Test
    public void playWhileTheServiceRunsStopsItFirst() throws Exception {
        playList(0);

        // A play call while the service is running sends a stop request before the new start
        // intent.
        player.play(app, true, "/sdcard/ep1.mp3", "Stories", "/sdcard/icon.png", "icon", PATHS, NAMES, 3, 1);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void belowApi33TheNotificationSendsMediaButtonsToMyReceiver() throws Exception {
        // Forces the notification code to take its path for API levels below 33.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        playList(0);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The three actions, in order, are rewind, pause and fast forward. Each targets MyReceiver
        // with a KeyEvent extra, and the middle one reads "Pause" because the track is playing.
        int[] keyCodes = {KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD};
        assertEquals(3, notification.actions.length);
        for (int i = 0; i < 3; i++) {
            Intent button = shadowOf(notification.actions[i].actionIntent).getSavedIntent();
            assertEquals(new ComponentName(app, KTBackgroundAudioService.MyReceiver.class), button.getComponent());
            assertEquals(keyCodes[i], button.<KeyEvent>getParcelableExtra(Intent.EXTRA_KEY_EVENT).getKeyCode());
        }
        assertEquals("Pause", notification.actions[1].title);

        // The pause button reaches MyReceiver; the system then hands its key to the session's callback.
        Intent pause = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        // Sending the action reaches a registered receiver. The key is then handed to the
        // framework session callback by hand, which pauses the player.
        assertTrue(shadowOf(app).hasReceiverForIntent(pause));
        notification.actions[1].actionIntent.send();
        idle(0);
        ReflectionHelpers.<MediaSession.Callback>getField(sessionCallback(), "mCallbackFwk").onMediaButtonEvent(pause);
        assertFalse(player.isPlaying());
    }
}
