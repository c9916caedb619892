/*
 * Shows one podcast playlist as a list and plays, streams, downloads, rewinds, deletes, shares and
 * inspects its tracks through two bound services, an audio service and an audio cache service. The
 * playlist is either built here from a fixed path or loaded, expanded and saved by
 * Podcast14415_PlaylistManager, whose results return as broadcasts to receiver classes that read
 * and write this activity's package-visible fields. onStart binds both services and registers four
 * receivers, and onStop saves, unbinds and unregisters them. Playlist changes pass through
 * bindListAdapter and syncServicePlaylist so the list and the service agree. Track details use a
 * progress dialog whose preparation starts the background lookup.
 */
package com.selrelio.jibreen.maha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast14415 extends SherlockListActivity implements View.OnClickListener {
    /**
     * When true, bindListAdapter starts the first track if the service is active, or paused on
     * another playlist, and then clears it; onCreate resets it to false on every creation.
     */
    boolean needsListRefresh;
    /**
     * Static, so every instance of this activity shares it; when false the context menu leaves out
     * Download and Download and play.
     */
    private static boolean showDownloadOptions = true;
    /**
     * -1 means not resolved yet; onCreate fills it once, and it is then used for the theme colour
     * and the share fallback title.
     */
    int themeId = -1;
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Reused for repeat-mode messages, so a new message replaces the text of the toast on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Shared with the receivers, the list adapter and the playlist manager; it can be null until a
     * load or an expansion finishes.
     */
    Playlist playlist;
    /**
     * Added to a list position to get a playlist index; it is private and never assigned, so it
     * stays 0 and list positions equal playlist indices.
     */
    private int playlistOffset;
    /**
     * Filled in through the audio ServiceConnection and cleared in onDestroy; every use checks it
     * for null first.
     */
    AudioService audioService;
    /**
     * Together with serviceBinding it stops a second bindService call while a bind is done or
     * pending; onStop clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The bound cache service, also handed to the list adapter; play, download and rewind menu
     * items appear only while it is set.
     */
    AudioCacheService cacheService;
    /**
     * The same pair of bound and pending flags as for the audio service, used by onStart and
     * onStop for the cache binding.
     */
    boolean cacheBound;
    private boolean cacheBinding;
    /**
     * needRefreshAction keeps the Refresh item in the options menu; progressPending records a
     * spinner request made before that item was found, so onCreateOptionsMenu can show the spinner
     * once it exists.
     */
    private boolean needRefreshAction, progressPending;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Checked both when the context menu is built and when Share is chosen.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action; when true, the action's provider
     * gets the intent from buildShareIntent.
     */
    private boolean shareMenuEnabled = false;
    boolean autoPlayPending = false;
    CacheStore cacheStore;

    // Flag to indicate that the configuration is changing.
    private boolean configChanging;
    /**
     * Created on the thread that builds the activity, so posted tasks run on the UI thread after
     * the current callback returns; onPrepareDialog uses it to report lookup failures after
     * preparation ends.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    // The following are used for communication with the service.
    private ServiceConnection audioConnection = new AudioConnection(this);
    /**
     * The same connection objects must be passed to unbindService as to bindService, so they are
     * created once and kept for the activity's life.
     */
    private ServiceConnection cacheConnection = new CacheConnection(this);

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private Podcast14415$AudioServiceReceiver audioServiceReceiver;
    private Podcast14415$AudioCacheServiceReceiver cacheServiceReceiver;
    private Podcast14415$SetRingtoneReceiver ringtoneReceiver;
    private Podcast14415$PlaylistManagerReceiver playlistReceiver;

    /**
     * Null until onCreateOptionsMenu finds the Refresh item, and reset to null when the menu has
     * none; the spinner methods check it before use.
     */
    private MenuItem refreshItem;
    /**
     * Static, so all instances share it; here it only supplies the action bar title.
     */
    private static TrackerHelper helper = new TrackerHelper();

    private ImageView backgroundImage;

    // A background task to load the cache index.
    CacheLoadTask cacheLoadTask;

    // The following items are for getting track info.
    TrackInfoTask trackInfoTask;
    /**
     * Inflated only when the track info dialog is first created, so it is null until then;
     * onPrepareDialog and onSaveInstanceState check it.
     */
    private View trackInfoView;
    /**
     * These detail strings are filled by the lookup, shown by onPrepareDialog, saved in
     * onSaveInstanceState and restored in onCreate; a null or empty value hides its row in the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; it is saved as a Parcelable so that after a
     * restart onCreate knows a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the details view, saved only while details are showing; onCreate reads 0
     * when it was not saved.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * True when a saved playlist exists; it enables the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;

    // The following are used to update the progress bar and current time as the
    // audio plays.
    private ProgressTicker progressTicker = new ProgressTicker(
            new ProgressCallback(this));
    Runnable updateTask = new ProgressUpdater(this);
    /**
     * Nulled in onStop; the audio receiver skips position updates while it is null.
     */
    SeekBar seekBar;
    TextView currentTimeView;

    private TextView trackTitleView;

    // Some other items in the instance state.
    private String statusText;

    // The list view's saved state, restored in onResume().
    private Parcelable listState;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when details were showing, or a lookup was pending, before the restart; a playlist
        // load is then requested with a maximum age of 0 instead of one day.
        boolean wasShowingTrackInfo = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // Resolved once, so later onCreate calls on the same instance keep the first theme.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setup(actionBar, false, helper.getScreenTitle(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        final ListView lv = getListView();

        // Registering the list makes a long press on a row call onCreateContextMenu.
        registerForContextMenu(lv);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(),
                    R.drawable.podcast14415_background_image);
        }

        View backgroundOverlay = findViewById(R.id.background_frosting);

        if (backgroundOverlay != null) {
            backgroundOverlay.setBackgroundColor(0x7f333333);
        }

        if (savedInstanceState != null) {
            // The chained assignment sets both the field and the local from the saved flag; the
            // local may then be forced true when a lookup was pending.
            wasShowingTrackInfo = showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // We were getting track info. The task may have finished and
                // set trackInfoAlbum and so on, or may have been cancelled when
                // the screen orientation changed.
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring through setStatusText both shows the text and keeps it in the field for
            // the next save.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so bindListAdapter does not auto-start a track because of an
        // earlier instance.
        needsListRefresh = false;

        // When the manager is idle, either a saved playlist is requested in the background or a
        // playlist is built here; when it is busy, its result arrives later as a broadcast.
        if (!Podcast14415_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if the playlist was saved to JSON.
            playlistExpandable = Playlist.isSaved(this);
            if (playlistExpandable) {
                // Yes. We'll load it in a background task.
                needRefreshAction = true; // So the refresh menu item will show

                boolean waitBeforeRefreshing = !showingTrackInfo && !wasShowingTrackInfo;
                // Example: a fresh launch without details passes DateUtils.DAY_IN_MILLIS,
                // 86,400,000 ms, as the maximum age; a restart with details showing passes 0.
                requestPlaylistLoad(waitBeforeRefreshing ? DateUtils.DAY_IN_MILLIS
                        : 0L);
            } else {
                // No, create it now.
                playlist = new PlaylistBuilder(this)
                        .setPath(
                                "Podcast14415/podcast_playlist_500367_495624_14415")
                        .setContext(this).setTrigger(PlaylistTrigger.MANUAL)
                        .setShuffleMode(currentShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setItemClass(
                                "com.selrelio.jibreen.maha.Podcast14415_Episode")
                        .build();

                // The list is bound before saving; savePlaylist also publishes this playlist as
                // the manager's current one.
                bindListAdapter(lv);
                savePlaylist();
            }
        } else {
            // The playlist manager is busy. onCreate() is also called on
            // screen rotation, so only reset the flags on a fresh start.
            if (savedInstanceState == null) {
                // Only on a fresh start, because after a rotation both flags were already restored
                // from the bundle; the chain sets both to whether a saved playlist exists.
                needRefreshAction = playlistExpandable = Playlist.isSaved(this);
            }

            // If the options menu is not built yet, showRefreshProgress only sets progressPending
            // and onCreateOptionsMenu shows the spinner later.
            if (Podcast14415_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume can be adjusted independently of notification volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHelper.applyLayout(this,
                (LinearLayout) findViewById(R.id.contentLayout));

        ThemeHelper.apply(this);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index with an item, and a
     * non-stream source, each failure giving its own toast. Then it starts SetRingtoneService with
     * the item, the playlist's folder and the type; the service's broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.getSource().isStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Check if the phone supports ringtones.
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as support, so only a device that
                        // reports PHONE_TYPE_NONE is refused.
                        boolean phoneSupportsRingtones = telephonyManager == null
                                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                        // Notification and alarm sounds skip the phone check; only TYPE_RINGTONE
                        // needs phone support.
                        if (phoneSupportsRingtones
                                || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringToneService = new Intent(this,
                                    SetRingtoneService.class);
                            ringToneService.putExtra(
                                    "com.selrelio.jibreen.maha.SetRingtoneService.AUDIO_ITEM", item);
                            ringToneService.putExtra(
                                    "com.selrelio.jibreen.maha.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            ringToneService.putExtra(
                                    "com.selrelio.jibreen.maha.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(ringToneService);
                        } else {
                            // Phone doesn't support ringtones.
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for the error toasts; any other value
     * throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String result = "";

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Builds the long-press menu for one row. Each item uses its action's group constant as group
     * id and the list position as item id, which onContextItemSelected turns back into a playlist
     * index. Nothing is added when there is no playlist or the index is invalid, and the play,
     * download, stream and rewind items appear only while the cache service is bound.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast holds because the list is the only view registered for context menus here.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Example: with playlistOffset 0, a long press on the third row gives position 2.
        int position = info.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // This branch takes items that are null, not downloadable, excluded or already
                // downloaded; the else branch handles items that can still be downloaded, so item
                // is non-null there.
                if (item == null || !item.isDownloadable() || item.isExcluded()
                        || cacheService.isDownloaded(item.getUri())) {
                    // The item can't be downloaded or is already downloaded.
                    boolean isActiveTrack = audioService != null
                            && playlist.contains(audioService.getPlaylist())
                            && playlist.isPlayingIndex(position);
                    // A row is the active track only when this playlist contains the service's
                    // playlist and its playing index is this position; the state comes from the
                    // playlist, not from the service.
                    PlayerState state = playlist.getState();

                    // Play is offered unless this row is active and Playing; a paused active track
                    // still gets Play.
                    if (!isActiveTrack || state != PlayerState.Playing) {
                        menu.add(GROUP_PLAY, info.position, 0,
                                R.string.audio_context_menu_play);
                    }

                    // For the active track: Pause only while Playing or Preparing, Stop in any
                    // state but Stopped, and Rewind once the service position is past 0.
                    if (isActiveTrack) {
                        if (state == PlayerState.Playing
                                || state == PlayerState.Preparing) {
                            menu.add(GROUP_PAUSE, info.position, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (state != PlayerState.Stopped) {
                            menu.add(GROUP_STOP, info.position, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (item != null && cacheService.getItemSize(item.getUri()) > 0) {
                        // The item is not the active item, but there's a
                        // position saved for it, so offer to clear it.
                        menu.add(GROUP_REWIND, info.position, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items the cache service reports as downloaded.
                    if (item != null && cacheService.isDownloaded(item.getUri())) {
                        menu.add(GROUP_DELETE, info.position, 0,
                                R.string.audio_context_menu_delete);
                    }
                } else {
                    // The item is downloadable, not excluded and not yet
                    // downloaded.
                    if (showDownloadOptions) {
                        String uri = item.getUri();
                        CacheState status;
                        // The assignment inside the condition reads the status once; download
                        // items are hidden while it is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                        boolean canDownload = cacheService != null
                                && (status = cacheService.getStatus(uri)) != CacheState.QUEUED
                                && status != CacheState.DOWNLOADING
                                && status != CacheState.DOWNLOADED
                                && status != CacheState.PLAYING;

                        if (canDownload) {
                            if (cacheService.getStatus(item.getUri()) != CacheState.STREAMING) {
                                // Don't show "Download and play" if the item is
                                // currently streaming.
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, info.position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(GROUP_DOWNLOAD, info.position, 0,  R.string.audio_context_menu_download);
                        }
                    }

                    // A download in progress adds Cancel download, which onContextItemSelected
                    // passes to cancelDownload.
                    String uri = item.getUri();
                    boolean isDownloading = cacheService != null
                            && cacheService.getStatus(uri) == CacheState.DOWNLOADING;

                    // Show a "Cancel download" option if a download is in
                    // progress.
                    if (isDownloading) {
                        menu.add(GROUP_DOWNLOAD_ABORT, info.position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Show a "Stream" option.
                    CacheState status;
                    // Stream is hidden while the item is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING, so a QUEUED item still offers it.
                    boolean shouldAddStreamingOption = cacheService != null
                            && (status = cacheService.getStatus(uri)) != CacheState.STREAMING
                            && status != CacheState.DOWNLOADING
                            && status != CacheState.DOWNLOADED
                            && status != CacheState.PLAYING;

                    if (shouldAddStreamingOption) {
                        // Don't show the Stream menu option if the item is
                        // currently streaming, downloading, downloaded or
                        // playing.
                        menu.add(GROUP_STREAMING, info.position, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // Same active-track test as the other branch, but below the service's
                    // isPlaying and isPaused decide instead of the playlist state.
                    boolean isActiveTrack = audioService != null
                            && playlist.contains(audioService.getPlaylist())
                            && playlist.isPlayingIndex(position);

                    if (isActiveTrack && audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE, info.position, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (isActiveTrack
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_STOP, info.position, 0,
                                R.string.audio_context_menu_stop);

                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getItemSize(item.getUri()) > 0) {
                        // getItemSize serves as the item's saved position, as in playTrack, where
                        // it becomes SEEK_TO, and in the rewind action, which sets it to 0.
                        menu.add(GROUP_REWIND, info.position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
            }

            // Share and Track details are added for every valid row, whatever the cache service
            // state.
            if (shareEnabled) {
                menu.add(GROUP_SHARE, info.position, 0,
                        R.string.audio_context_menu_share);
            }

            menu.add(GROUP_TRACK_DETAILS, info.position, 0,
                    R.string.audio_context_menu_track_details);
        }
    }

    /**
     * Group ids tell onContextItemSelected which action was chosen, while the item id carries the
     * row; the values only have to differ from each other.
     */
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_STREAMING = 14;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_ABORT = 13;
    private static final int GROUP_DELETE = 19;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_DETAILS = 6;

    /**
     * Dispatches on the group id with position = item id + playlistOffset; unknown groups, and an
     * item id of -1, go to the superclass. Most actions quietly do nothing when the service, the
     * playlist or the item is missing, while Share reports a missing playlist or item with a
     * toast.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean result = true;

        Intent shareIntent = null;
        int itemId = item.getItemId();
        if (itemId != -1) {
            // Example: item id 4 with offset 0 acts on playlist index 4.
            int position = itemId + playlistOffset;
            switch (item.getGroupId()) {
            case GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case GROUP_ALARM:
                if (alarmAllowed) {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;

            case GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        // Share falls back to the theme title when describeItem returns an empty
                        // string, and sends a plain-text ACTION_SEND.
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String msg = describeItem(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        ActionBarHelper.getThemeTitle(this,
                                                themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case GROUP_PLAY:
                playTrack(position);
                break;

            case GROUP_STREAMING:
                playTrack(position);
                break;

            case GROUP_PAUSE:
                if (audioService != null) {
                    boolean isActiveTrack = audioService != null
                            && playlist != null
                            && playlist.contains(audioService.getPlaylist())
                            && playlist.isPlayingIndex(position);

                    // Acts only when this row is the service's current track; the service is reset
                    // and set to autoplay before the pause intent is started.
                    if (isActiveTrack) {
                        // Pause the item immediately.
                        audioService.reset();
                        audioService.setAutoPlay(true);
                        // The intent names the service's own class, so it reaches the same service
                        // this activity is bound to.
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;

            case GROUP_STOP:
                if (audioService != null) {
                    boolean isActiveTrack = audioService != null
                            && playlist != null
                            && playlist.contains(audioService.getPlaylist())
                            && playlist.isPlayingIndex(position);

                    if (isActiveTrack) {
                        audioService.reset();
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;

            case GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean isActiveTrack = audioService != null
                            && playlist != null
                            && playlist.contains(audioService.getPlaylist())
                            && playlist.isPlayingIndex(position);

                    boolean rewindDone = false;

                    // The active track is sought to 0 and its saved size cleared; any other track
                    // only has its saved size cleared, and without the cache service nothing
                    // changes.
                    if (isActiveTrack) {
                        audioService.reset();
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(
                                    playlist.getUri(position), 0);
                        }
                        rewindDone = true;
                    } else if (cacheService != null) {
                        // Not the active track; just clear its saved position.
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        rewindDone = true;
                    }

                    // Redraw so the rows show the cleared value.
                    if (rewindDone) {
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Streams are never downloaded; the cache service is asked to fetch the
                        // URI without autoplay, directly when bound or through a DOWNLOAD intent
                        // when not.
                        if (audioItem.isDownloadable()
                                && !audioItem.getSource().isStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(),
                                        false, false);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.selrelio.jibreen.maha.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.selrelio.jibreen.maha.extra.FROM_URI",
                                        audioItem.getUri());
                                cacheIntent.putExtra(
                                        "com.selrelio.jibreen.maha.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()
                                && !audioItem.getSource().isStream()) {
                            if (cacheService != null) {
                                // Same as Download but with autoplay; the cache receiver starts
                                // playback when DOWNLOADED or ALREADY_IN_CACHE arrives with
                                // AUTOPLAY true for a URI in this playlist.
                                cacheService.download(audioItem.getUri(),
                                        false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.selrelio.jibreen.maha.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.selrelio.jibreen.maha.extra.FROM_URI",
                                        audioItem.getUri());
                                cacheIntent.putExtra(
                                        "com.selrelio.jibreen.maha.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD_ABORT:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;

            case GROUP_TRACK_DETAILS:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // Stored before showDialog because onPrepareDialog reads it to start the
                        // lookup.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes directly when bound, or through a DELETE intent otherwise; the
                        // DELETED broadcast then shows a toast for tracks in this playlist.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.getUri());
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.selrelio.jibreen.maha.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.selrelio.jibreen.maha.extra.FROM_URI",
                                    audioItem.getUri());
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Inflates the options menu and wires or removes the share action and the Refresh item;
     * finding the Refresh item here lets a spinner requested earlier be shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
                        .getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = buildShareIntent();
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.setupMenu(inflater, menu, true);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                // progressPending was set by showRefreshProgress before this item existed; calling
                // it now shows the spinner and clears the flag.
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Managed dialogs are created once per id and then prepared by onPrepareDialog each time they
     * are shown; the details layout is kept in trackInfoView for that preparation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_SIMPLE_WITH_ACTION: {
            dialog = DialogFactory.create(this);
            break;
        }

        case DIALOG_TRACK_INFO: {
            LayoutInflater factory = LayoutInflater.from(this);
            // Inflated with no parent because the dialog supplies its own container.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new InfoDialogOkListener(this))
                    .setOnCancelListener(new InfoDialogCancelListener(this))
                    .create();
            break;
        }

        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
                    .setOnCancelListener(new ProgressDialogCancelListener(this));
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Cancels any running lookup and drops the service, the item and the background image
     * drawables so the destroyed activity does not keep them.
     */
    @Override
    protected void onDestroy() {
        ActivityHelper.onDestroy(this);
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Example: with offset 0, tapping row 4 sends TRACK_INDEX 4; any index of 0 or more opens
        // the episode screen.
        int index = position + playlistOffset;
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast14415_Episode.class);
            // CLEAR_TOP closes activities above an episode screen that is already in the task
            // instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            // Published before the intent goes out, so the episode screen can get this playlist
            // from the manager.
            Podcast14415_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityHelper
                    .postIntent(this, new IntentRunnable(this, intent));
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handled items return true; anything left with itemSelected false is offered to
     * ActionBarHelper and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean itemSelected = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            case R.id.refresh:
                // The scroll position is saved first, so bindListAdapter can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                break;

            case R.id.shuffle_mode_on: {
                ShuffleMode newMode = ShuffleMode.SHUFFLE;
                itemSelected = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
                itemSelected = false;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // applyRepeatMode sets the mode on the service and the playlist and stores it;
                    // the null message means no toast.
                    applyRepeatMode(RepeatMode.OFF, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    // The current track is reachable only when this playlist contains the
                    // service's playlist and has a current index; otherwise a toast says there is
                    // none.
                    boolean canGoToTrack = playlist.contains(audioService
                            .getPlaylist());

                    int currentIndex = playlist.getCurrentIndex();
                    if (canGoToTrack && currentIndex != -1) {
                        Intent intent = new Intent(this,
                                Podcast14415_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast14415_PlaylistManager
                                .setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }

            default:
                itemSelected = false;
                break;
        }

        // Short-circuits, so the helper and the superclass see only items this switch did not
        // handle.
        return itemSelected || ActionBarHelper.handleOptionsItem(this, item)
                || super.onOptionsItemSelected(item);
    }


    /**
     * Saves the scroll position and playlist state each time the activity leaves the foreground,
     * and clears configChanging.
     */
    @Override
    protected void onPause() {
        ActivityHelper.onPause(this);
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * For the details dialog it fills each row from the stored fields; for the progress dialog it
     * starts the lookup, choosing the task by the item's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Skipped unless details are flagged as showing and the view exists, in which case the
            // dialog keeps its old contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        // An empty title still gets a row with placeholder text, while artist,
                        // album, year, shoutcast and description rows are hidden when empty.
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                // Each field controls a heading, a divider line and a text view together, so all
                // three show or hide as a group.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted rather than run now, so it runs after this preparation
                            // returns and the view holds its new text.
                            scrollView.post(new ScrollToBottomTask(this,
                                    scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copied to a local because the failure path below clears the field but still needs
            // the item.
            AudioItem capturedTrackInfoItem = trackInfoItem;
            if (capturedTrackInfoItem != null) {
                // Streams use TrackInfoLoader through TrackInfoExecutor; other sources use
                // TrackInfoCallback with an asset task for asset items and a stream task
                // otherwise.
                if (capturedTrackInfoItem.getSource().isStream()) {
                    TrackInfoLoader infoLoader = new TrackInfoLoader(
                            this, capturedTrackInfoItem);
                    TrackInfoExecutor infoExecutor = new TrackInfoExecutor(infoLoader);
                    trackInfoTask = infoExecutor;
                    infoExecutor.execute(capturedTrackInfoItem.getUri());
                } else {
                    TrackInfoCallback infoCallback = new TrackInfoCallback(
                            this, capturedTrackInfoItem);
                    if (capturedTrackInfoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(
                                infoCallback);
                        trackInfoTask = assetTask;
                        try {
                            String audioUri = capturedTrackInfoItem.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // Example: folder audio and URI ep1.mp3 open the asset audio/ep1.mp3;
                            // a null or empty folder uses the URI alone.
                            if (folder != null && !"".equals(folder)) {
                                audioUri = folder + "/" + audioUri;
                            }

                            AssetFileDescriptor assetFD = getAssets()
                                    .openFd(audioUri);
                            assetTask.execute(assetFD);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Report the failure once the current dialog has
                            // been prepared.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new RetryTrackInfoTask(this,
                                        capturedTrackInfoItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(capturedTrackInfoItem.getUri());
                    }
                }
            } else {
                // With no item, NoItemTask is posted to run after preparation ends.
                if (handler != null) {
                    handler.post(new NoItemTask(this));
                }
            }
        }
    }


    /**
     * Runs before each showing of the menu and hides Go to current track unless this playlist
     * contains the service's playlist and has a current index, the same test the item repeats when
     * chosen.
     */
    @Override
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean shouldShowGotoCurrentTrackItem = playlist != null
                    && audioService != null
                    && playlist.contains(audioService.getPlaylist())
                    && playlist.getCurrentIndex() != -1;
            gotoCurrentTrackItem.setVisible(shouldShowGotoCurrentTrackItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for a saved playlist: an EXPANDED status rebuilds the playlist from resources, a SAVED
     * status requests a load with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityHelper.onRestart();

            ExpandStatus status = Podcast14415_PlaylistManager
                    .readStatus(this);
            if (status == ExpandStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == ExpandStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only stored here; onResume applies it once the list exists and then drops it, so it is
        // applied a single time.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied after super.onResume and then cleared, so a later resume does not jump back to
        // an old position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Also kept in the field, so if the activity resumes without being recreated, onResume
        // reapplies this state.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is saved only while details show; otherwise the bundle has no offset and
        // onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // The following method is called when the activity is visible to the user.
    @Override
    protected void onStart() {
        // Binds the audio and cache services and registers the four receivers, each guarded so
        // that a repeated start neither binds nor registers twice; onStop undoes each step.
        super.onStart();
        ActivityHelper.onStart(this);

        ActionBarHelper.applyThemeColor(getSupportActionBar(), themeId);

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        // cacheBinding is set before bindService so that another onStart before the connection
        // callback does not bind again.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            Intent cacheIntent = new Intent("com.selrelio.jibreen.maha.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selrelio.jibreen.maha.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.selrelio.jibreen.maha.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.selrelio.jibreen.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.selrelio.jibreen.maha.AudioCache.broadcast.DELETED");
            filter.addAction("com.selrelio.jibreen.maha.AudioCache.broadcast.LOADED");
            filter.addAction("com.selrelio.jibreen.maha.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.selrelio.jibreen.maha.AudioCache.broadcast.ERROR");
            // A broadcast matches only if every category it carries is in the filter, so adding
            // DEFAULT lets broadcasts with that category through as well as those without
            // categories.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new Podcast14415$AudioCacheServiceReceiver(this);
            if (cacheServiceReceiver != null) {
                registerReceiver(cacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selrelio.jibreen.maha.broadcast.STATE_CHANGED");
            filter.addAction("com.selrelio.jibreen.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selrelio.jibreen.maha.broadcast.POSITION_CHANGED");
            filter.addAction("com.selrelio.jibreen.maha.broadcast.TRACK_CHANGED");
            filter.addAction("com.selrelio.jibreen.maha.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast14415$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selrelio.jibreen.maha.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrelio.jibreen.maha.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast14415$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast14415$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    // The following method is called when the activity is no longer visible to
    // the user.
    @Override
    protected void onStop() {
        // Saves the playlist, cancels the cache index load, unbinds both services and unregisters
        // all receivers, then clears the cached views and the spinner.
        super.onStop();

        // Saving is skipped while the manager is still saving or expanding, whose own save would
        // otherwise overlap with this one.
        if (playlistExpandable
                && !Podcast14415_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The cast assumes the adapter set by bindListAdapter; clearing its cache before unbinding
        // keeps the list from using a service that is being released.
        PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
        if (listAdapter != null) {
            listAdapter.setAudioCache(null);
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // The spinner is hidden and progressPending cleared, so an unfinished request is not shown
        // again on the next start.
        hideRefreshProgress();
        ActivityHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the listening_to text from the title with album, artist and date in parentheses,
     * followed by the URI. Example: title T, album A, no artist, date D gives "T (A, formatted D)
     * uri"; a title alone gives "T uri"; no title gives just the URI. A null item or an empty URI
     * with no title still returns listening_to around an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            // Create a string that contains the track name, album name, artist
            // and date if available.
            String title = audioItem.getTitle();

            if (title != null && title.length() > 0) {
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String date = audioItem.getPubDate();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String trackInfo = title + " (";

                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            // Dates show an abbreviated month and the date with no time, the same
                            // format in all three cases.
                            trackInfo += ", "
                                    + DateUtils.formatDateTime(
                                            this,
                                            DateParser.parse(date).getTime(),
                                            DateUtils.FORMAT_ABBREV_MONTH
                                                    | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", "
                                    + DateUtils.formatDateTime(
                                            this,
                                            DateParser.parse(date).getTime(),
                                            DateUtils.FORMAT_ABBREV_MONTH
                                                    | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        trackInfo += DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH
                                        | DateUtils.FORMAT_SHOW_DATE);
                    }

                    trackInfo += ")";
                    title = trackInfo;
                }

                if (title.length() > 0) {
                    result = title + " ";
                }

                result += audioItem.getUri();
            } else {
                String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    result = audioItem.getUri();
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * While the service runs, the message is the track title, unless it is empty or the no_track
     * text, followed by the current item's URI; otherwise the playlist's current item is
     * described; with nothing found the theme title is used.
     */
    private Intent buildShareIntent() {
        String msg = "";

        if (audioService != null && audioService.isRunning()) {
            String trackName = audioService.getTrackTitle();
            if (trackName != null && trackName.length() > 0
                    && !trackName.equals(getString(R.string.no_track))) {
                msg = getString(R.string.listening_to, trackName);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (msg.length() > 0) {
                    msg += " ";
                }

                msg += audioItem.getUri();
            }
        } else {
            // The service isn't running, so describe the playlist's current
            // track, if there is one.
            if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }
            }
        }

        if (msg.length() == 0) {
            msg = getString(R.string.listening_to,
                    ActionBarHelper.getThemeTitle(this, themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

        return shareIntent;
    }

    private void showRefreshProgress() {
        // Start refreshing if possible. The reference to the refreshItem is set
        // in onCreateOptionsMenu, which may not have been called yet.
        if (refreshItem != null) {
            refreshItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
            // Cleared because the spinner is now shown and onCreateOptionsMenu must not show it
            // again.
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    final void hideRefreshProgress() {
        // Stop refreshing if possible. The reference to the refreshItem is set
        // in onCreateOptionsMenu, which may not have been called yet.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        // Cleared even when no item exists, so a spinner requested before the menu was built is
        // dropped.
        progressPending = false;
    }

    /**
     * Publishes the playlist as the manager's current one and asks the manager service to save it
     * to the JSON file named here; the result arrives as PLAYLIST_SAVED.
     */
    final void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.action.SAVE", null, this,
                Podcast14415_PlaylistManager.class);
        playlistIntent.putExtra("com.selrelio.jibreen.maha.PlaylistManager.extra.FILENAME",
                "Podcast14415_playlist.json");
        // Set before startService because the intent carries only the file name; the manager gets
        // the playlist from this static slot.
        Podcast14415_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    // Bind to the audio service unless it's already bound or being bound.
    final void startAudioService() {
        // The pending flag is set before bindService so that a call in the gap before the
        // connection callback does not bind a second time.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.selrelio.jibreen.maha.audio.action.START", null,
                    this, AudioService.class);
            // Player type 2, the same value the play intents use.
            serviceIntent.putExtra("com.selrelio.jibreen.maha.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }


    /*
     * Listen for button clicks.
     */
    @Override
    public void onClick(View v) {
        // Handles the transport buttons and the repeat indicator. Play, pause and stop need a
        // bound service; previous and next go to the service when it is on this playlist, and
        // otherwise move the playlist's own index and redraw.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.reset();

                    // Defaults to 0 without a playlist; with one it is the current index, which is
                    // -1 when none is selected.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.selrelio.jibreen.maha.extra.TRACK_INDEX", index);
                    intent.putExtra("com.selrelio.jibreen.maha.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {

                /*
                 * Send the pause action to the service
                 */
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                /*
                 * Send the stop action to the service
                 */
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Without the service on this playlist, only the list's selection moves and no
                // audio starts.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {

                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {

                    playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode newMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Toggle the repeat mode.
                RepeatMode newMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step showing its
                // message; without a playlist the cycle starts from OFF.
                switch (newMode) {
                case OFF:
                    // Advance from Repeat Off to Repeat Current Track
                    applyRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // Advance from Repeat Current Track to Repeat All
                    applyRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // Advance from Repeat All to Repeat Off
                    applyRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    // Dialog IDs
    private static final int DIALOG_SIMPLE_WITH_ACTION = 0;
    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;


    /**
     * Stores the first visible row and its top offset, plus the playlist state name and current
     * index, in this activity's private preferences; bindListAdapter reads them back. Example:
     * with row 7 first and 12 px above the top, it stores listIndex 7 and listTop -12.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        // An empty list has no child, so top is 0.
        int top = view == null ? 0 : view.getTop();
        // Save the list's scroll position and the playlist's state.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are stored before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * Checks only that the bound service's playlist is contained in this one, not the playback
     * state; the receivers and onClick use it to tell whether the service is on this list.
     */
    final boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.contains(audioService.getPlaylist());
    }

    /**
     * Creates the PlaylistAdapter once and afterwards only swaps its playlist and its cache
     * service, then restores the saved scroll position and, if the playlist has no current track,
     * the saved one.
     */
    void bindListAdapter(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {
                // Associate the playlist with the UI components
                setListAdapter(new PlaylistAdapter(this, playlist, cacheService));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setAudioCache(cacheService);
                    }
                }
            }

            // With a list adapter set, restore the saved position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                ListView listView = getListView();
                listView.setSelectionFromTop(listIndex, top);
                // -1 is the default, so with nothing saved the playlist stays without a current
                // track.
                if (playlist != null && playlist.getCurrentIndex() == -1) {
                    playlist.setIndex(preferences.getInt("currentTrack", -1));
                }
            }

            // A one-time check: if the service is active, or paused on another playlist, the first
            // track starts and the flag is cleared.
            if (needsListRefresh && playlist != null && audioService != null) {
                boolean listActive = playlist.contains(audioService
                        .getPlaylist());

                if (audioService.isActive()
                        || (audioService.isPaused() && !listActive)) {
                    // Activate the first track.
                    playTrack(0);
                }

                needsListRefresh = false;
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the
    // service's current track selected where possible.
    void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service's playlist differs from
        // the activity's, the new playlist must contain it or the method returns without touching
        // the service; otherwise the service's current track is found in the new playlist by
        // stored index, then by item, then by URI. The repeat mode is copied from the service, and
        // the service is then given the new playlist and reset.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.contains(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is kept only when it points at the item the service reports
                    // as current.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.getUri());
                            }
                        } else {
                            // -1 is not a valid index, so the new playlist's own index is left as
                            // it was.
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setIndex(index);
                    }
                }

                // The service's repeat mode wins over the OFF that the caller set on the new
                // playlist.
                newPlaylist.setRepeatMode(audioService.getRepeatMode());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.reset();
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the cache path for it
     * exists on disk.
     */
    boolean isFileCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Sets the mode on the service and the playlist, stores its name under REPEAT_MODE in the
     * shared preferences file named here, and shows the message in the reused toast when it is not
     * empty.
     */
    private void applyRepeatMode(RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(newMode);
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.selrelio.jibreen.maha.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so only indicator toggles show a toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the title view, which is looked up
     * once and cached.
     */
    void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Selects the index and, if the adapter has an item there and the service is bound, gives the
     * service this playlist, resets it with autoplay and starts the play intent with the track
     * index and any saved size as SEEK_TO. getListAdapter must already be set, and the same index
     * is used for the playlist and the adapter.
     */
    final void playTrack(int current) {
        if (playlist != null) {
            playlist.setIndex(current);
        }

        AudioItem audioItem = (AudioItem) getListAdapter().getItem(current);

        if (audioItem != null && audioService != null) {
            // Hand the playlist to the service and start the selected track.
            audioService.setPlaylist(playlist);
            audioService.reset();
            audioService.setAutoPlay(true);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.selrelio.jibreen.maha.extra.TRACK_INDEX", current);

            if (cacheService != null) {
                int size = cacheService.getItemSize(audioItem.getUri());
                // A size of 0 is still sent, so a rewound item starts at 0; a negative size sends
                // no seek.
                if (size >= 0) {
                    playIntent.putExtra("com.selrelio.jibreen.maha.extra.SEEK_TO", size);
                }
            }

            startService(playIntent);

            // Nulled so the next setStatusText looks the title view up again.
            trackTitleView = null;
            // The play intent is reused as the bind intent when the flag says the service is not
            // bound.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Prefers the playlist's mode, then the service's default, then SEQUENTIAL.
     */
    final ShuffleMode currentShuffleMode() {
        ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            } else if (audioService != null) {
                mode = audioService.getDefaultShuffleMode();
            } else {
                // If there's no playlist yet and no audio service yet, just go
                // with the default
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Builds a fresh playlist for the fixed path, publishes it as the manager's current one, and
     * asks the manager to fill it from the four resource arrays and save it to the JSON file
     * afterwards; PLAYLIST_EXPANDED or an expansion ERROR then stops the spinner shown here.
     */
    final void expandPlaylist() {
        Playlist newPlaylist;
        Intent playlistIntent = new Intent(
                "com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast14415_PlaylistManager.class);

        newPlaylist = new PlaylistBuilder(this)
                .setPath(
                        "Podcast14415/podcast_playlist_500367_495624_14415")
                .setTrigger(PlaylistTrigger.MANUAL)
                .setShuffleMode(currentShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setItemClass(
                        "com.selrelio.jibreen.maha.Podcast14415_Episode")
                .build();

        if (newPlaylist != null) {
            Podcast14415_PlaylistManager.setCurrentPlaylist(newPlaylist);

            playlistIntent.putExtra("com.selrelio.jibreen.maha.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast14415_track_files);
            playlistIntent.putExtra("com.selrelio.jibreen.maha.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast14415_track_titles);
            playlistIntent.putExtra("com.selrelio.jibreen.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast14415_track_descriptions);
            playlistIntent.putExtra("com.selrelio.jibreen.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast14415_track_types);
            playlistIntent.putExtra("com.selrelio.jibreen.maha.PlaylistManager.extra.FILENAME",
                    "Podcast14415_playlist.json");
            // Saving after expanding is why the PLAYLIST_EXPANDED handler does not call
            // savePlaylist.
            playlistIntent.putExtra("com.selrelio.jibreen.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(playlistIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            // If the builder returns no playlist, the list is rebound to the existing playlist.
            bindListAdapter(getListView());
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist with maxAge in milliseconds; the result
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent playlistIntent = new Intent(
                "com.selrelio.jibreen.maha.Podcast14415.PlaylistManager.action.LOAD", null, this,
                Podcast14415_PlaylistManager.class);
        playlistIntent.putExtra("com.selrelio.jibreen.maha.PlaylistManager.extra.FILENAME",
                "Podcast14415_playlist.json");
        playlistIntent.putExtra("com.selrelio.jibreen.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }
}
