/*
 * Shows one episode of a podcast playlist and drives its playback and caching through two bound
 * services: an AudioService that plays and an AudioCacheService that downloads, stores progress
 * and reports cache states. The episode shown is always playlist.getItem(trackIndex), and
 * loadTrack is the single place that rewrites the episode views and then re-syncs status, menus
 * and buttons. onStart fetches the playlist, loads the track, binds both services and registers
 * three local broadcast receivers; onStop saves the cache, unbinds and unregisters, so the service
 * fields are null whenever the activity is stopped. Service callbacks and broadcasts update the
 * shared fields (playlist, trackIndex, seekBar and menu items) and call the same refresh helpers,
 * which is why every helper tolerates a null service, playlist, view or menu item.
 */
package com.mivorio.dev530702.app1075310;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Overrides the MivorioActivity hooks for toolbar, parent navigation, ads and content view. The
 * episode-specific state is the pair playlist plus trackIndex, read by nearly every method through
 * playlist.getItem(trackIndex).
 */
public class Podcast40149_Episode extends MivorioActivity {
   /**
    * Returned as the activity type by getActivityTypeForAnalytics.
    */
   private final static String TAG = "Podcast Episode";

   /**
    * Static, so one helper is shared by every instance of this activity; it is consulted only by
    * isParentReachable.
    */
   private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

   /**
    * Gates the download offers in onPrepareOptionsMenu and the Download and Download-and-play
    * entries of the context menu; when it is false, onPrepareOptionsMenu hides download, cancel
    * and delete.
    */
   private static boolean downloadEnabled = true;

   /**
    * Set in onCreate before any receiver is registered; onStart registers the three receivers
    * through it and onStop unregisters them, so they only see broadcasts sent inside this process.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * -1 means not yet looked up; onCreate resolves it once from AppInfo and loadTrack passes it to
    * AppInfo.getPageTitle.
    */
   int pageIndex = -1;

   /**
    * When false, onCreateOptionsMenu removes the share item from the inflated menu instead of
    * promoting it to an action.
    */
   private boolean shareEnabled = true;

   /**
    * The playlist this screen browses; audioConnection may replace it with the service's own
    * instance when both describe the same playlist, so getCurrentIndex then reflects what the
    * service is playing.
    */
   private Playlist playlist;
   /**
    * -1 means no episode is loaded; loadTrack assigns it only when the playlist has an item at the
    * requested index, and onSaveInstanceState stores it under "Track".
    */
   private int trackIndex = -1;
   /**
    * Swatch colour received in onToolbarSwatchReady and painted behind the music controls and
    * episode header.
    */
   private int toolbarColor;
   /**
    * Mode used by the play button and the Play context item; onStart reloads it from
    * PodcastPreferences, while the Stream item ignores it and passes STREAM directly.
    */
   private PlayMode playerType = PlayMode.STREAM;

   /**
    * Main-thread handler used by the cache receiver to restore the status text a few seconds after
    * a delete.
    */
   private final Handler handler = new Handler();

   /**
    * The four menu item references are captured in onCreateOptionsMenu and stay null until the
    * menu is inflated, so every method that touches them checks for null first.
    */
   private MenuItem gotoCurrentTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;

   /**
    * Looks the bar up lazily; onStop clears the field, so the first call after a restart finds the
    * view again.
    */
   private SeekBar getSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }

      return seekBar;
   }

   /**
    * Cached seek bar; setupSeekBar and resetProgress also assign it, and progressUpdater and the
    * Rewind context check read it directly, so those two do nothing while it is null.
    */
   private SeekBar seekBar;

   /**
    * Also read directly by timeBlinker and stopTimeBlink, so blinking has no visible effect until
    * getCurrentTimeText or setCurrentTime has looked this view up.
    */
   private TextView currentTimeText;

   private TextView getCurrentTimeText() {
      if (currentTimeText == null) {
         currentTimeText = (TextView) findViewById(R.id.time_current);
      }

      return currentTimeText;
   }

   /**
    * Silently does nothing when the layout has no current-time view.
    */
   private void setCurrentTime(final String message) {
      final TextView text = getCurrentTimeText();

      if (text != null) {
         text.setText(message);
      }
   }

   private TextView totalTimeText;

   /**
    * Same lazy lookup as the other view getters; the field is never cleared, so the view is looked
    * up once per instance.
    */
   private TextView getTotalTimeText() {
      if (totalTimeText == null) {
         totalTimeText = (TextView) findViewById(R.id.time_total);
      }

      return totalTimeText;
   }

   /**
    * Receives either TimeFormatter.formatDuration of the episode length or
    * TimeFormatter.formatTime of the service duration.
    */
   private void setTotalTime(final String message) {
      final TextView text = getTotalTimeText();

      if (text != null) {
         text.setText(message);
      }
   }

   /**
    * Cleared in onStop together with seekBar, so the next status update looks the view up again.
    */
   private TextView statusText;

   private TextView getStatusText() {
      if (statusText == null) {
         statusText = (TextView) findViewById(R.id.status_text);
      }

      return statusText;
   }

   /**
    * Turns a cache state into its display string, so callers pass states rather than text; free
    * text goes through setStatusMessage instead.
    */
   private void setStatusText(final CacheItem.CacheState cacheState) {
      final TextView text = getStatusText();

      if (text != null) {
         if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
            // Don't show status text for these two states.
            text.setText("");
         } else {
            text.setText(cacheState.getDisplayString(this));
         }
      }
   }

   /**
    * The go-to-current-track item is wanted only when the service is bound, a track is loaded,
    * this playlist is the one in the service, and the playlist's current index differs from
    * trackIndex; for example current index 3 with trackIndex 5 shows it, equal indexes hide it.
    */
   private void updateGotoItem() {
      if (this.gotoCurrentTrackItem != null) {
         final boolean itemVisible = this.gotoCurrentTrackItem.isVisible();
         final boolean showItem = (this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrack());

         // Invalidating the options menu only on an actual visibility change avoids rebuilding the
         // menu on every track load or state broadcast.
         if (itemVisible != showItem) {
            this.gotoCurrentTrackItem.setVisible(showItem);
            this.supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * Writes raw text such as buffering, download progress, deletion and error messages, bypassing
    * the state-to-label mapping of setStatusText.
    */
   private void setStatusMessage(final String message) {
      final TextView text = getStatusText();

      if (text != null) {
         text.setText(message);
      }
   }

   /**
    * Looked up lazily by showDownloadProgress and hideDownloadProgress.
    */
   private ProgressBar downloadProgress;

   /**
    * Unlike isCurrentTrack, this compares trackIndex with the service's currentTrackIndex and
    * needs the service bound, so it is false whenever audioService is null.
    */
   private boolean isCurrentTrackActive() {
      return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex);
   }

   /**
    * False while the cache service is unbound; otherwise true for any state except QUEUED,
    * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR all allow a new download.
    */
   private boolean canDownload(final String url) {
      if (this.audioCacheService == null) {
         return false;
      } else {
         final CacheItem.CacheState state = this.audioCacheService.getStatus(url);
         return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                 && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
      }
   }

   /**
    * Narrower than isQueuedOrDownloading: a QUEUED item returns false here; updateMenuItems uses
    * this for the cancel item.
    */
   private boolean isDownloading(final String url) {
      if (this.audioCacheService == null) {
         return false;
      } else {
         return this.audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
      }
   }

   /**
    * Used by onPrepareOptionsMenu and the context menu to decide whether Cancel download is
    * offered.
    */
   private boolean isQueuedOrDownloading(final String url) {
      if (this.audioCacheService == null) {
         return false;
      } else {
         final CacheItem.CacheState state = this.audioCacheService.getStatus(url);
         return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
      }
   }

   // The current track is the same as the track that's playing (even though the current playlist may have changed).
   private boolean isCurrentTrack() {
      return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
   }

   // The current playlist is the same as the playlist that's playing (even though this may not be the same track).
   private boolean isPlaylistActive() {
      return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
   }

   /**
    * Created once and reused; updatePlayPauseButtons swaps the controls row's listener between
    * these two instances.
    */
   private PlayClickListener playClickListener = new PlayClickListener();
   private PauseClickListener pauseClickListener = new PauseClickListener();

   /**
    * Context-menu ids offset from Menu.FIRST so they stay distinct from one another;
    * onContextItemSelected switches on exactly these values.
    */
   private static final int MENU_DOWNLOAD_AND_PLAY = Menu.FIRST + 10;
   private static final int MENU_DOWNLOAD = Menu.FIRST + 11;
   private static final int MENU_CANCEL_DOWNLOAD = Menu.FIRST + 12;
   private static final int MENU_STREAM = Menu.FIRST + 13;
   private static final int MENU_PLAY = Menu.FIRST + 14;
   private static final int MENU_PAUSE = Menu.FIRST + 15;
   private static final int MENU_STOP = Menu.FIRST + 16;
   private static final int MENU_REWIND = Menu.FIRST + 17;
   private static final int MENU_DELETE = Menu.FIRST + 18;

   private ImageButton playButton;

   /**
    * A tap plays the loaded episode in the mode currently held in playerType.
    */
   final class PlayClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View v) {
         Podcast40149_Episode.this.playEpisode(Podcast40149_Episode.this.playerType);
         Podcast40149_Episode.this.getActivityTitleForAnalytics();
      }
   }

   private ImageButton pauseButton;

   /**
    * A tap pauses only when this episode is the service's current track; pausePlayback ignores it
    * otherwise.
    */
   final class PauseClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View view) {
         Podcast40149_Episode.this.pausePlayback();
      }
   }

   /**
    * The whole button row; its click listener is toggled by updatePlayPauseButtons so a tap on the
    * row acts like the visible button.
    */
   private View controlsView;

   /**
    * Keeps exactly one of play and pause visible; for example playing true hides play, shows pause
    * and makes the row pause on tap, while false does the reverse.
    */
   private void updatePlayPauseButtons(final boolean playing) {
      if (this.playButton == null) {
         this.playButton = (ImageButton) findViewById(R.id.play);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (this.controlsView == null) {
         this.controlsView = findViewById(R.id.buttons);
      }

      if (this.controlsView != null) {
         this.controlsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
      }

      if (this.playButton != null) {
         this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The base class is expected to set the content view here, since the lookups below depend on
      // the layout from setContentView.
      super.onCreate(savedInstanceState);

      // Must be assigned before onStart, which registers the receivers through it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Podcast40149_activity_title);

      // The control bar is inflated from a stub; with NO_ID as the inflated id the inflated layout
      // keeps its own ids, so the play, pause and buttons lookups below can find their views.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

      if (stub != null) {
         stub.setLayoutResource(R.layout.episode_controls);
         stub.setInflatedId(View.NO_ID);

         if (stub.inflate() == null) {
            // Problem inflating layout for the music controls.
            stub.setVisibility(View.GONE);
         }
      }

      // Each control is also registered for a context menu, so a long press opens the menu built
      // in onCreateContextMenu.
      if (this.playButton == null) {
         this.playButton = (ImageButton) findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this.playClickListener);
         registerForContextMenu(this.playButton);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this.pauseClickListener);
         registerForContextMenu(this.pauseButton);
      }

      if (this.controlsView == null) {
         this.controlsView = findViewById(R.id.buttons);
      }

      if (this.controlsView != null) {
         registerForContextMenu(this.controlsView);
      }

      // Resolved once per instance; a restored or recreated activity starts at -1 again and
      // repeats the lookup.
      if (this.pageIndex == -1) {
         this.pageIndex = AppInfo.getPageIndex(this, "com.mivorio.dev530702.app1075310.Podcast40149");
      }

      // Restores the index written by onSaveInstanceState under "Track".
      if (savedInstanceState != null) {
         this.trackIndex = savedInstanceState.getInt("Track");

         // Views are only filled here when a playlist is already present; otherwise onStart
         // fetches the playlist and loads trackIndex itself.
         if (this.playlist != null && this.trackIndex != -1) {
            this.loadTrack(this.trackIndex);
         }
      }

      if (this.playlist != null) {
         // Falls back to the launching intent's TRACK_INDEX only when no saved index was restored,
         // refreshing the playlist from the manager first.
         if (this.trackIndex == -1) {
            Intent intent = this.getIntent();

            if (intent != null) {
               final int track = intent.getIntExtra("TRACK_INDEX", -1);
               this.playlist = Podcast40149_PlaylistManager.getLoadedPlaylist();

               this.loadTrack(track);
            }
         }
      }

      // onDelayedAdLoad repeats this call against the same container.
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Routes the hardware volume keys to the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // -1 asks applyToolbarColor to derive the accent from the toolbar theme until a swatch
      // arrives.
      this.applyToolbarColor(-1);
   }

   /**
    * A swatch of -1 leaves the backgrounds untouched; the text colour is passed on regardless, so
    * a -1 text colour again falls back to the themed accent.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      if (swatchColor != -1) {
         this.toolbarColor = swatchColor;

         final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);

         if (musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarColor);
         }

         final LinearLayout episodeHeader = (LinearLayout) this.findViewById(R.id.episode_header);

         if (episodeHeader != null) {
            episodeHeader.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColor(textColor);
   }

   /**
    * Default accent used until applyToolbarColor replaces it from a swatch or the toolbar theme.
    */
   private int accentColor = 0xDFFFFFFF;

   /**
    * With -1 the accent comes from the themed primary text colour through
    * ThemeUtils.toAccentColor, and only when the toolbar_theme attribute resolves to a non-zero
    * resource; otherwise the previous accent is kept. Any other value is used as is.
    */
   private void applyToolbarColor(int color) {
      if (color == -1) {
         int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (theme != 0) {
            this.accentColor = ThemeUtils.toAccentColor(ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme)));
         }
      } else {
         this.accentColor = color;
      }

      ImageView play = (ImageView) this.findViewById(R.id.play);
      if (play != null) {
         // SRC_IN keeps the icon's shape (its alpha) and replaces its colour with the accent.
         play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pause = (ImageView) this.findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      // The time, status, track and date texts all share the same accent so they stay readable on
      // the swatch background.
      TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
      if (timeCurrent != null) {
         timeCurrent.setTextColor(this.accentColor);
      }

      TextView statusText = (TextView) this.findViewById(R.id.status_text);
      if (statusText != null) {
         statusText.setTextColor(this.accentColor);
      }

      TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
      if (timeTotal != null) {
         timeTotal.setTextColor(this.accentColor);
      }

      TextView trackText = (TextView) this.findViewById(R.id.track_text);
      if (trackText != null) {
         trackText.setTextColor(this.accentColor);
      }

      TextView dateText = (TextView) this.findViewById(R.id.date_text);
      if (dateText != null) {
         dateText.setTextColor(this.accentColor);
      }
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      // Tells the base class not to manage the window colour for this screen.
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      // Marks this screen as a detail screen for the base class.
      return true;
   }

   @Override
   protected boolean isParentReachable() {
      // Parent navigation is allowed only when the shared helper reports the "material" target as
      // reachable.
      return Podcast40149_Episode.navigationHelper.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Candidate parent activity class names come from a string-array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onBackPressed() {
      // finish is called before the default back handling.
      this.finish();
      super.onBackPressed();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   /**
    * No-op when there is no playlist or no item at the index, in which case trackIndex keeps its
    * old value; otherwise it rewrites every episode view and then re-syncs status, progress, menus
    * and buttons.
    */
   private void loadTrack(final int track) {
      if (this.playlist != null) {
         final AudioItem episode = this.playlist.getItem(track);

         if (episode != null) {
            this.trackIndex = track;

            final String title = episode.title;
            final String description = episode.description;
            String dateString = "";

            // A parseable publish date is shown as an abbreviated relative span with minute
            // resolution, such as a short "hours ago" form; an unparseable one is shown as the raw
            // string from the feed.
            if (episode.publishDate != null && episode.publishDate.length() > 0) {
               final Date published = DateParser.parse(episode.publishDate);
               final Date now = new Date();

               if (published != null) {
                  dateString = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(),
                          DateUtils.MINUTE_IN_MILLIS,
                          DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               } else {
                  dateString = episode.publishDate;
               }
            }

            final TextView titleText = (TextView) findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText(title);
            }

            final TextView trackText = (TextView) findViewById(R.id.track_text);
            // trackIndex is zero-based, so index 2 in a 10-item playlist passes 3 and 10 to the
            // x_of_y string.
            if (this.trackIndex != -1 && this.playlist != null) {
               final String trackString = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());

               if (trackText != null) {
                  trackText.setText(trackString);
                  trackText.setVisibility(View.VISIBLE);
               }
            } else if (trackText != null) {
               trackText.setVisibility(View.GONE);
            }

            final TextView dateText = (TextView) findViewById(R.id.date_text);
            // The date line is hidden entirely when no date text was produced.
            if (dateString != null && dateString.length() > 0) {
               if (dateText != null) {
                  dateText.setText(dateString);
                  dateText.setVisibility(View.VISIBLE);
               }
            } else if (dateText != null) {
               dateText.setVisibility(View.GONE);
            }

            final TextView descriptionText = (TextView) findViewById(R.id.description_text);
            if (descriptionText != null) {
               // A null description shows the no_description string rather than an empty view.
               descriptionText.setText(description == null ? getString(R.string.no_description) : description);
            }

            // The artist heading, divider and text are always shown or hidden as a group.
            final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            final View artistLine = findViewById(R.id.artist_line);
            final TextView artistText = (TextView) findViewById(R.id.artist_text);
            final String artist = "";

            if (artist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artistText != null) {
                  artistText.setText(artist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            // The status text comes from the cache state of the episode URL; it stays unchanged
            // while the cache service is unbound.
            this.refreshStatus(episode.uri);

            // A progress bar left visible by another episode's download is hidden unless this
            // episode is itself downloading.
            if (this.getCacheStatus(episode.uri) != CacheItem.CacheState.DOWNLOADING) {
               this.hideDownloadProgress();
            }

            // Puts any saved listening position on the seek bar before the duration sets its
            // maximum.
            this.restoreProgress(episode.uri);

            // The episode duration is multiplied by 1000 so the bar's range matches the
            // millisecond positions the service reports; for example 1800 gives a maximum of
            // 1,800,000.
            if (episode.duration > 0) {
               this.setTotalTime(TimeFormatter.formatDuration(episode.duration));

               if (this.getSeekBar() != null) {
                  this.seekBar.setMax(episode.duration * 1000);
               }
            }

            // Order matters: the goto item and download items depend on the new trackIndex, and
            // syncWithService then overrides status and buttons from live playback.
            this.updateGotoItem();
            this.updateMenuItems();
            this.syncWithService();

            this.getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(AppInfo.getPageTitle(this, this.pageIndex)).append(")");
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Recomputed on every menu preparation: shown only when this playlist is the service's, it
      // has a current index, and that index differs from trackIndex; current 4 with trackIndex 4
      // hides it.
      if (this.gotoCurrentTrackItem != null) {
         if (this.playlist != null && this.audioService != null) {
            final boolean playlistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            final int currentTrack = this.playlist.getCurrentIndex();
            final boolean showItem = playlistActive && currentTrack != -1 && currentTrack != this.trackIndex;
            this.gotoCurrentTrackItem.setVisible(showItem);
         } else {
            this.gotoCurrentTrackItem.setVisible(false);
         }
      }

      // Download, cancel and delete need the cache service and a playlist; without them all three
      // are hidden.
      if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
         final String url = this.getCurrentUrl();

         // The existing comment holds: download and cancel require a cacheable episode not yet
         // downloaded, delete a downloaded one.
         final AudioItem ep = this.playlist.getItem(this.trackIndex);
         // Download and cancel are offered only for cacheable episodes that aren't already in the
         // cache, delete only for those that are.
         final boolean downloadable = (ep != null && ep.isCacheable() && !this.audioCacheService.isDownloaded(url));

         if (this.downloadItem != null) {
            // Download is offered only if the cache state also allows a new download, so a QUEUED
            // episode does not get a second download item.
            this.downloadItem.setVisible(downloadable && this.canDownload(url));
         }

         if (this.cancelDownloadItem != null) {
            this.cancelDownloadItem.setVisible(downloadable && this.isQueuedOrDownloading(url));
         }

         if (this.deleteItem != null) {
            this.deleteItem.setVisible(ep != null && ep.isCacheable() && this.audioCacheService.isDownloaded(url));
         }
      } else {
         if (this.downloadItem != null) {
            this.downloadItem.setVisible(false);
         }

         if (this.cancelDownloadItem != null) {
            this.cancelDownloadItem.setVisible(false);
         }

         if (this.deleteItem != null) {
            this.deleteItem.setVisible(false);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Builds the long-press menu from the current cache and playback state; items are added through
    * addMenuItem so no id appears twice.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);

      // Guards against a null menu before setting the header.
      if (menu == null) {
         return;
      }

      menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Without the cache service or a playlist the menu has only its header title.
      if (this.audioCacheService != null && this.playlist != null) {
         final AudioItem ep = this.playlist.getItem(this.trackIndex);

         // This branch covers a cacheable episode that is not yet in the cache: download options,
         // cancel, stream, pause and stop.
         if (ep != null && ep.isCacheable() && !this.audioCacheService.isDownloaded(this.getCurrentUrl())) {
            if (downloadEnabled && this.canDownload(this.getCurrentUrl())) {
               addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
               addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (this.isQueuedOrDownloading(this.getCurrentUrl())) {
               addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Stream is offered only when the cache is not already streaming, downloading,
            // holding, playing or pausing this URL; a NONE or QUEUED state shows it.
            boolean showStreamOption = false;

            final String url = this.getCurrentUrl();

            if (this.audioCacheService != null) {
               final CacheItem.CacheState state = this.audioCacheService.getStatus(url);

               showStreamOption = (state != CacheItem.CacheState.STREAMING &&
                       state != CacheItem.CacheState.DOWNLOADING &&
                       state != CacheItem.CacheState.DOWNLOADED &&
                       state != CacheItem.CacheState.PLAYING &&
                       state != CacheItem.CacheState.PAUSED);
            }

            if (showStreamOption) {
               addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }

            // Pause and Stop here require this track to be the service's current track, as does
            // the Pause and Stop logic in the last branch.
            if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
               addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
               addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
         } else if (this.audioService == null) {
            if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
               addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
         } else {
            if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
               addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }

            if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
               addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
               addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
         }

         // Rewind appears only when the bar is past zero; it reads the field directly, so it is
         // skipped while the bar is not yet looked up.
         if (this.seekBar != null && this.seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
         }

         // Delete is offered for a downloaded URL whether or not the episode is flagged cacheable.
         if (this.audioCacheService.isDownloaded(this.getCurrentUrl())) {
            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
         }
      }
   }

   /**
    * Adds the item only when the id is not already in the menu, so repeated calls for the same id
    * leave one entry.
    */
   private static void addMenuItem(final ContextMenu menu, final int itemId, final int stringId) {
      final MenuItem menuItem = menu.findItem(itemId);
      if (menuItem == null) {
         menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      Intent intent;

      // Every id this activity added returns true so the selection is consumed; other ids go to
      // the base class.
      switch (item.getItemId()) {
         case MENU_PLAY: {
            this.playEpisode(this.playerType);
            this.getActivityTitleForAnalytics();
            return true;
         }

         // A fresh request code from RequestCodes.next gives this play PendingIntent its own
         // identity, so it does not replace an earlier one built for another episode; the cache
         // service fires it once the download finishes.
         case MENU_DOWNLOAD_AND_PLAY: {
            if (this.playlist != null) {
               final AudioItem episode = this.playlist.getItem(this.trackIndex);

               if (episode != null) {
                  int pendingIntentId = RequestCodes.next();
                  PendingIntent playIntent = Podcast40149.createPendingPlayIntent(this, this.playlist, this.trackIndex, episode.title, pendingIntentId);

                  if (this.audioCacheService != null) {
                     this.audioCacheService.startDownload(this.getCurrentUrl(), false, true, playIntent);
                  } else {
                     // When the cache service is unbound the same request is sent as a DOWNLOAD
                     // start intent carrying the URL, the autoplay flag and the play intent.
                     intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", this.getCurrentUrl());
                     intent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", true);
                     intent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY_INTENT", playIntent);
                     startService(intent);
                  }

                  this.getActivityTitleForAnalytics();
               }
            }

            return true;
         }

         // Plain download without autoplay, by direct call when bound or by start intent
         // otherwise.
         case MENU_DOWNLOAD: {
            if (this.audioCacheService != null) {
               this.audioCacheService.startDownload(this.getCurrentUrl(), false);
            } else {
               intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", this.getCurrentUrl());
               intent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", false);
               startService(intent);
            }

            return true;
         }

         // Cancel has no intent fallback, so it does nothing while the cache service is unbound.
         case MENU_CANCEL_DOWNLOAD: {
            if (this.audioCacheService != null) {
               this.audioCacheService.cancelDownload(this.getCurrentUrl());
            }

            return true;
         }

         case MENU_STREAM: {
            this.playEpisode(PlayMode.STREAM);
            this.getActivityTitleForAnalytics();
            return true;
         }

         // Rewind seeks the service to 0 and clears the saved position of the playlist's current
         // item; the bar and time label are reset only when that item is this screen's track.
         case MENU_REWIND: {
            if (this.isPlaylistActive()) {
               this.audioService.seekTo(0);

               if (this.audioCacheService != null && playlist != null) {
                  final AudioItem episode = this.playlist.getCurrentItem();

                  if (episode != null) {
                     this.audioCacheService.setProgress(episode.uri, 0);
                  }
               }

               final SeekBar seekBar = this.getSeekBar();
               if (seekBar != null && this.isCurrentTrackActive()) {
                  seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
            }

            return true;
         }

         // Pause is acted on only for the track the service is currently playing.
         case MENU_PAUSE: {
            if (this.isCurrentTrackActive()) {
               this.pausePlayback();
            }

            return true;
         }

         // Stop is sent as a start intent to AudioService, and only when this playlist is the
         // service's.
         case MENU_STOP: {
            if (this.isPlaylistActive()) {
               intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
               startService(intent);
            }

            return true;
         }

         // Delete goes through the bound service or, when unbound, through a DELETE start intent
         // with the URL.
         case MENU_DELETE: {
            if (this.audioCacheService != null) {
               this.audioCacheService.deleteCache(this.getCurrentUrl());
            } else {
               intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", this.getCurrentUrl());
               startService(intent);
            }

            return true;
         }
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Captures the item references used by updateMenuItems and onPrepareOptionsMenu before
    * delegating to the base class overload that takes the inflater.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

      this.downloadItem = menu.findItem(R.id.download);
      this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
      this.deleteItem = menu.findItem(R.id.delete);

      // Share is promoted to an always-shown action with its icon, or removed entirely when
      // sharing is off.
      if (this.shareEnabled) {
         final MenuItem shareItem = menu.findItem(R.id.share);

         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Options-menu actions mirror the context-menu ones, keyed by menu resource ids instead of
      // the Menu.FIRST offsets.
      Intent intent;

      switch (item.getItemId()) {
         case R.id.cancel_download: {
            if (this.audioCacheService != null) {
               this.audioCacheService.cancelDownload(this.getCurrentUrl());
            }

            return true;
         }

         case R.id.delete: {
            if (this.audioCacheService != null) {
               this.audioCacheService.deleteCache(this.getCurrentUrl());
            } else {
               intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", this.getCurrentUrl());
               startService(intent);
            }

            return true;
         }

         case R.id.download: {
            if (audioCacheService != null) {
               audioCacheService.startDownload(getCurrentUrl(), false);
            } else {
               intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", this.getCurrentUrl());
               intent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", false);
               startService(intent);
            }

            return true;
         }

         // Jumps to the playlist's current index; a playlist without a current track or a missing
         // playlist produces a long toast instead.
         case R.id.goto_current_track: {
            int messageId = 0;

            if (this.playlist != null) {
               final int currentTrackIndex = this.playlist.getCurrentIndex();

               if (currentTrackIndex != -1) {
                  this.loadTrack(currentTrackIndex);
                  return true;
               } else {
                  messageId = R.string.no_current_track;
               }
            } else {
               messageId = R.string.error_no_playlist;
            }

            if (messageId != 0) {
               Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }

            return true;
         }

         case R.id.stop: {
            if (this.isPlaylistActive()) {
               intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
               startService(intent);
            }

            return true;
         }

         case R.id.preferences: {
            intent = new Intent(this, PodcastPreferences.class);
            this.startActivity(intent);
            return true;
         }

         // Builds share text as the title, an optional parenthesised artist, album and date, then
         // the episode URI; with no playlist the activity title is shared.
         case R.id.share: {
            String shareText = "";
            String title = this.getTitle().toString();

            if (this.playlist != null) {
               final AudioItem track = this.playlist.getItem(this.trackIndex);
               if (track != null) {
                  String label = track.title;
                  final String trackArtist = track.artist;
                  final String trackAlbum = track.album;
                  final String trackPubDate = track.publishDate;
                  final boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                  final boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                  final boolean hasPubDate = (trackPubDate != null && trackPubDate.length() > 0);

                  // The parts are joined with ", " in the order artist, album, date; for example
                  // artist A, no album and a parsed date give "Title (A, date)", and an
                  // unparseable date alone gives "Title ()".
                  if (hasArtist || hasAlbum || hasPubDate) {
                     label += " (";

                     if (hasArtist) {
                        label += trackArtist;

                        if (hasAlbum) {
                           label += ", " + trackAlbum;
                        }

                        if (hasPubDate) {
                           Date date = DateParser.parse(trackPubDate);
                           if (date != null) {
                              label += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     } else if (hasAlbum) {
                        label += trackAlbum;

                        if (hasPubDate) {
                           Date date = DateParser.parse(trackPubDate);
                           if (date != null) {
                              label += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     } else if (hasPubDate) {
                        Date date = DateParser.parse(trackPubDate);
                        if (date != null) {
                           // The date is the first part inside the parentheses in this branch, so
                           // it takes no leading comma.
                           label += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }

                     label += ")";
                  }

                  shareText = label + " " + track.uri;
               }

               title = shareText;
            }

            // Shares plain text through ACTION_SEND, wrapping the composed text in the
            // listening_to string.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            startActivity(intent);
            return true;
         }

         case R.id.rewind:
            // Treat rewind item the same as rewind context menu item.
            if (this.isPlaylistActive()) {
               this.audioService.seekTo(0);

               if (this.audioCacheService != null && playlist != null) {
                  final AudioItem episode = this.playlist.getCurrentItem();

                  if (episode != null) {
                     this.audioCacheService.setProgress(episode.uri, 0);
                  }
               }

               final SeekBar seekBar = this.getSeekBar();
               if (seekBar != null && this.isCurrentTrackActive()) {
                  seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
            }

            return true;
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * setIntent makes later getIntent calls in onStart see this intent; the playlist is replaced
    * only when the manager has one, and a missing TRACK_INDEX leaves the current episode shown.
    */
   @Override
   public void onNewIntent(Intent intent) {
      if (intent != null) {
         this.setIntent(intent);

         Playlist loadedPlaylist = Podcast40149_PlaylistManager.getLoadedPlaylist();
         if (loadedPlaylist != null) {
            this.playlist = loadedPlaylist;
         }

         final int track = intent.getIntExtra("TRACK_INDEX", -1);

         if (track != -1) {
            this.loadTrack(track);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      // Only the base restore runs; the track index is read from the bundle in onCreate.
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Read back in onCreate under the same key.
      outState.putInt("Track", this.trackIndex);
   }

   /**
    * Order: obtain the playlist, load the track, read the play mode, bind the audio and cache
    * services, register receivers, then set up the seek bar.
    */
   @Override
   public void onStart() {
      super.onStart();

      // An existing playlist is kept, so one adopted from the service in audioConnection survives
      // a stop and restart.
      if (this.playlist == null) {
         this.playlist = Podcast40149_PlaylistManager.getLoadedPlaylist();
      }

      if (this.playlist != null) {
         int track;

         // Reloading trackIndex redraws the episode after a restart; otherwise the intent's
         // TRACK_INDEX is used, and -1 loads nothing.
         if (this.trackIndex != -1) {
            track = this.trackIndex;
            this.loadTrack(track);
         } else {
            Intent intent = this.getIntent();

            if (intent != null) {
               track = intent.getIntExtra("TRACK_INDEX", -1);

               if (track != -1) {
                  this.loadTrack(track);
               }
            }
         }
      }

      this.playerType = PodcastPreferences.getDefaultPlayMode(this);

      // audioBindPending is set before bindService so a second onStart before the connection
      // callback does not bind twice; onStop clears both flags.
      if (!this.audioServiceConnected && !this.audioBindPending) {
         this.audioBindPending = true;

         final Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.START", null, this.getApplicationContext(), AudioService.class);
         // Player type 2 is the same value checked in STATE_CHANGED broadcasts and when adopting
         // the service's playlist.
         intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 2);

         bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      // startService before bindService keeps the cache service running after onStop unbinds it,
      // so downloads can continue while this screen is stopped.
      if (!this.cacheBound && !this.cacheBindPending) {
         this.cacheBindPending = true;

         final Intent intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
         startService(intent);
         bindService(intent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if (this.cacheBound && this.audioCacheService != null) {
         this.audioCacheService.setCurrentFile("audio_cache.dat");
         this.audioCacheService.mergeAndDelete("Podcast40149_cache.dat");
      }

      // Each receiver is created and registered only when its field is null; onStop nulls them, so
      // each onStart registers each one once.
      if (this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev530702.app1075310.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev530702.app1075310.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev530702.app1075310.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev530702.app1075310.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if (this.fileDownloaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.fileDownloaderReceiver = new FileDownloaderReceiver();
         if (this.fileDownloaderReceiver != null) {
            this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
         }
      }

      if (this.audioCacheServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DELETED");
         filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ERROR");
         filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.LOADED");
         filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DOWNLOADING");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
         }
      }

      // With the audio service still unbound this only looks the bar up; audioConnection calls
      // setupSeekBar again once the service arrives.
      this.setupSeekBar();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onStop() {
      super.onStop();

      // Cache state is saved before the service reference is dropped below.
      AudioCacheService.saveCache(this, this.audioCacheService);

      // Unbinding when only pending cancels the outstanding bind; clearing the fields makes every
      // helper treat the service as gone until the next onStart.
      if (this.audioServiceConnected || this.audioBindPending) {
         unbindService(this.audioConnection);
         this.audioServiceConnected = false;
         this.audioBindPending = false;
         this.audioService = null;
      }

      if (this.cacheBound || this.cacheBindPending) {
         unbindService(this.audioCacheConnection);
         this.cacheBound = false;
         this.cacheBindPending = false;
         this.audioCacheService = null;
      }

      if (this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.fileDownloaderReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
         this.fileDownloaderReceiver = null;
      }

      if (this.audioCacheServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
         this.audioCacheServiceReceiver = null;
      }

      // Dropping these cached views forces fresh lookups after restart.
      this.statusText = null;
      this.seekBar = null;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      // Same banner load as onCreate, repeated when the base class triggers a delayed ad load.
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void setContentView() {
      // Supplies the layout for the base class; the music_controls stub and every view id looked
      // up here come from it.
      setContentView(R.layout.audio_episode_main);
   }

   // Toggles the visibility of the current time while blinking.
   private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
      // Each tick applies timeBlinkVisible and then flips it, so the current time alternates
      // between visible and invisible; nothing happens while the view is not yet cached.
      @Override
      public final void run() {
         if (Podcast40149_Episode.this.currentTimeText != null) {
            Podcast40149_Episode.this.currentTimeText.setVisibility(
                    Podcast40149_Episode.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            Podcast40149_Episode.this.timeBlinkVisible = !Podcast40149_Episode.this.timeBlinkVisible;
         }
      }
   });

   /**
    * Starts false, so the first tick hides the time.
    */
   private boolean timeBlinkVisible;

   /**
    * Stopping also forces the text visible, so a stop during the hidden phase does not leave the
    * time hidden.
    */
   private void stopTimeBlink() {
      if (this.timeBlinker != null && this.currentTimeText != null) {
         this.timeBlinker.stop();
         this.currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Started by the paused state in updatePlaybackState, syncWithService and audioConnection.
    */
   private void startTimeBlink() {
      if (this.timeBlinker != null) {
         this.timeBlinker.start();
      }
   }

   /**
    * audioService is null whenever unbound; audioServiceConnected is set in the connection
    * callback and audioBindPending when a bind is requested.
    */
   private AudioService audioService;
   private boolean audioServiceConnected;
   private boolean audioBindPending;

   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder service) {
         // The binder holds a reference to the service; if it yields null the callback returns
         // without marking the connection.
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceRef.get();
         if (audioService == null) {
            return;
         }

         audioServiceConnected = true;

         // Now that the service exists the bar can take the live position and duration.
         Podcast40149_Episode.this.setupSeekBar();

         // Same playlist: adopt the service's instance so indexes match playback. Another playlist
         // that is not preparing, playing or paused, or an empty service: hand ours to the
         // service. Otherwise the other playback is left alone.
         if (Podcast40149_Episode.this.playlist != null) {
            Playlist loadedPlaylist = audioService.getPlaylist();

            if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
               if (Podcast40149_Episode.this.playlist.isSamePlaylist(loadedPlaylist)) {
                  Podcast40149_Episode.this.playlist = loadedPlaylist;

               } else if (loadedPlaylist.playbackState != AudioService.PlaybackState.Preparing
                       && loadedPlaylist.playbackState != AudioService.PlaybackState.Playing
                       && loadedPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                  audioService.setPlaylist(Podcast40149_Episode.this.playlist);
                  audioService.playerType = 2;
               }
            } else {
               audioService.setPlaylist(Podcast40149_Episode.this.playlist);
               audioService.playerType = 2;
            }

            // Menu visibility depends on the service, so the menu is rebuilt now it is bound.
            Podcast40149_Episode.this.supportInvalidateOptionsMenu();

            // Sync UI with playback state.
            if (audioService != null &&
                    Podcast40149_Episode.this.playlist.getCurrentIndex() == Podcast40149_Episode.this.trackIndex &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {

               // The paused track resumes blinking only when the service's current item is this
               // episode.
               final AudioItem episode = Podcast40149_Episode.this.playlist.getCurrentItem();
               if (episode != null && episode.isSameItem(audioService.getCurrentItem())) {
                  Podcast40149_Episode.this.startTimeBlink();
               }
            }
         } else {
            // See if there's a loaded playlist that we can use instead.
            Playlist loadedPlaylist = audioService.getPlaylist();

            // Without a playlist, the service's non-empty playlist is adopted only when it was
            // started with player type 2 and names this class, either exactly or by containing its
            // class-name fragment; its current track is then loaded.
            if (loadedPlaylist != null && loadedPlaylist.size() > 0 && audioService.playerType == 2) {
               final String podcastActivityName = Podcast40149_Episode.this.getClass().getName();

               if (podcastActivityName.equals(loadedPlaylist.className) ||
                       podcastActivityName.contains(loadedPlaylist.classNameFragment)) {
                  Podcast40149_Episode.this.playlist = loadedPlaylist;
                  Podcast40149_Episode.this.loadTrack(Podcast40149_Episode.this.playlist.getCurrentIndex());
               }
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         // Clears only the service state; audioBindPending is reset by onStop.
         audioServiceConnected = false;
         audioService = null;
      }
   };

   /**
    * Returns the bar position in the units set by setMax, or 0 when the bar cannot be found.
    */
   private int getSeekPosition() {
      int position = 0;
      SeekBar seekBar = this.getSeekBar();

      if (seekBar != null) {
         position = seekBar.getProgress();
      }

      return position;
   }

   /**
    * Needs a playlist and a valid trackIndex. Local files and live streams play directly;
    * uncacheable items do nothing; cacheable ones play from cache when downloaded, stream in
    * STREAM mode, or else start a download with autoplay.
    */
   private void playEpisode(PlayMode playMode) {
      if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
         if (this.audioService != null) {
            // The service is given this playlist, tagged with player type 2 and activated before
            // the PLAY intent arrives.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
         }

         final AudioItem episode = this.playlist.getItem(this.trackIndex);

         if (episode != null) {
            // The PLAY intent carries the track, player type and the current bar position as the
            // seek target, and that position is also stored as the cache's saved progress.
            if (episode.isLocalFile() || episode.type.isLiveStream()) {
               Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
               intent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", this.trackIndex);
               intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 2);

               final int position = this.getSeekPosition();
               intent.putExtra("com.mivorio.dev530702.app1075310.extra.SEEK_TO", position);

               if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress(episode.uri, position);
               }

               this.setStatusText(CacheItem.CacheState.PLAYING);

               this.launchService(intent);
               return; // Don't need anything else.
            } else if (episode.isUncacheable()) {
               // Nothing to play through the cache.
            } else if (episode.isCacheable()) {
               // Every cacheable path needs the cache service; when unbound only a toast is shown.
               if (this.audioCacheService != null) {
                  if (this.audioCacheService.isDownloaded(episode.uri)) {
                     Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                     intent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", this.trackIndex);
                     intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 2);

                     final int position = this.getSeekPosition();
                     intent.putExtra("com.mivorio.dev530702.app1075310.extra.SEEK_TO", position);
                     this.audioCacheService.setProgress(episode.uri, position);

                     // A downloaded episode reports STREAMING only when the service's current item
                     // is this URL and the service is still streaming it; otherwise PLAYING.
                     this.setStatusText((audioService != null &&
                             this.isCurrentFile(this.audioService.getCurrentItem().uri) &&
                             this.audioService.isStreaming()) ?
                             CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                     this.launchService(intent);
                     return;
                  } else if (playMode == PlayMode.STREAM) {
                     Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                     intent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", this.trackIndex);
                     intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 2);

                     final int position = this.getSeekPosition();
                     intent.putExtra("com.mivorio.dev530702.app1075310.extra.SEEK_TO", position);
                     this.audioCacheService.setProgress(episode.uri, position);

                     this.setStatusText((audioService != null &&
                             this.isCurrentFile(this.audioService.getCurrentItem().uri) &&
                             this.audioService.isPlayingCachedFile()) ?
                             CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

                     this.launchService(intent);
                     return;
                  } else if (this.canDownload(episode.uri)) {
                     final String url = episode.uri;

                     if (url != null && url.length() > 0) {
                        if (ConnectivityUtils.isExternalStorageAvailable()) {
                           final int position = this.getSeekPosition();
                           final boolean autoPlay = true;
                           this.audioCacheService.setProgress(episode.uri, position);

                           if (!this.audioCacheService.startDownload(url, autoPlay)) {
                              Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                           }
                        } else {
                           Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                     }

                     return;
                  }
               } else {
                  Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
               }
            }
         }
      }
   }

   /**
    * True only for a non-empty name equal to the current episode URL.
    */
   private boolean isCurrentFile(String fileName) {
      return (fileName != null && fileName.length() > 0 && fileName.equals(this.getCurrentUrl()));
   }

   /**
    * Same test as isCurrentTrackActive; the cache entry is marked PAUSED before the PAUSE intent
    * goes to the service.
    */
   private void pausePlayback() {
      if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
         if (this.audioCacheService != null) {
            this.audioCacheService.setStatus(this.getCurrentUrl(), CacheItem.CacheState.PAUSED);
         }

         Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
         startService(intent);
      }
   }

   /**
    * Reschedules itself every second while the service is playing and stops when playback pauses
    * or stops or the bar is gone; it keeps polling while the service plays another track, but only
    * moves the bar for this one.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         final SeekBar seekBar = Podcast40149_Episode.this.seekBar;

         if (seekBar != null && audioService != null &&
                 (audioService.isPlaying() || audioService.isPaused())) {
            final boolean playlistActive = (Podcast40149_Episode.this.playlist != null &&
                    Podcast40149_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist()));
            final boolean currentTrackActive = (playlistActive && audioService.currentTrackIndex == Podcast40149_Episode.this.trackIndex);

            if (currentTrackActive) {
               int seekPosition = audioService.getCurrentPosition(); // ms

               // A zero or negative position resets the bar and shows "0:00".
               if (seekPosition > 0) {
                  seekBar.setProgress(seekPosition);
                  Podcast40149_Episode.this.setCurrentTime(TimeFormatter.formatTime(seekPosition));
               } else {
                  seekBar.setProgress(0);
                  Podcast40149_Episode.this.setCurrentTime("0:00");
               }
            }

            // Update position every second while playback is active.
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
         }
      }
   };

   /**
    * Re-finds the bar; when the service is prepared on this track the bar takes the service
    * duration and position, otherwise the saved cache position. It then installs the drag listener
    * and sets the buttons; nothing happens while the service is unbound.
    */
   private void setupSeekBar() {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (this.seekBar != null && audioService != null) {
         final boolean playlistActive = (Podcast40149_Episode.this.playlist != null &&
                 Podcast40149_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist()));
         final boolean currentTrackActive = (playlistActive &&
                 audioService.currentTrackIndex == Podcast40149_Episode.this.trackIndex);

         // getDuration and getCurrentPosition share the millisecond unit, so the bar maximum and
         // progress stay consistent.
         if (audioService.isPrepared() && currentTrackActive) {
            this.seekBar.setMax(audioService.getDuration());
            int seekPosition = audioService.getCurrentPosition();

            if (seekPosition > 0) {
               this.seekBar.setProgress(seekPosition);
               this.setCurrentTime(TimeFormatter.formatTime(seekPosition));
            } else {
               this.seekBar.setProgress(0);
               this.setCurrentTime("0:00");
            }

            int duration = audioService.getDuration(); // ms

            if (duration > 0) {
               this.setTotalTime(TimeFormatter.formatTime(duration));
            } else {
               this.setTotalTime("0:00");
            }

            // Starts progressUpdater only while the service is actually playing.
            if (audioService.isPlaying()) {
               this.seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
         } else {
            // Not playing this track: the saved cache position for the episode is shown instead.
            AudioItem ep = null;
            if (this.playlist != null) {
               ep = this.playlist.getItem(this.trackIndex);
            }

            if (audioCacheService != null && ep != null) {
               int savedPos = audioCacheService.getProgress(ep.uri);

               if (savedPos > 0) {
                  this.seekBar.setProgress(savedPos);
                  this.setCurrentTime(TimeFormatter.formatTime(savedPos));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
            } else {
               // Without the cache service or an episode the bar goes to 0 and the time label is
               // left as is.
               this.seekBar.setProgress(0);
            }
         }

         this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // fromUser filters out setProgress calls from the updater and broadcasts, so they
               // never seek the service; the service is sought only when this track is its current
               // one.
               if (fromUser && audioService != null) {
                  if (Podcast40149_Episode.this.playlist != null &&
                          Podcast40149_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                          audioService.currentTrackIndex == Podcast40149_Episode.this.trackIndex) {
                     audioService.seekTo(progress);
                  }

                  // The label and saved progress follow a drag even when this track is not
                  // playing, so a later play starts from the dragged position.
                  Podcast40149_Episode.this.setCurrentTime(TimeFormatter.formatTime(progress));

                  if (Podcast40149_Episode.this.audioCacheService != null) {
                     Podcast40149_Episode.this.audioCacheService.setProgress(Podcast40149_Episode.this.getCurrentUrl(), progress);
                  }
               }
            }
         });

         // Shows pause only when the service is playing this track.
         this.updatePlayPauseButtons(audioService.isPlaying() && currentTrackActive);
      }
   }

   private ServiceConnection audioCacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         // cacheBound is set even when the binder yields no service, which keeps onStart from
         // binding again.
         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;

         if (audioCacheService != null) {
            // Set the current cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");

            // If there's a new cache file, merge it into the current set.
            audioCacheService.mergeAndDelete("Podcast40149_cache.dat");

            // Status is refreshed from the cache, and the saved position is restored only when the
            // service is not on this track, so a live position is not overwritten.
            if (Podcast40149_Episode.this.playlist != null) {
               final AudioItem episode = Podcast40149_Episode.this.playlist.getItem(trackIndex);

               if (episode != null) {
                  final String url = episode.uri;

                  Podcast40149_Episode.this.refreshStatus(url);

                  boolean paused = false;
                  if (audioService != null) {
                     if (Podcast40149_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                        paused = true;
                     }
                  }

                  if (!paused) {
                     Podcast40149_Episode.this.restoreProgress(url);
                  }
               }

               // Menu items are re-evaluated now that cache states can be read.
               Podcast40149_Episode.this.updateMenuItems();
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         // Clears the service reference; cacheBindPending is reset by onStop.
         cacheBound = false;
         audioCacheService = null;
      }
   };

   /**
    * Only a positive saved position moves the bar, so 0 leaves the current bar value in place.
    */
   private void restoreProgress(String url) {
      if (this.audioCacheService != null) {
         int position = this.audioCacheService.getProgress(url);

         if (position > 0) {
            SeekBar seekBar = this.getSeekBar();

            if (seekBar != null) {
               seekBar.setProgress(position);
               this.setCurrentTime(TimeFormatter.formatTime(position));
            }
         }
      }
   }

   /**
    * No-op while the cache service is unbound.
    */
   private void refreshStatus(final String fileName) {
      if (this.audioCacheService != null) {
         final CacheItem.CacheState cacheState = this.audioCacheService.getStatus(fileName);
         this.setStatusText(cacheState);
      }
   }

   /**
    * Updates item visibility incrementally and invalidates the menu only when at least one item
    * changed; for example a finished download makes downloadable false, hiding download and cancel
    * and triggering a refresh.
    */
   private void updateMenuItems() {
      boolean requestRefresh = false;

      if (this.audioCacheService != null && this.playlist != null) {
         final String url = this.getCurrentUrl();

         final AudioItem ep = this.playlist.getItem(this.trackIndex);
         final boolean downloadable = (ep != null && ep.isCacheable() && !this.audioCacheService.isDownloaded(url));

         if (this.downloadItem != null) {
            final boolean wasVisible = this.downloadItem.isVisible();
            final boolean nowVisible = (downloadable && this.canDownload(url));

            if (wasVisible != nowVisible) {
               this.downloadItem.setVisible(nowVisible);
               requestRefresh = true;
            }
         }

         if (this.cancelDownloadItem != null) {
            final boolean wasVisible = this.cancelDownloadItem.isVisible();
            final boolean nowVisible = (downloadable && this.isDownloading(url));

            if (wasVisible != nowVisible) {
               this.cancelDownloadItem.setVisible(nowVisible);
               requestRefresh = true;
            }
         }

         if (this.deleteItem != null) {
            final boolean wasVisible = this.deleteItem.isVisible();
            final boolean nowVisible = (downloadable && this.audioCacheService.isDownloaded(this.getCurrentUrl()));

            if (wasVisible != nowVisible) {
               this.deleteItem.setVisible(nowVisible);
               requestRefresh = true;
            }
         }

      } else {
         if (this.downloadItem != null) {
            if (this.downloadItem.isVisible()) {
               this.downloadItem.setVisible(false);
               requestRefresh = true;
            }
         }

         if (this.cancelDownloadItem != null) {
            if (this.cancelDownloadItem.isVisible()) {
               this.cancelDownloadItem.setVisible(false);
               requestRefresh = true;
            }
         }

         if (this.deleteItem != null) {
            if (this.deleteItem.isVisible()) {
               this.deleteItem.setVisible(false);
               requestRefresh = true;
            }
         }
      }

      if (requestRefresh) {
         this.supportInvalidateOptionsMenu();
      }
   }

   /**
    * audioCacheService is null whenever unbound; cacheBound and cacheBindPending mirror the audio
    * flags for the cache connection.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private boolean cacheBindPending;

   @Override
   protected String getActivityTypeForAnalytics() {
      return TAG;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      // Title string used for analytics.
      return this.getString(R.string.Podcast40149_activity_title);
   }

   /** Get the URL to the file being played. */
   private String getCurrentUrl() {
      if (this.playlist != null) {
         final AudioItem episode = this.playlist.getItem(this.trackIndex);
         if (episode != null) {
            return episode.uri;
         }
      }
      return "";
   }

   /**
    * Looks the bar up if needed, then zeroes it and the time label.
    */
   private void resetProgress() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }
      this.setCurrentTime("0:00");
   }

   /**
    * startService lets the service act on the PLAY intent even before binding completes; if
    * already connected the bar is refreshed instead.
    */
   private void launchService(Intent intent) {
      startService(intent);

      if (!this.audioServiceConnected) {
         this.audioBindPending = true;

         bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      } else {
         this.setupSeekBar();
      }
   }

   /**
    * The bar is visible while progress is below max and hidden once it reaches it; 50 of 100 shows
    * it, 100 of 100 hides it.
    */
   private void showDownloadProgress(final int progress, final int max) {
      if (this.downloadProgress == null) {
         this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
      }

      if (this.downloadProgress != null) {
         this.downloadProgress.setMax(max);
         this.downloadProgress.setProgress(progress);
         this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Applies a state from a STATE_CHANGED broadcast: Playing refreshes the bar and stops blinking,
    * Paused blinks, Stopped resets progress, Preparing shows buffering for a cacheable episode not
    * yet downloaded.
    */
   private void updatePlaybackState(final AudioService.PlaybackState state) {
      this.updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

      if (state == AudioService.PlaybackState.Playing) {
         this.setupSeekBar();
         this.stopTimeBlink();

         // The cache state wins over PLAYING unless it is NONE; see resolveStatus.
         this.setStatusText(this.resolveStatus(this.getCurrentUrl(), CacheItem.CacheState.PLAYING));

      } else if (state == AudioService.PlaybackState.Paused) {
         this.startTimeBlink();

         this.setStatusText(CacheItem.CacheState.PAUSED);

      } else if (state == AudioService.PlaybackState.Stopped) {
         this.resetProgress();
         this.stopTimeBlink();

         this.setStatusText(this.resolveStatus(this.getCurrentUrl(), CacheItem.CacheState.STOPPED));

      } else if (state == AudioService.PlaybackState.Preparing) {
         this.stopTimeBlink();

         if (this.playlist != null) {
            final AudioItem episode = this.playlist.getItem(this.trackIndex);
            if (episode != null && episode.isCacheable() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(episode.uri))) {
               this.setStatusMessage(this.getString(R.string.buffering));
            }
         }
      }
   }

   /**
    * Stores the new cache state for a URL, together with the live position when the service is on
    * that same file.
    */
   private void saveDownloadedState(final String fileName, final CacheItem.CacheState state) {
      if (fileName != null && this.audioCacheService != null && this.playlist != null) {
         // -1 marks a player that is not on this file. In that case only the status is stored,
         // leaving any saved position untouched.
         final int position = this.audioService != null && fileName.equals(this.audioService.getCurrentItem().uri) ? this.audioService.getCurrentPosition() : -1;

         if (position != -1) {
            this.audioCacheService.setProgressWithStatus(fileName, position, state);
            return;
         }

         this.audioCacheService.setStatus(fileName, state);
      }
   }

   /**
    * Pulls the state from the bound service instead of a broadcast and applies the same per-state
    * updates as updatePlaybackState; it does nothing while unbound.
    */
   private void syncWithService() {
      if (this.audioService != null) {
         this.updatePlayPauseButtons(this.audioService.isPlaying());

         final AudioService.PlaybackState state = this.audioService.getState();
         String url;
         CacheItem.CacheState cacheState;

         if (state == AudioService.PlaybackState.Playing) {
            this.setupSeekBar();
            this.stopTimeBlink();

            url = this.getCurrentUrl();
            cacheState = this.resolveStatus(url, CacheItem.CacheState.PLAYING);
            this.setStatusText(cacheState);

         } else if (state == AudioService.PlaybackState.Paused) {
            this.startTimeBlink();

            this.setStatusText(CacheItem.CacheState.PAUSED);

         } else if (state == AudioService.PlaybackState.Stopped) {
            this.resetProgress();
            this.stopTimeBlink();

            url = this.getCurrentUrl();
            cacheState = this.resolveStatus(url, CacheItem.CacheState.STOPPED);
            this.setStatusText(cacheState);

         } else if (state == AudioService.PlaybackState.Preparing) {
            this.stopTimeBlink();

            if (this.playlist != null) {
               final AudioItem episode = this.playlist.getItem(trackIndex);
               if (episode != null && episode.isCacheable() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(episode.uri))) {
                  this.setStatusMessage(this.getString(R.string.buffering));
               }
            }
         }
      }
   }

   /**
    * Created and registered in onStart, unregistered and nulled in onStop.
    */
   private AudioServiceReceiver audioServiceReceiver;

   /** Update UI based on broadcast messages from AudioService. */
   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Handles the five playback actions registered in onStart.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Treated as ours only for player type 2, a loaded playlist and item, the playlist's
         // current index equal to trackIndex, and the item matching that current item; any other
         // state change resets progress and buttons as stopped.
         if ("com.mivorio.dev530702.app1075310.broadcast.STATE_CHANGED".equals(action)) {
            final String state = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.STATE");
            final int playerType = intent.getIntExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 0);
            final AudioItem item = intent.getParcelableExtra("com.mivorio.dev530702.app1075310.extra.CURRENT_ITEM");

            // See if the message is for us...
            if (playerType == 2 &&
                    Podcast40149_Episode.this.playlist != null &&
                    item != null &&
                    Podcast40149_Episode.this.playlist.getCurrentIndex() == Podcast40149_Episode.this.trackIndex &&
                    item.isSameItem(Podcast40149_Episode.this.playlist.getCurrentItem())) {
               // Update UI based on new state.
               final AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
               Podcast40149_Episode.this.updatePlaybackState(currentState);

               // When this track starts playing the goto item is hidden again, since it is now the
               // current track.
               if (currentState == AudioService.PlaybackState.Playing) {
                  Podcast40149_Episode.this.updateGotoItem();
               }
            } else {
               // Update UI as though playback of our playlist has stopped.
               Podcast40149_Episode.this.resetProgress();
               Podcast40149_Episode.this.updatePlayPauseButtons(false);
               Podcast40149_Episode.this.stopTimeBlink();
            }

         } else if ("com.mivorio.dev530702.app1075310.broadcast.POSITION_CHANGED".equals(action)) {
            // Store the current playback position.
            final String fileName = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILE");

            // Positions for other files are ignored; for this file both the bar and the saved
            // cache progress are updated.
            if (Podcast40149_Episode.this.isCurrentFile(fileName)) {
               final int position = intent.getIntExtra("com.mivorio.dev530702.app1075310.extra.SEEK_POSITION", 0);
               final SeekBar seekBar = Podcast40149_Episode.this.getSeekBar();

               if (seekBar != null) {
                  seekBar.setProgress(position);
                  Podcast40149_Episode.this.setCurrentTime(TimeFormatter.formatTime(position));
               }

               if (audioCacheService != null) {
                  audioCacheService.setProgress(fileName, position);
               }
            }

         } else if ("com.mivorio.dev530702.app1075310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Nothing to update for the 'now playing' text.

         } else if ("com.mivorio.dev530702.app1075310.broadcast.TRACK_CHANGED".equals(action)) {
            // We were sent a new track index.
            final int newTrackIndex = intent.getIntExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", -1);

            // A new index from the service replaces the shown episode.
            if (newTrackIndex != Podcast40149_Episode.this.trackIndex) {
               Podcast40149_Episode.this.loadTrack(newTrackIndex);
            }
         } else if ("com.mivorio.dev530702.app1075310.broadcast.ERROR".equals(action)) {
            // Player error.
            if (audioService != null) {
               // Shown only while the service is bound.
               Podcast40149_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
            }
         }
      }
   }

   /**
    * Also looks the bar up lazily.
    */
   private void hideDownloadProgress() {
      if (this.downloadProgress == null) {
         this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
      }

      if (this.downloadProgress != null) {
         this.downloadProgress.setVisibility(View.GONE);
      }
   }

   /**
    * Registered in onStart and unregistered in onStop.
    */
   private FileDownloaderReceiver fileDownloaderReceiver;

   /** Update UI based on broadcast messages from FileDownloader. */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      /**
       * Each handled action applies only when FROM_URI equals the current episode URL.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         if ("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.PROGRESS".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast40149_Episode.this.getCurrentUrl())) {
               final long progressBytes = intent.getLongExtra("com.mivorio.dev530702.app1075310.extra.PROGRESS_BYTES", 0L);
               final long totalBytes = intent.getLongExtra("com.mivorio.dev530702.app1075310.extra.TOTAL_BYTES", 0L);

               // With a known total the status shows downloaded-of-total and the bar moves, both
               // byte counts converted by TimeFormatter.toProgressValue; with an unknown total
               // only the downloaded size is shown.
               if (totalBytes > 0L) {
                  Podcast40149_Episode.this.setStatusMessage(TimeFormatter.formatDownloadProgress(context,
                          progressBytes,
                          totalBytes,
                          context.getString(R.string.downloading_x_of_y_bytesize)));

                  Podcast40149_Episode.this.showDownloadProgress(TimeFormatter.toProgressValue(progressBytes),
                          TimeFormatter.toProgressValue(totalBytes));
               } else {
                  Podcast40149_Episode.this.setStatusMessage(TimeFormatter.formatDownloadedSize(context,
                          progressBytes,
                          context.getString(R.string.downloading_x_bytesize)));
               }

               Podcast40149_Episode.this.updateMenuItems();
            }
         } else if ("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.CANCELLED".equals(action)) {
            // A cancelled download shows CANCELLED, hides the bar and re-evaluates menus.
            final String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast40149_Episode.this.getCurrentUrl())) {
               Podcast40149_Episode.this.setStatusText(CacheItem.CacheState.CANCELLED);
               Podcast40149_Episode.this.hideDownloadProgress();
               Podcast40149_Episode.this.updateMenuItems();
            }
         } else if ("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.ERROR".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
            // The broadcast's own error text is preferred; without it the generic ERROR label is
            // used.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast40149_Episode.this.getCurrentUrl())) {
               // Prefer the error message sent with the broadcast.
               String msg = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.ERROR_MESSAGE");
               if (msg != null && msg.length() > 0) {
                  Podcast40149_Episode.this.setStatusMessage(context.getString(R.string.error_message, msg));
               } else {
                  Podcast40149_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
               }

               Podcast40149_Episode.this.hideDownloadProgress();
               Podcast40149_Episode.this.updateMenuItems();
            }
         }
      }
   }

   /**
    * Registered in onStart and unregistered in onStop.
    */
   private AudioCacheServiceReceiver audioCacheServiceReceiver;

   /** Update UI based on broadcast messages from AudioCacheService. */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      /**
       * As with the downloader receiver, URL-specific actions are ignored unless they name the
       * current episode.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         // Only loads of the two cache files selected in onStart and audioCacheConnection
         // re-evaluate the menus.
         if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.LOADED".equals(action)) {
            final String fileName = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILENAME");
            if (fileName != null &&
                    (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast40149_cache.dat"))) {
               Podcast40149_Episode.this.updateMenuItems();
            }

         } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");

            // A download starting for this episode swaps the download item for cancel.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast40149_Episode.this.getCurrentUrl())) {
               Podcast40149_Episode.this.updateMenuItems();
            }

         } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                 "com.mivorio.dev530702.app1075310.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // A finished download and an item already in the cache are handled alike: hide the
            // bar, update menus, show DOWNLOADED and record that state.
            final String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast40149_Episode.this.getCurrentUrl())) {
               Podcast40149_Episode.this.hideDownloadProgress();
               Podcast40149_Episode.this.updateMenuItems();
               Podcast40149_Episode.this.setStatusText(CacheItem.CacheState.DOWNLOADED);
               Podcast40149_Episode.this.saveDownloadedState(fromUri, CacheItem.CacheState.DOWNLOADED);
            }
         } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DELETED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast40149_Episode.this.getCurrentUrl())) {
               // The deleted message stays for 4500 ms, after which the status is taken from
               // playback (playing or paused) or else from the cache state.
               Podcast40149_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));

               if (Podcast40149_Episode.this.handler != null) {
                  // After a few seconds, restore the status from the playback or cache state.
                  Podcast40149_Episode.this.handler.postDelayed(new Runnable() {
                     @Override
                     public final void run() {
                        if (audioService != null) {
                           if (audioService.isPlaying()) {
                              Podcast40149_Episode.this.setStatusText(CacheItem.CacheState.PLAYING);
                           } else if (audioService.isPaused()) {
                              Podcast40149_Episode.this.setStatusText(CacheItem.CacheState.PAUSED);
                           } else if (audioCacheService != null) {
                              Podcast40149_Episode.this.setStatusText(audioCacheService.getStatus(getCurrentUrl()));
                           }
                        } else {
                           if (audioCacheService != null) {
                              Podcast40149_Episode.this.setStatusText(audioCacheService.getStatus(getCurrentUrl()));
                           }
                        }

                        Podcast40149_Episode.this.updateMenuItems();
                     }
                  }, 4500L);
               }

               // A long toast confirms the deletion in addition to the temporary status text.
               Toast.makeText(Podcast40149_Episode.this, context.getString(R.string.downloaded_file_deleted),
                       Toast.LENGTH_LONG).show();
            }
         } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.CANCELLED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
            // A cancellation reported by the cache service is shown like the downloader's.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast40149_Episode.this.getCurrentUrl())) {
               Podcast40149_Episode.this.setStatusText(CacheItem.CacheState.CANCELLED);
               Podcast40149_Episode.this.updateMenuItems();
            }
         } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ERROR".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
            // The broadcast's error text is preferred, as in the downloader receiver.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast40149_Episode.this.getCurrentUrl())) {
               // Prefer the error message sent with the broadcast.
               String msg = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.ERROR_MESSAGE");
               if (msg != null && msg.length() > 0) {
                  Podcast40149_Episode.this.setStatusMessage(context.getString(R.string.error_message, msg));
               } else {
                  Podcast40149_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
               }
               Podcast40149_Episode.this.updateMenuItems();
            }
         } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            final String fileName = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILE");
            // Status changes for other URLs are ignored; a missing STATUS extra changes nothing.
            if (fileName != null && fileName.length() > 0 && fileName.equals(Podcast40149_Episode.this.getCurrentUrl())) {
               final String statusString = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.STATUS");
               if (statusString != null) {
                  // valueOf throws for a status name that is not a CacheState constant.
                  final CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);

                  Podcast40149_Episode.this.setStatusText(state);
                  Podcast40149_Episode.this.updateMenuItems();
               }
            }
         }
      }
   }

   /** Returns the cache state of the file, or NONE when the cache service is not bound. */
   private CacheItem.CacheState getCacheStatus(final String fileName) {
      if (this.audioCacheService != null) {
         return this.audioCacheService.getStatus(fileName);
      } else {
         return CacheItem.CacheState.NONE;
      }
   }

   /**
    * The cache state wins unless it is NONE or the cache is unbound; for example NONE with default
    * PLAYING gives PLAYING, while DOWNLOADED stays DOWNLOADED.
    */
   private CacheItem.CacheState resolveStatus(final String fileName, final CacheItem.CacheState defaultReturn) {
      CacheItem.CacheState state;

      if (this.audioCacheService != null) {
         state = audioCacheService.getStatus(fileName);
      } else {
         state = CacheItem.CacheState.NONE;
      }

      if (state != CacheItem.CacheState.NONE) {
         return state;
      } else {
         return defaultReturn;
      }
   }
}
