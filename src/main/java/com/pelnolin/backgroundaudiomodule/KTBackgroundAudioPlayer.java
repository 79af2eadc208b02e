/*
 * Control class that starts a background playback service and forwards commands to it. play()
 * packs the track and playlist data into Intent extras and starts KTBackgroundAudioService. Most
 * other methods act through the service's static instance, do nothing when it is null, and then
 * return a default value. Playback events arriving here are passed on to the static callback, so
 * initialize must run before the first event arrives. destroy clears that callback and stops the
 * service.
 */
package com.pelnolin.backgroundaudiomodule;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;

public final class KTBackgroundAudioPlayer implements BackgroundServiceCallbacksInterface, Serializable {

    /**
     * Static, so every instance of this class shares one listener; it is set by initialize and set
     * back to null by destroy.
     */
    public static BackgroundServiceCallbacksInterface callback;
    public String name;

    /**
     * Sends a stop request only while the service reports itself active, so calling this when
     * nothing is running does nothing.
     */
    private void stopService(Context context) {

        if (KTBackgroundAudioService.isActive) {
            context.stopService(new Intent(context, KTBackgroundAudioService.class));
            Log.d("Unity", "KT Stop Service");
        }
    }

    public void initialize(BackgroundServiceCallbacksInterface iCallback) {
        // Replaces any earlier listener for all instances, not just this one.
        callback = iCallback;
    }

    public void destroy(Context context) {
        Log.d("Unity", "KT Destroy");
        // The callback is cleared before the service is stopped, so events raised during shutdown
        // would reach a null listener.
        callback = null;
        stopService(context);
        // isActive is read again after the stop request, and notifications are removed only if the
        // service still reports active and has an instance.
        if (KTBackgroundAudioService.isActive) {
            if(KTBackgroundAudioService.instance != null)
                KTBackgroundAudioService.instance.DeleteNotifications();
        }
    }

    public void StopMediaPlayer() {
        if (KTBackgroundAudioService.isActive) {
            if(KTBackgroundAudioService.instance != null)
                KTBackgroundAudioService.instance.StopMediaPlayer();
        }
    }

    public void play(Context context, boolean isLocal, String path,String title, String iconUrl, String iconName, String pathListJsonArray, String nameList, int total, int currentFromPlay) throws JSONException {
        Log.d("Unity", "KT Play");
        // Any active service is stopped first, so each play call starts it again with only the
        // extras set below.
        stopService(context);
        Intent intent = new Intent(context, KTBackgroundAudioService.class);
        intent.putExtra("isLocal", isLocal);
        intent.putExtra("path", path);
        // The title is stored under both the "name" and "title" keys.
        intent.putExtra("name", title);
        intent.putExtra("iconUrl", iconUrl);
        intent.putExtra("iconname", iconName);
        intent.putExtra("total", total);
        intent.putExtra("CurrentFromPlay", currentFromPlay);
        intent.putExtra("nameList", nameList);
        intent.putExtra("pathListJsonArray", pathListJsonArray);
        intent.putExtra("title",title);
        // On API 26 and above, startForegroundService is used, and the started service must then
        // promote itself to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public void SetTitle(String title){
        if(KTBackgroundAudioService.instance != null)
            KTBackgroundAudioService.instance.SetTitle(title);
    }

    @Override
    public void onErrorThrown(int what, int extra) {
        // This and the other forwarding methods dereference callback directly, so they need
        // initialize to have run and destroy not to have run since.
        callback.onErrorThrown(what, extra);
    }

    @Override
    public void onBufferingUpdate(int percent) {
        callback.onBufferingUpdate(percent);
    }

    @Override
    public void onSeekComplete() {
        callback.onSeekComplete();
    }

    @Override
    public void onComplete() {
        callback.onComplete();
    }

    @Override
    public void onPlayerReady() {
        callback.onPlayerReady();
    }

    @Override
    public void updatePlayState(boolean isPaused) {
        callback.updatePlayState(isPaused);
    }

    @Override
    public void NextClicked() {
    }

    @Override
    public void PrevClicked() {
    }

    @Override
    public void PlayCLicked() {
    }

    @Override
    public void GetCurrentIndexAction(int index) {
        callback.GetCurrentIndexAction(index);
    }

    public boolean EpisodesCompleted() {
        // Defaults to true, so with no running instance the episodes are reported as completed.
        boolean completed = true;
        if(KTBackgroundAudioService.instance != null)
            completed = KTBackgroundAudioService.instance.EpisodeCompleted();
        return completed;
    }

    public int CurrentEpisodeIndex() {
        // -1 means there is no service instance, not an episode position.
        int index = -1;
        if(KTBackgroundAudioService.instance != null)
            index = KTBackgroundAudioService.instance.CurrentEpisodeIndex();
        return index;
    }

    public void resume() {
        if(KTBackgroundAudioService.instance != null)
            KTBackgroundAudioService.instance.start();
    }

    public void pause() {
        if(KTBackgroundAudioService.instance != null)
            KTBackgroundAudioService.instance.pause();
    }

    public void setVolume(float volume) {
        if(KTBackgroundAudioService.instance != null)
            KTBackgroundAudioService.instance.setVolume(volume);
    }

    public void reset() {
        if(KTBackgroundAudioService.instance != null)
            KTBackgroundAudioService.instance.reset();
    }

    public int getDuration() {
        // -1 is returned when there is no instance; getCurrentPosition uses the same rule.
        int duration = -1;
        if(KTBackgroundAudioService.instance !=null)
            duration = KTBackgroundAudioService.instance.getDuration();
        return duration;
    }

    public int getCurrentPosition() {
        int position = -1;
        if(KTBackgroundAudioService.instance !=null)
            position = KTBackgroundAudioService.instance.getCurrentPosition();
        return position;
    }

    public void seekTo(int msec) {
        if(KTBackgroundAudioService.instance !=null)
            KTBackgroundAudioService.instance.seekTo(msec);
    }

    public boolean isPlaying() {
        // Without an instance this reports false, so a stopped service looks the same as a paused
        // one.
        boolean playing = false;
        if(KTBackgroundAudioService.instance !=null)
            playing = KTBackgroundAudioService.instance.isPlaying();
        return playing;
    }

    public float getVolume() {
        // -1.0f is the no-instance result; it lies outside any real volume level.
        float volume = -1.0f;
        if(KTBackgroundAudioService.instance !=null)
            volume = KTBackgroundAudioService.instance.getVolume();

        return volume;
    }

    public void deleteNotificationChannel() {
        // This is the same notification cleanup that destroy does, but it neither stops the
        // service nor clears the callback.
        if (KTBackgroundAudioService.isActive) {
            if(KTBackgroundAudioService.instance != null)
                KTBackgroundAudioService.instance.DeleteNotifications();
        }
    }

    /**
     * Passes the episode index and the JSON array of episode paths straight to the service;
     * nothing happens without an instance.
     */
    public void ResumeAudioEpisode(int currentIndex, String pathListJsonArray) throws JSONException, IOException {
        // Unlike play, this does not start the service; any JSONException or IOException from the
        // instance reaches the caller.
        if(KTBackgroundAudioService.instance != null)
            KTBackgroundAudioService.instance.ResumeEpisode(currentIndex, pathListJsonArray);
    }

}
