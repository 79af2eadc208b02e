package com.pelnolin.backgroundaudiomodule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start, not a test: it plays the Unity game's part (the callback and the player's calls) and
 * the part of Android that Robolectric lacks (running the service that play started; Robolectric's
 * MediaPlayer stands in for the audio device). Run it with: mvn test -Dtest=PlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    private final KTBackgroundAudioPlayer player = new KTBackgroundAudioPlayer();
    private final EventLog log = new EventLog();

    @Test
    public void playEpisodes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each episode lasts 45 s and takes 200 ms to prepare on the stand-in device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(45000, 200));

        // Everything the library reports from here on lands in log and is printed by step.
        player.initialize(log);
        String paths = "[\"/sdcard/stories/ep1.mp3\", \"/sdcard/stories/ep2.mp3\", \"/sdcard/stories/ep3.mp3\"]";
        player.play(app, true, "/sdcard/stories/ep1.mp3", "Night Stories", "/sdcard/stories/icon.png", "icon",
                paths, "[\"The Lantern\", \"The River\", \"The Moon\"]", 3, 0);

        // Android's part: run the service from the intent that play started.
        Intent started = shadowOf(app).getNextStartedService();
        // The start intent is taken off the queue once, here. A second play would need its own.
        ServiceController<KTBackgroundAudioService> service =
                Robolectric.buildService(KTBackgroundAudioService.class, started).create().startCommand(0, 1);
        step("play", 1000);
        player.pause();
        step("pause", 1000);
        player.resume();
        step("resume", 1000);
        player.seekTo(40000);
        // Zero millis still runs tasks already due, such as seek completion.
        step("seekTo 40000", 0);
        // 40 s plus 6 s passes the 45 s end, so the track completes and the next episode prepares,
        // in 200 ms, within this step.
        step("track ends", 6000);
        player.ResumeAudioEpisode(0, paths);
        step("ResumeAudioEpisode 0", 1000);

        player.destroy(app);
        // Destroy asks Android to stop the service, and only a recorded stop is followed by
        // destroying it, as Android would.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
        }
        step("destroy", 0);
    }

    /** Moves the device's clock on, then prints the events got since the last step and the player's state. */
    private void step(String name, long millis) {
        // Events arrive only as the looper clock runs, so a step's output covers just this span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        System.out.println(name + ":");
        log.events.forEach(event -> System.out.println("  event: " + event));
        log.events.clear();
        // After destroy, position and duration print as -1.
        System.out.println("  state: index " + player.CurrentEpisodeIndex() + ", position " + player.getCurrentPosition()
                + " of " + player.getDuration() + " ms, playing " + player.isPlaying());
    }
}
