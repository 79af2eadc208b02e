/*
 * Callback contract for playback events and notification button clicks; the player class both
 * implements it and forwards these events to another implementation.
 */
package com.pelnolin.backgroundaudiomodule;

public interface BackgroundServiceCallbacksInterface {
    public void onErrorThrown(int what, int extra);

    public void onBufferingUpdate(int percent);

    public void onSeekComplete();

    public void onComplete();

    public void onPlayerReady();

    public void updatePlayState(boolean isPaused);


    public void NextClicked();
    public void PrevClicked();
    public void PlayCLicked();
    public void GetCurrentIndexAction(int index);


}
