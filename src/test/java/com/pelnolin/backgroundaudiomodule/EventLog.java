/*
 * Records every callback from the library as one string: the method name, then any arguments
 * joined by single spaces. Tests compare the list with the expected order of calls and clear it
 * between steps.
 */
package com.pelnolin.backgroundaudiomodule;

import java.util.ArrayList;
import java.util.List;

/** The game's side of the callbacks: writes down each event that the library reports. */
class EventLog implements BackgroundServiceCallbacksInterface {

    /**
     * Grows until a test clears it, so it holds every event since the last clear, in the order
     * they arrived.
     */
    final List<String> events = new ArrayList<>();

    public void onErrorThrown(int what, int extra) { events.add("onErrorThrown " + what + " " + extra); }

    public void onBufferingUpdate(int percent) { events.add("onBufferingUpdate " + percent); }

    public void onSeekComplete() { events.add("onSeekComplete"); }

    public void onComplete() { events.add("onComplete"); }

    public void onPlayerReady() { events.add("onPlayerReady"); }

    public void updatePlayState(boolean isPaused) { events.add("updatePlayState " + isPaused); }

    public void NextClicked() { events.add("NextClicked"); }

    public void PrevClicked() { events.add("PrevClicked"); }

    public void PlayCLicked() { events.add("PlayCLicked"); }

    public void GetCurrentIndexAction(int index) { events.add("GetCurrentIndexAction " + index); }
}
