/*
 * Plays an ordered list of audio tracks through one MediaPlayer inside a foreground service, set
 * up from a start intent that carries JSON arrays of paths and names, a track count, a start
 * index, a title and an icon path. onStartCommand rebuilds the media session and the player, and
 * prepareAsync leads to onPrepared, which marks the player ready and starts it. On completion,
 * AfterCompletionAudioTrack moves on through nextTrack until the last index, then rewinds that
 * track. Media buttons and notification actions reach the session callback through MyReceiver and
 * the static session, and the callback calls start, pause, seek, next and previous. Start, pause,
 * seeks and track changes refresh the session's state and metadata and repost notification 1011,
 * while player events go to KTBackgroundAudioPlayer.callback.
 */
package com.pelnolin.backgroundaudiomodule;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives the events of its own player: registerEvents attaches this object as all six listeners,
 * and unregisterEvents detaches them before each reload.
 */
public class KTBackgroundAudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {

    /**
     * Set in onCreate and cleared in onDestroy, so other code can reach the running service
     * without binding to it.
     */
    public static KTBackgroundAudioService instance;
    MediaPlayer mediaPlayer = null;
    WifiManager.WifiLock wifiLock;
    private final IBinder binder = new KTBackgroundAudioServiceBinder();
    private String url;
    private String title;
    /**
     * True only from onPrepared until the next unregisterEvents call; start does nothing while it
     * is false, so playback of a reloaded track begins from onPrepared.
     */
    private boolean isPrepared = false;
    /**
     * Static flag that is true from onCreate to onDestroy; it gates buffering updates and makes
     * CurrentEpisodeIndex return -1 once the service is gone.
     */
    public static boolean isActive = false;
    Intent currentIntent;
    String nameList;
    String pathList;
    JSONArray pathListJson;
    /**
     * Used only by ResumeEpisode; nextTrack and prevTrack keep reading pathListJson from the start
     * intent.
     */
    JSONArray resumePathListJson;
    JSONArray nameListJson;
    /**
     * Track count taken from the "total" extra rather than from the array length; it bounds next,
     * previous, resume and EpisodeCompleted.
     */
    int count;
    String path;
    /**
     * Set by the first completion and not cleared anywhere in this class, so StopMediaPlayer acts
     * from then on.
     */
    boolean anyTrackCompleted;
    /**
     * Set when the last index finishes and cleared by onPrepared.
     */
    boolean lastCompleted;
    boolean isLocalFile;
    /**
     * Index into pathListJson and nameListJson; the artist shown in the session comes from the
     * same index.
     */
    int current =0;
    public static final String CHANNEL_ID = "com.mirajstories.playback.chanel";
    /**
     * Static so that MyReceiver, a static nested class, can pass media button intents to it;
     * onStartCommand replaces it on every start.
     */
    private static MediaSessionCompat mediaSessionCompat;

    /**
     * onBind returns this binder, and getService hands the service itself to clients in the same
     * process.
     */
    public class KTBackgroundAudioServiceBinder extends Binder {
        KTBackgroundAudioService getService() {
            return KTBackgroundAudioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        Log.d("Unity", "KT MediaPlayer service bind");
        return binder;
    }

    /**
     * lastCompleted is cleared here, so EpisodeCompleted turns false once the next track is ready;
     * the ready event reaches the callback before start reports the play state.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("Unity", "KT MediaPlayer onPrepared");
        isPrepared = true;
        lastCompleted = false;
        KTBackgroundAudioPlayer.callback.onPlayerReady();
        start();
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not call onCompletion
     * afterwards. The service also calls this directly with MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO
     * when a data source cannot be set.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("Unity", "KT MediaPlayer error= " + what + " i1= " + extra);
        KTBackgroundAudioPlayer.callback.onErrorThrown(what, extra);
        return true;
    }

    /**
     * percent runs from 0 to 100 for streamed sources; it is forwarded only while isActive is
     * true.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.i("Unity", "KT Media Player Buffering update i= " + percent);
        if(isActive)
            KTBackgroundAudioPlayer.callback.onBufferingUpdate(percent);
    }


    /**
     * The callback hears of the completion before the service advances, and JSON or IO failures
     * during the advance are only printed.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("Unity", "KT Media Player Complete");
        KTBackgroundAudioPlayer.callback.onComplete();
        try {
            AfterCompletionAudioTrack();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing until some track has completed. After that it detaches the listeners, stops and
     * releases the player, and nulls it, so later calls such as start, seekTo and isPlaying take
     * their null branch.
     */
    public void StopMediaPlayer(){
        if(anyTrackCompleted) {
            if (mediaPlayer != null) {
                unregisterEvents(mediaPlayer);
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * With count 3, finishing index 1 calls nextTrack and loads index 2. Finishing index 2 sets
     * lastCompleted and seeks the finished track back to 0.
     */
    public void AfterCompletionAudioTrack() throws JSONException, IOException {
        // Set before nextTrack so that StopMediaPlayer will stop and release the player once any
        // track has completed; until then it does nothing.
        anyTrackCompleted = true;
        if(current<count-1){
            nextTrack();
        }else {
            lastCompleted = true;
            seekTo(0);
        }
    }




    /**
     * Called after setDataSource and before prepareAsync, so onPrepared and later events reach
     * this service.
     */
    private void registerEvents(MediaPlayer player) {
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnInfoListener(this);
    }

    /**
     * Replaces the resume list with the parsed array and reloads the player at index when index is
     * below count. If parsing fails, the previous resume list stays in use. Unlike nextTrack, it
     * does not report the new index to the callback.
     */
    public void ResumeEpisode(int index, String pathListJsonArray) throws JSONException, IOException {
        try {
            resumePathListJson = new JSONArray(pathListJsonArray);
            Log.d("Unity", "KT MediaPlayer json path is " + resumePathListJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(index < count){
            current =index;
            path = resumePathListJson.getString(index);
            Uri uri = Uri.parse(path);
            // Detaching first also clears isPrepared. stop and reset then bring the player back to
            // the idle state, the only state in which setDataSource is accepted.
            unregisterEvents(mediaPlayer);
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(getApplicationContext(), uri);
            registerEvents(mediaPlayer);
            mediaPlayer.prepareAsync();
            showNotification();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.i("Unity", "KT Media Player Seek Complete");
        KTBackgroundAudioPlayer.callback.onSeekComplete();
    }

    /**
     * Returning false means the info event is not treated as handled; it is only logged.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i("Unity", "KT Media Player OnInfo i= " + what + " i1= " + extra);
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what a sticky restart delivers. The call returns without rebuilding the
        // session or the player.
        if (intent == null) {
            return START_REDELIVER_INTENT;
        }

        currentIntent = intent;


        // A new media session is built on every start command and replaces the static reference
        // that MyReceiver uses; the earlier one is released.
        if (mediaSessionCompat != null) {
            mediaSessionCompat.release();
        }
        createMediaSession();

        // Missing extras fall back to defaults. With "total" absent, count is 0, so next and
        // previous do nothing and EpisodeCompleted returns true.
        nameList = intent.getStringExtra("nameList");
        count = intent.getIntExtra("total",0);
        pathList = intent.getStringExtra("pathListJsonArray");
        isLocalFile = intent.getBooleanExtra("isLocal",true);
        current = intent.getIntExtra("CurrentFromPlay",0);
        title = intent.getStringExtra("title");

        // A parse failure is only printed, and pathListJson keeps its earlier value.
        try {
            pathListJson = new JSONArray(pathList);
            Log.d("Unity", "KT MediaPlayer json path is " + pathListJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An index outside the array throws JSONException, and path then keeps its earlier value.
        try {
            path = pathListJson.getString(current);
            Log.d("Unity", "KT MediaPlayer path is " + path);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            nameListJson = new JSONArray(nameList);
            Log.d("Unity", "KT MediaPlayer name json is " + nameListJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The icon is a local file path: GetBitmapFromStorage reads it from storage for the album
        // art.
        url = intent.getStringExtra("iconUrl");


        // A new player is created on each start command; the earlier one and its wifi lock are
        // released first.
        if (mediaPlayer != null) {
            unregisterEvents(mediaPlayer);
            mediaPlayer.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        mediaPlayer = new MediaPlayer();
        // Makes the player hold a partial wake lock while playing, so the CPU keeps running with
        // the screen off; this needs the WAKE_LOCK permission.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // The wifi lock is created here; start acquires it and pause and onDestroy release it.
        wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        // AudioAttributes exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            builder.setUsage(AudioAttributes.USAGE_MEDIA);
            mediaPlayer.setAudioAttributes(builder.build());
        }
        try {
            Uri uri = Uri.parse(path);
            mediaPlayer.setDataSource(getApplicationContext(), uri);
        } catch (Exception e) {
            // A missing path or one that cannot be opened is reported as a player error; the
            // idle player is not prepared.
            e.printStackTrace();
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return START_STICKY;
        }
        registerEvents(mediaPlayer);
        // prepareAsync returns at once, and onPrepared starts playback. Until then the foreground
        // notification is still the blank one posted by onCreate.
        mediaPlayer.prepareAsync();
        return START_STICKY;
    }


    /**
     * The channel is created before startForeground, because on API 26+ a notification needs its
     * channel. The blank notification makes the service foreground before any track loads.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        instance = this;
        isActive = true;
        showDummyNotificationToAvoidCrash();
    }

    public IBinder onUnBind(Intent arg0) {

        Log.d("Unity", "KT MediaPlayer service unbind");
        return null;
    }

    public void onStop() {

        Log.d("Unity", "KT MediaPlayer service stop");
    }

    public void onPause() {

        Log.d("Unity", "KT MediaPlayer service pause");
    }


    /**
     * isPrepared is cleared even when the player is null, so start refuses to play until the next
     * onPrepared.
     */
    private void unregisterEvents(MediaPlayer player) {
        if (player != null) {
            player.setOnCompletionListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnInfoListener(null);
            player.setOnErrorListener(null);
            player.setOnPreparedListener(null);
            player.setOnSeekCompleteListener(null);
        }
        isPrepared = false;
    }

    /**
     * Releases the wifi lock, the player and the session, then clears both statics, so
     * CurrentEpisodeIndex returns -1 afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Unity", "KT MediaPlayer service destroy");
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (mediaPlayer != null) {
            unregisterEvents(mediaPlayer);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaSessionCompat != null) {
            mediaSessionCompat.release();
            mediaSessionCompat = null;
        }
        instance = null;
        isActive = false;
    }

    @Override
    public void onLowMemory() {

    }

    private void createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = "Audio Playback";
            // High importance lets the playback notification show prominently on API 26+.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, description, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The session gets an activity intent and a media button receiver that broadcasts to
     * MyReceiver, and the callback below maps session commands onto this service's own methods.
     */
    private void createMediaSession() {
        PendingIntent pActivity = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, KTBackgroundAudioService.class),
                GetPendingFlags());

        mediaSessionCompat = new MediaSessionCompat(this, "AudioPlayerSession", null, pActivity);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON, null, this, MyReceiver.class), GetPendingFlags());
        mediaSessionCompat.setMediaButtonReceiver(pendingIntent);

        // Route media session controls to the player
        mediaSessionCompat.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public void onPlay() {
                super.onPlay();
                start();
            }

            @Override
            public void onPause() {
                super.onPause();
                pause();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                seekTo((int) pos);
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                nextTrack();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                prevTrack();
            }

            // With a duration of 100000 ms at position 90000, the remaining time is 10000, so the
            // skip is 9999 and the target is 99999, one millisecond short of the end. At position
            // 10000, the skip is 30000 and the target is 40000.
            @Override
            public void onFastForward() {
                super.onFastForward();
                if (mediaPlayer != null) {
                    int remaining = getDuration() - mediaPlayer.getCurrentPosition();
                    int milliSecond = remaining < 30000 ? remaining - 1 : 30000;
                    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + milliSecond);
                    showNotification();
                }

            }

            // Steps back 30000 ms; from 45000 the target is 15000.
            @Override
            public void onRewind() {
                super.onRewind();
                if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0) {
                    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 30000);
                    showNotification();
                }
            }
        });

        // The session must be active to receive media button events.
        mediaSessionCompat.setActive(true);
    }

    /**
     * The playback state carries the position and elapsedRealtime at the time of the update, so
     * controllers can move the shown position forward while playing. The metadata takes the artist
     * from the name list at current, the title, the album art and the player's duration. Any
     * exception is only logged, and the earlier session state then stays.
     */
    private void updateMediaSession(boolean isPlaying) {
        try {
            Bitmap artWork = GetBitmapFromStorage(url);
            // update PlaybackState for initial play to show duration
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT|
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS|
                            PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_FAST_FORWARD |
                            PlaybackStateCompat.ACTION_REWIND);
            stateBuilder.setState(isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, getCurrentPosition(), 1.0f, SystemClock.elapsedRealtime());
            mediaSessionCompat.setPlaybackState(stateBuilder.build());
            String artistString = "";
            try {
                artistString = nameListJson.getString(current);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // update metadata for initial play
            mediaSessionCompat.setMetadata(
                    new MediaMetadataCompat.Builder()
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artWork)
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistString)
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration())
                            .build()
            );
        } catch (Exception e) {
            Log.d("Unity", "Exception in updateMediaSession= " + e);
        }
    }

    /**
     * Returns null when the file does not exist. BitmapFactory.decodeFile also returns null for a
     * file it cannot decode, and the session then gets no art.
     */
    Bitmap GetBitmapFromStorage(String bitmapPath) {
        File imgFile = new File(bitmapPath);
        if (imgFile.exists()) {
            Log.d("Unity", "BitmapPAth is " + imgFile.getAbsolutePath());
            return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        } else {
            Log.d("Unity", "BitmapException is " + url);
            return null;
        }
    }

    /**
     * With count 3 and current 2 after the last completion, this returns true until the next
     * onPrepared.
     */
    public boolean EpisodeCompleted() {
        // True once the last track has completed, until another track is prepared, or when the
        // start index is at or past count.
        return lastCompleted || current >= count;
    }

    public void SetTitle(String title) {
        // Replaces the title read from the start intent; the notification refresh puts it in the
        // session metadata.
        this.title = title;
        showNotification();
    }

    /**
     * Returns -1 once onDestroy has cleared isActive.
     */
    public int CurrentEpisodeIndex() {
        if (isActive) return current;
        else return -1;
    }

    int GetPendingFlags() {
        // Reusable intents; mutable on API 31+, immutable on API 23-30
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Builds a media button broadcast that carries a key-down event for the given session action;
     * for example, ACTION_PAUSE becomes KEYCODE_MEDIA_PAUSE. The key code doubles as the request
     * code, because PendingIntent matching ignores extras. Without it, the rewind, play/pause and
     * forward actions would share one PendingIntent and overwrite each other's key event.
     */
    private PendingIntent getMediaButtonPendingIntent(long mediaKeyCode) {
        ComponentName mediaButtonReceiver = MediaButtonReceiver.getMediaButtonReceiverComponent(this);
        int keyCode = PlaybackStateCompat.toKeyCode(mediaKeyCode);

        Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonIntent.setComponent(mediaButtonReceiver);
        buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        buttonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return PendingIntent.getBroadcast(this, keyCode, buttonIntent, GetPendingFlags());
    }

    /**
     * MediaButtonReceiver.handleIntent takes the KeyEvent from the broadcast and dispatches it to
     * the session, which calls the matching callback in createMediaSession.
     */
    public static class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
        }
    }

    /**
     * Posts an empty notification under id 1011, the same id that showNotification uses, so later
     * posts replace it.
     */
    private void showDummyNotificationToAvoidCrash() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        startForeground(1011, mBuilder.build());
    }

    /**
     * The session is updated first, so the MediaStyle notification shows the current metadata and
     * state. On API 33 and above the system builds its controls from the session's actions, so the
     * buttons are added only below that level.
     */
    private void showNotification() {
        Log.d("Unity", "Notification started");
        updateMediaSession(isPlaying());
        NotificationCompat.Builder mNotification = new NotificationCompat.Builder(this, CHANNEL_ID);
        mNotification
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSessionCompat.getSessionToken()));

        // Playback control buttons are only added below API 33
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            mNotification.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent(this, KTBackgroundAudioService.class), GetPendingFlags()));

            int rewindIcon = R.drawable.prevbutton;
            int forwardIcon = R.drawable.frwdbutton;
            GetBitmapFromStorage(url);
            String forwardBtnText = "Forward";
            String rewindBtnText = "Rewind";

            String playPauseBtnText = "Play";
            int playPauseIcon = android.R.drawable.ic_media_play;
            // The label, icon and key event follow the current play state: a playing track offers
            // Pause, and anything else offers Play.
            if (isPlaying()) {
                playPauseBtnText = "Pause";
                playPauseIcon = android.R.drawable.ic_media_pause;
            }

            {
                Intent pauseIntent = new Intent(this, KTBackgroundAudioService.class);
                PendingIntent pausePendingIntent = PendingIntent.getActivity(this, 0, pauseIntent, GetPendingFlags());
                NotificationCompat.Action playPause;
                if ((isPlaying()) && mediaPlayer != null) {
                    playPause = new NotificationCompat.Action(playPauseIcon, playPauseBtnText, getMediaButtonPendingIntent(PlaybackStateCompat.ACTION_PAUSE));
                } else {
                    playPause = new NotificationCompat.Action(playPauseIcon, playPauseBtnText, getMediaButtonPendingIntent(PlaybackStateCompat.ACTION_PLAY));
                }

                NotificationCompat.Action rewindAction = new NotificationCompat.Action(rewindIcon, rewindBtnText, getMediaButtonPendingIntent(PlaybackStateCompat.ACTION_REWIND));
                Intent contentIntent = new Intent(this, KTBackgroundAudioService.class);
                PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, GetPendingFlags());

                NotificationCompat.Action forwardAction = new NotificationCompat.Action(forwardIcon, forwardBtnText, getMediaButtonPendingIntent(PlaybackStateCompat.ACTION_FAST_FORWARD));
                Intent playIntent = new Intent(this, KTBackgroundAudioService.class);
                PendingIntent playPendingIntent = PendingIntent.getActivity(this, 0, playIntent, GetPendingFlags());

                // setContentIntent is set more than once, and only the last value is kept; the
                // actions appear as rewind, play/pause and forward.
                mNotification.setContentIntent(contentPendingIntent)
                        .addAction(rewindAction)
                        .setContentIntent(pausePendingIntent)
                        .addAction(playPause)
                        .setContentIntent(playPendingIntent)
                        .addAction(forwardAction);
            }
        }
        startForeground(1011, mNotification.build());
    }
    /**
     * Holds the wifi lock while playing so streamed audio keeps its connection. start reports
     * false to updatePlayState, and pause reports true.
     */
    public void start() {
        if (!isPrepared) return;

        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
        if (mediaPlayer != null) {
            mediaPlayer.start();
            showNotification();
            KTBackgroundAudioPlayer.callback.updatePlayState(false);
        } else {
            showDummyNotificationToAvoidCrash();
        }
    }

    /**
     * The lock is released even when nothing is playing, but pause and its report happen only
     * while playing.
     */
    public void pause() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (mediaPlayer != null && isPlaying()) {
            mediaPlayer.pause();
            showNotification();
            KTBackgroundAudioPlayer.callback.updatePlayState(true);
        }
    }

    public void setVolume(float volume) {
        if (mediaPlayer != null)
            mediaPlayer.setVolume(volume, volume);
    }

    /**
     * Returns the player to the idle state, so it needs a new data source and preparation before
     * it can play again.
     */
    public void reset() {
        if (mediaPlayer != null)
            mediaPlayer.reset();
    }

    /**
     * With count 3, current 0 moves to 1, and at index 2 nothing happens. The notification is
     * posted before preparation finishes, so it shows a paused state. The new index is reported
     * even when setDataSource fails.
     */
    public void nextTrack() {
        if(current < count-1) {
            current++;
            try {
                path = pathListJson.getString(current);
            } catch (JSONException e) {
            }
            Uri uri = Uri.parse(path);
            unregisterEvents(mediaPlayer);
            mediaPlayer.stop();
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(getApplicationContext(), uri);
                registerEvents(mediaPlayer);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            showNotification();
            KTBackgroundAudioPlayer.callback.GetCurrentIndexAction(current);
        }
    }

    /**
     * Mirrors nextTrack in the other direction and does nothing at index 0.
     */
    public void prevTrack() {
        if(current>0) {
            current--;
            try {
                path = pathListJson.getString(current);
            } catch (JSONException e) {
            }
            Uri uri = Uri.parse(path);
            unregisterEvents(mediaPlayer);
            mediaPlayer.stop();
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(getApplicationContext(), uri);
                registerEvents(mediaPlayer);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            showNotification();
            KTBackgroundAudioPlayer.callback.GetCurrentIndexAction(current);
        }
    }

    /**
     * Returns the duration in milliseconds, or -1 when there is no player.
     */
    public int getDuration() {
        if (mediaPlayer != null)
            return mediaPlayer.getDuration();
        return -1;
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null)
            return mediaPlayer.getCurrentPosition();
        return -1;
    }

    /**
     * position is in milliseconds, and onSeekComplete reports when the seek ends.
     */
    public void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
            showNotification();
        }
    }

    public boolean isPlaying() {
        if (mediaPlayer != null)
            return mediaPlayer.isPlaying();
        return false;
    }

    /**
     * Reports the system music stream volume, not the value passed to setVolume. At level 9 of 15
     * it returns 60; it returns -1 when there is no player.
     */
    public float getVolume() {
        if (mediaPlayer != null) {
            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Volume as a percentage of the maximum
            return (currentVolume / maxVolume) * 100;
        }
        return -1;
    }

    /**
     * Removes the notification and leaves the foreground state, while the player keeps its state.
     */
    public void DeleteNotifications(){
        stopForeground(true);
    }
}
