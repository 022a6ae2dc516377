/*
 * Runs a playlist screen that lists tracks through PlaylistAdapter and drives playback in
 * AudioService, binding to it for direct reads and sending commands as startService intents.
 * Playback updates arrive as local broadcasts handled by AudioServiceReceiver. Playlists are
 * loaded, expanded and saved by Audio629588_PlaylistManager, whose results come back through
 * PlaylistManagerReceiver and are read from the manager's static current playlist. The playlist
 * field can be the same object the service holds, so shuffle and repeat changes go to both and to
 * shared preferences. Binding and receivers last from onStart to onStop, and context menu actions
 * cover caching, sharing, track info dialogs and a permission-gated ringtone flow.
 */
package com.mivorio.dev530702.app1075310;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * updateAdapter passes this activity three times to the PlaylistAdapter constructor, which is why
 * it implements the adapter's listener and source interfaces; row clicks and context menu creation
 * come back through onItemClick and onCreateItemContextMenu.
 */
public class Audio629588 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterSource, PlaylistAdapter.CacheAdapterSource {

	/**
	 * Reconciles cache records with the files on disk and with the current playback state, off the
	 * UI thread, and redraws the list only if a record was rewritten. The activity field must be
	 * assigned before execute, because doInBackground dereferences it directly and reads the
	 * activity's playlist, services and file checks through it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio629588 activity;

		@Override
		protected Boolean doInBackground(Void... p) {

			// changed turns true whenever a cache record's flag or state is rewritten.
			// onPostExecute uses it as its only signal to redraw the list.
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {

				// Two loops follow. With a bound AudioService the loop also maps the service's
				// current track onto cache states. Without one, only file presence is reconciled
				// and playback states are left as they are.
				AudioService s = activity.audioService;
				AudioCacheService cs = activity.cacheService;
				boolean online = ConnectivityUtils.isConnected();

				if (s != null) {
					// When the service is on a different playlist, playing is AudioItem.empty()
					// rather than the service's item, and every row is compared against that
					// value.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(s.getPlaylist());
					AudioItem playing = playingThisPlaylist ? s.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// isCancelled is checked before each row, so cancel(true) from onStop ends the
					// pass between items rather than after the whole playlist.
					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							// The item URI is the cache key for every lookup and update in this
							// loop.
							String cacheKey = item.uri;
							boolean isPlaying = item.isSameItem(playing);
							if (cs.hasItem(cacheKey)) {
								CacheItem cacheItem = cs.getItem(cacheKey);
								// A record flagged as cached whose file has disappeared loses the
								// flag. A DOWNLOADED record without the flag is promoted to cached
								// if its file exists, or reset to NONE if not. Both outcomes mark
								// the list as changed.
								if (cacheItem.cached) {
									boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										cs.setFlag(cacheKey, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										cs.setFlag(cacheKey, true);
									} else {
										cs.setStatus(cacheKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// While online, queued items are handed to the
								// downloader. Live streams and non-downloadable items stay queued.
								if (online && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cs.startDownload(item.uri, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isPlaying)) {
									// A row still marked PLAYING or STREAMING is set to STOPPED
									// when the service is on another playlist or on another track
									// of this one. This clears leftover indicators from a track
									// that is no longer current.
									cs.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// This block sits outside the hasItem check, so it also applies to the
							// current item when it has no cache record. While the service plays,
							// the row gets STREAMING or PLAYING according to isStreaming. While
							// paused it gets PAUSED. Any other service state leaves the row
							// untouched.
							if (playingThisPlaylist && isPlaying) {
								if (s.isPlaying()) {
									if (s.isStreaming()) {
										cs.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
									} else {
										cs.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (s.isPaused()) {
									cs.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the file checks run. Playback-related states
					// such as PLAYING or STREAMING stay as they are until a later pass with the
					// service bound.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheKey = item.uri;
							if (cs.hasItem(cacheKey)) {
								CacheItem cacheItem = cs.getItem(cacheKey);
								if (cacheItem.cached) {
									boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										cs.setFlag(cacheKey, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										cs.setFlag(cacheKey, true);
									} else {
										cs.setStatus(cacheKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// A cancelled task leaves the list alone even if its background pass already rewrote
			// records.
			if (isCancelled()) return;

			// notifyDataSetChanged redraws every row, because the task does not record which rows
			// changed.
			if (result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Receives the service's local broadcasts for state, position, now-playing text, track and
	 * error actions, as registered in onStart. Each broadcast is dropped unless the service's
	 * playlist is this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// The playlist check comes before any action is inspected, so a service playing
			// another screen's playlist never touches these controls.
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev530702.app1075310.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.STATE");
				intent.getIntExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException if the STATE extra names no
				// PlaybackState, and NullPointerException if the extra is absent.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						// Playing restarts progress polling through updateSeekBar, shows the pause
						// button, and stops the paused-time blinking through showCurrentTime.
						updateSeekBar();
						setPlayPauseVisible(true);
						showCurrentTime();
						break;
					case Paused:
						// Paused shows the play button and starts the blink timer, which toggles
						// the current time between visible and invisible.
						setPlayPauseVisible(false);
						if (blinkerTask != null) {
							blinkerTask.start();
						}
						break;
					case Stopped:
						// onStop clears seekBar, so it may need to be looked up again before it
						// can be reset to 0.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayPauseVisible(false);
						showCurrentTime();
						// The title is blanked only when it is not already the no-track string, so
						// an idle screen keeps saying that no track is loaded.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						// Preparing shows the incoming title and the pause button straight away,
						// before the service reports Playing, and rewinds the bar and time to
						// zero.
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						setPlayPauseVisible(true);
						showCurrentTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// Every state change redraws the list, so row indicators follow playback.
				// recyclerView is assigned in onCreate, before onStart registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev530702.app1075310.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is written straight into the seek bar progress. It must
				// therefore be in the same unit as the duration that updateSeekBar sets as the
				// bar's max. formatTime turns the same value into the displayed time.
				if (seekBar != null) {
					int value = intent.getIntExtra("com.mivorio.dev530702.app1075310.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					String currentTime = TimeFormatter.formatTime(value);
					setCurrentTime(currentTime);
				}
			} else if ("com.mivorio.dev530702.app1075310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. A non-empty text is replaced
				// by an empty string when the service is Stopped and the screen already shows
				// something other than the no-track string.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev530702.app1075310.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev530702.app1075310.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.ERROR_MESSAGE");
				// An error message replaces the track title. A broadcast without a message changes
				// nothing.
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
	 * ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev530702.app1075310.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev530702.app1075310.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results. The LOADED and EXPANDED branches read the new
	 * playlist from the manager's static current playlist instead of the intent, keep this
	 * screen's repeat and shuffle modes, and hand the list to the service only when the service
	 * had no playlist or was already on this one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// setPosition is computed against the old playlist, before the field is replaced.
				// The service therefore adopts the new list only if it had none or was playing
				// this screen's list. For example, a service playing another screen's playlist
				// gives false.
				boolean setPosition = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap, so the loaded file's own modes are overwritten.
				// loadRepeatMode and loadShuffleMode supply OFF and SEQUENTIAL when nothing is
				// stored, so in practice the stored preferences win.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio629588_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// playlist already points at loaded at this point, so applyLoadedPlaylist's
					// comparison against playlist is a comparison between the service's list and
					// the loaded one.
					applyLoadedPlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving right after a load writes the replaced modes back to the playlist
					// file through the manager.
					savePlaylist();
					if (setPosition) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateSeekBar();
					// If the service is paused on this playlist, the blink timer is restarted so
					// the paused time keeps blinking after the reload.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkerTask != null) {
								blinkerTask.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be used, the playlist is rebuilt by expansion. Its
				// result arrives later as PLAYLIST_EXPANDED, or as an ERROR broadcast.
				expandPlaylist();
			} else if ("com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// EXPANDED follows the LOADED steps with two differences: it does not save,
				// because expandPlaylist already asks the manager to save after expanding, and it
				// does not refresh the seek bar. The refresh animation stops whether or not a
				// playlist came back.
				boolean setPosition = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio629588_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (setPosition) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus, and valueOf throws on an unknown name.
				// Only ERROR_EXPANDING has an effect here: it stops the refresh animation that
				// expandPlaylist started.
				String statusName = intent.getStringExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Builds a row's context menu. Each item's id carries the row position, which
	 * onContextItemSelected reads back, and the group id picks the action. An invalid position or
	 * a missing playlist adds nothing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony. hasTelephony treats a device without a
		// TelephonyManager as having it.
		if (showRingtoneOption && hasTelephony()) {
			menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (showNotificationOption) {
			menu.add(GROUP_ID_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (showAlarmOption) {
			menu.add(GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (showShareOption) {
			menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id carries the playlist position set in onCreateItemContextMenu. A value of -1
		// marks an item that did not come from there, so the superclass handles it.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			// The item is stored in pendingItem before showDialog, because onPrepareDialog reads
			// pendingItem to decide which lookup task to start.
			case GROUP_ID_TRACK_INFO:
				if (playlist != null) {
					AudioItem pending = playlist.getItem(position);
					if (pending != null) {
						pendingItem = pending;
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
				break;
			// Ringtone, notification and alarm follow the same two-step flow. With write-settings
			// access, the storage permission is checked next. Without it, the user is first asked
			// to grant write-settings, and the request resumes from onActivityResult with the
			// stored row.
			case GROUP_ID_RINGTONE:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						checkPermissionAndSet(PERMISSION_REQUEST_SET_RINGTONE, position);
					} else {
						requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, position);
					}
				}
				break;
			case GROUP_ID_SOUND:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						checkPermissionAndSet(PERMISSION_REQUEST_SET_SOUND, position);
					} else {
						requestWriteSettings(PERMISSION_REQUEST_SET_SOUND, position);
					}
				}
				break;
			case GROUP_ID_ALARM:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						checkPermissionAndSet(PERMISSION_REQUEST_SET_ALARM, position);
					} else {
						requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, position);
					}
				}
				break;
			case GROUP_ID_SHARE:
				if (showShareOption) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem itemInfo = playlist.getItem(position);
						if (itemInfo != null) {
							String text = buildNowPlayingText(itemInfo);
							// An item with neither title nor URI gives empty text, so the page
							// title from AppInfo is shared instead.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getPageTitle(this, pageIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download with autoplay builds a PendingIntent to play this row and hands it to the
			// cache service along with the download request. The play intent also carries a second
			// PendingIntent wrapping the manager's load intent for the playlist file, plus the
			// playlist id, manager prefix and title.
			case GROUP_ID_DOWNLOAD_ITEM:
				if (playlist != null) {
					AudioItem itemInfo = playlist.getItem(position);
					if (itemInfo != null && itemInfo.isCacheable() && !itemInfo.type.isLiveStream()) {
						// Two separate RequestCodes.next() values are used, one for each
						// PendingIntent. Because PendingIntent identity includes the request code,
						// the load and play PendingIntents stay distinct.
						int requestCode = RequestCodes.next();
						Playlist pl = this.playlist;
						String itemTitle = itemInfo.title;
						Intent playIntent = new Intent("com.mivorio.dev530702.app1075310.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 0);
						if (pl != null) {
							playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYLIST_MANAGER_PREFIX",
								Audio629588_PlaylistManager.getPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.TITLE", itemTitle);
						}
						Intent loadIntent = Audio629588_PlaylistManager.createLoadIntent(this, "Audio629588_playlist.json");
						playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// With the cache service bound, the download starts directly.
							// Otherwise the same request is sent as a DOWNLOAD intent with the
							// autoplay extras, which also starts the service.
							if (cacheService != null) {
								cacheService.startDownload(itemInfo.uri, false, true, autoplayIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", itemInfo.uri);
								intent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Caching without autoplay queues only cacheable, non-live items, either through the
			// bound service or through a DOWNLOAD intent with AUTOPLAY set to false.
			case GROUP_ID_CACHE_ENABLE_PLAY_TRACK:
				if (playlist != null) {
					AudioItem itemInfo = playlist.getItem(position);
					if (itemInfo != null && itemInfo.isCacheable() && !itemInfo.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", itemInfo.uri);
							intent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.startDownload(itemInfo.uri, false);
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service. Without it, this action does
			// nothing.
			case GROUP_ID_CACHE_ITEM:
				if (playlist != null && cacheService != null) {
					AudioItem itemInfo = playlist.getItem(position);
					if (itemInfo != null) {
						cacheService.cancelDownload(itemInfo.uri);
					}
				}
				break;
			case GROUP_ID_PLAY_ITEM:
			case GROUP_ID_PLAY_ITEM_WITH:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service is on this playlist and the chosen row is
			// that playlist's current item. Otherwise the menu choice has no effect.
			case GROUP_ID_CACHE_PAUSE_TRACK:
				if (audioService != null && playlist != null) {
					final boolean shouldPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (shouldPause) {
						audioService.playerType = 0;
						audioService.setActive(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case GROUP_ID_CACHE_STOP_TRACK:
				if (audioService != null && playlist != null) {
					final boolean shouldStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (shouldStop) {
						audioService.playerType = 0;
						audioService.setActive(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// Reset sets the row's cache progress to 0. When the row is the one the service is on,
			// the player is also sought to 0 first. The list is redrawn only if a reset actually
			// happened.
			case GROUP_ID_CACHE_RESET_TRACK:
				if (audioService != null && playlist != null) {
					boolean update = false;
					final boolean shouldStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (shouldStop) {
						audioService.playerType = 0;
						audioService.setActive(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(position), 0);
						}
						update = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemKey(position), 0);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deleting the cached copy goes through the bound cache service, or through a DELETE
			// intent to it when it is not bound.
			case GROUP_ID_UNDOWNLOAD_ITEM:
				if (playlist != null) {
					AudioItem itemInfo = playlist.getItem(position);
					if (itemInfo != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", itemInfo.uri);
							startService(intent);
						} else {
							cacheService.deleteCache(itemInfo.uri);
						}
					}
				}
				break;
			// Unknown groups fall through to the superclass, whose return value is passed on.
			// Every handled group returns true below.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Each context action has its own group id, so onContextItemSelected can switch on the group
	 * while the item id carries the row position.
	 */
	private static final int GROUP_ID_RINGTONE = 1;
	private static final int GROUP_ID_SOUND = 2;
	private static final int GROUP_ID_ALARM = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_DOWNLOAD_ITEM = 11;
	private static final int GROUP_ID_CACHE_ENABLE_PLAY_TRACK = 12;
	private static final int GROUP_ID_CACHE_ITEM = 13;
	private static final int GROUP_ID_PLAY_ITEM = 14;
	private static final int GROUP_ID_PLAY_ITEM_WITH = 15;
	private static final int GROUP_ID_CACHE_PAUSE_TRACK = 16;
	private static final int GROUP_ID_CACHE_STOP_TRACK = 17;
	private static final int GROUP_ID_CACHE_RESET_TRACK = 18;
	private static final int GROUP_ID_UNDOWNLOAD_ITEM = 19;

	/**
	 * One storage-permission request code for each ringtone type, so onRequestPermissionsResult
	 * knows which kind to set. 50 is the activity request code for the write-settings screen.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Item whose track info is being fetched. It is saved as a parcelable across recreation so
	 * onCreate can restore the lookup state, and cleared when the info arrives or the lookup is
	 * cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * The running track info task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;

	/**
	 * Stream URI whose info lookup failed with error code -3 or -1. onPrepareDialog skips a new
	 * network lookup for it, and it is kept in the saved instance state.
	 */
	volatile String lastBadUri;

	/**
	 * This screen's page position from AppInfo, used for the fallback share text. -1 means it has
	 * not been looked up yet.
	 */
	int pageIndex = -1;

	/**
	 * Resolves the repeat mode. The stored preference comes first, then the playlist, then the
	 * service, then OFF. loadRepeatMode already defaults to OFF, so the later sources are reached
	 * only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same resolution as getRepeatMode, for shuffle: stored preference, then playlist, then
	 * service, then SEQUENTIAL. The preference default makes the stored value win whenever
	 * preferences are available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Modes live in this named preferences file. The activity's own getPreferences file holds the
	 * scroll position and player state instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev530702.app1075310.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string names no RepeatMode. The same
	 * holds for ShuffleMode in loadShuffleMode.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			final String defValue = Playlist.RepeatMode.OFF.name();
			String value = sp.getString(REPEAT_MODE, defValue);
			result = Playlist.RepeatMode.valueOf(value);
		}
		return result;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			final String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String value = sp.getString(PLAYLIST_MODE, defValue);
			result = Playlist.ShuffleMode.valueOf(value);
		}
		return result;
	}

	/**
	 * These two fields carry a ringtone request across the rationale dialog, the permission prompt
	 * and the write-settings screen. A value of -1 in either means no request is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * True while the track info dialog should show. It is saved in the instance state and cleared
	 * by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;

	/**
	 * Last text passed to setTrackTitle. It is compared against the no-track string to decide
	 * whether a title may be replaced, and it is saved across recreation.
	 */
	private String statusText;

	/**
	 * The playlist this screen shows. It can be the same object the service holds:
	 * syncPlaylistAndService adopts the service's object for the same playlist, and other paths
	 * hand this one to the service.
	 */
	private Playlist playlist;

	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Assigned in the connection callbacks. It is null until a bind completes and again after
	 * onDestroy, so every use checks it.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheApi cacheApi;

	/**
	 * Refresh menu item whose action view shows progress. It is null before the options menu is
	 * built and when no refresh action is needed.
	 */
	private MenuItem refreshMenuItem;

	private SeekBar seekBar;
	private TextView titleView, currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;

	/**
	 * The primary and secondary tints are recomputed by applyThemeColors from the toolbar theme or
	 * swatch text colour. controlsColor holds the swatch background.
	 */
	private int controlsColor;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private static boolean autoAdvance = true;
	/**
	 * Shared by every instance for the parent navigation check in isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper sHelper = new MivorioActivity.NavigationHelper();
	private boolean showShareOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showRingtoneOption = true;
	private boolean showShareAction = true;

	/**
	 * Phase of the blink timer. The next tick shows the time when this is true and hides it when
	 * false, then flips the value.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Whether the track resources describe a playlist that must be expanded. Expandable playlists
	 * are loaded, expanded and saved through the manager, while other playlists are built from
	 * resources in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * needRefreshAction keeps the refresh item in the options menu. progressOnReady records a
	 * refresh that started before the menu existed, so onCreateOptionsMenu starts the animation
	 * once the item is found.
	 */
	private boolean needRefreshAction;
	private boolean progressOnReady;

	private boolean retainingInstance;
	/**
	 * autoPlayTrack comes from the launching intent and is consumed once, by whichever of
	 * updateAdapter or syncPlaylistAndService first sees both a playlist and a service.
	 * shouldAutoScroll plays row 0 through the same paths.
	 */
	private boolean shouldAutoScroll;
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Inflated track info view. onPrepareDialog reuses it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * serviceBound tracks a live connection. bindRequested prevents a second bindService call
	 * while one is already pending. cacheBound follows the cache connection's callbacks.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;


	/**
	 * Publishes the playlist through the manager's static current playlist, then starts a SAVE.
	 * The static must be set first, because the intent carries only the file name.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager.action.SAVE", null, this, Audio629588_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", "Audio629588_playlist.json");
		Audio629588_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts a rebuild of the playlist from the four track resource arrays. A playlist built from
	 * the expander's id, modes and class name is placed in the manager first, and the manager is
	 * asked to save after expanding. The result arrives as PLAYLIST_EXPANDED or an ERROR
	 * broadcast.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629588_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio629588/playlist_0";
		expander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist expandingPlaylist = expander.build();
		Audio629588_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

		intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629588_track_files);
		intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629588_track_titles);
		intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629588_track_descriptions);
		intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629588_track_types);
		intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", "Audio629588_playlist.json");
		intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Runs when the service connects. An empty service takes this playlist. A service already
	 * holding the same playlist wins, and this screen and its adapter switch to the service's
	 * object so both share one current index. A different non-empty service playlist is left
	 * alone. Any pending auto-play then runs.
	 */
	private void syncPlaylistAndService() {

		if (audioService == null || playlist == null) return;

		Playlist servicePL = audioService.getPlaylist();
		if (servicePL == null || servicePL.size() == 0) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setActive(false);
		} else {
			if (playlist.isSamePlaylist(servicePL)) {
				this.playlist = servicePL;
				audioService.playerType = 0;
				audioService.setActive(false);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					((PlaylistAdapter) adapter).setPlaylist(servicePL);
				}
			}
		}

		// autoPlayTrack is reset after use, so a later reconnect does not replay it.
		if (autoPlayTrack >= 0) {
			playTrack(autoPlayTrack);
			autoPlayTrack = -1;
			shouldAutoScroll = false;
		} else if (shouldAutoScroll) {
			playTrack(0);
			shouldAutoScroll = false;
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the track the service is currently on.
	private void applyLoadedPlaylist(Playlist loaded) {

		if (audioService == null || loaded == null) return;

		// When the service holds a list that does not match the playlist field, the current index
		// is carried over. The service's index is kept if it still points at the service's current
		// item. Otherwise the item is searched in the loaded list, first by identity, then by URI.
		// For example, a stale service index with the current item at position 2 of the loaded
		// list gives 2.
		Playlist servicePL = audioService.getPlaylist();
		if (servicePL != null) {
			Playlist.checkState();
			// A service list that fails matches and is not the same playlist as loaded makes the
			// method return without giving the service anything.
			if (!servicePL.matches(playlist)) {
				if (!servicePL.isSamePlaylist(loaded)) {
					return;
				}
				int index = servicePL.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePL.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = loaded.indexOfItem(current);
						if (index == -1) {
							index = loaded.indexOf(current.uri);
						}
					} else {
						index = -1;
					}
				}
				if (loaded.isValidIndex(index)) {
					loaded.setCurrentIndex(index);
				}
			}
			// The loaded playlist takes the service's playback state, so the state saved later
			// follows what the service is actually doing.
			loaded.playbackState = audioService.getState();
		}
		audioService.setPlaylist(loaded);
		audioService.playerType = 0;
	}

	/**
	 * Selects a row and starts it. The index is set on the playlist before the adapter lookup, and
	 * a row the adapter has no item for returns right after that. The service then gets this
	 * playlist and a PLAY intent with the index. If the service is not bound yet, the same intent
	 * is used to bind.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setActive(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio629588.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// titleView is dropped so the next setTrackTitle looks the view up again.
			titleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * On connect the service object comes from the binder's serviceRef. The seek bar, paused
	 * blink, playlist sync and mode indicators all refresh from it in that order. Disconnect only
	 * clears serviceBound and keeps the audioService reference.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkerTask != null) {
						blinkerTask.start();
					}
				}
			}
			syncPlaylistAndService();
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at a shared data file and given this screen's own
	 * data file name for mergeAndDelete. Disconnect clears cacheBound and cacheApi.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio629588_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Returns true only with a bound cache service and a non-empty file name whose path under the
	 * cache directory exists. Any missing piece gives false instead of an error.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts only. For example, title T
	 * with artist A and year Y gives "T (A, Y)", title T with only album B gives "T (B)", and
	 * title T alone gives "T". Remote items add a space and the URI. Without a title the URI alone
	 * is used, and with neither the result is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {

		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// title is non-empty on this path, so remote items always read "title uri".
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text is wrapped in the "listening to" string; an empty text stays empty.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Delivers a remote lookup result. The dialog work is posted to handler, which is created with
	 * the activity on the UI thread, so it runs there whichever thread calls this. infoTask and
	 * pendingItem are cleared at once, so a cancel does not act on a lookup that has already
	 * finished.
	 */
	void showTrackInfo(final AudioItem item, final AudioInfo track) {

		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				public void run() {
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					String trackTitle = "";
					String shoutcast = "";
					String newline = System.getProperty("line.separator");
					// Stream statistics are shown only for a real result: the check compares
					// against AudioInfo.empty() by reference. When a song title exists, the dialog
					// title reads the item title, a blank line, then the song title.
					if (track != null && track != AudioInfo.empty()) {
						if (track.getSongTitle().length() > 0) {
							trackTitle += item.title + newline + newline + track.getSongTitle();
						} else {
							trackTitle += item.title;
						}
						shoutcast = getString(track.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += newline + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners);
						shoutcast += newline + getString(R.string.metadata_peak_listeners, track.peakListeners);
						shoutcast += newline + getString(R.string.metadata_max_listeners, track.maxListeners);
						shoutcast += newline + getString(R.string.metadata_bitrate, track.bitrate);
					} else {
						trackTitle += item.title;
					}
					trackInfoTitle = trackTitle;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	static final int DIALOG_ID_TRACK_INFO = 2;
	static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	// Need handler for callbacks to the UI thread
	private final Handler handler = new Handler();

	/**
	 * SEQUENTIAL and any unknown mode reset the icon and tint it with the secondary colour.
	 * SHUFFLE keeps the current icon and tints it with the primary colour, so the tint alone shows
	 * the mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			Resources res;
			Drawable d;
			int color;
			switch (mode) {
				case SEQUENTIAL:
					res = getResources();
					d = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffle.setImageDrawable(d);
					color = secondaryColor;
					shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					color = primaryColor;
					shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
					res = getResources();
					d = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffle.setImageDrawable(d);
					color = secondaryColor;
					shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist. Turning shuffle on
	 * reshuffles this playlist, but reshuffles the service's playlist only when hasSameTracks
	 * reports a difference. The mode is committed to preferences, which getShuffleMode reads
	 * first, and a non-empty message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {

		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameTracks = playlist != null && servicePlaylist.hasSameTracks(playlist);
				if (!sameTracks) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);

		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor spEdit = sp.edit();
			if (spEdit != null) {
				spEdit.putString(PLAYLIST_MODE, newMode.name());
				spEdit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes show the repeat icon in the secondary colour. ALL_TRACKS shows it in
	 * the primary colour, whose SRC_IN filter replaces the theme filter set just before it.
	 * ONE_TRACK switches to the repeat-one icon in the primary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			Resources res;
			Drawable d;
			int color;
			switch (mode) {
				case OFF:
					res = getResources();
					d = res.getDrawable(R.drawable.ic_repeat_black_24dp);
					repeat.setImageDrawable(d);
					color = secondaryColor;
					repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					res = getResources();
					d = res.getDrawable(R.drawable.ic_repeat_black_24dp);
					repeat.setImageDrawable(d);
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					res = getResources();
					d = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeat.setImageDrawable(d);
					color = primaryColor;
					repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
					res = getResources();
					d = res.getDrawable(R.drawable.ic_repeat_black_24dp);
					repeat.setImageDrawable(d);
					color = secondaryColor;
					repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to this playlist, updates the icon, and commits the mode
	 * to preferences, so getRepeatMode returns it from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);

		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor spEdit = sp.edit();
			if (spEdit != null) {
				spEdit.putString(REPEAT_MODE, newMode.name());
				spEdit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument.
	 * Dismissing with back or an outside touch calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();
		dialog.show();
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	private void startRefreshAnimation() {

		// if progressOnReady is true, refreshing will start when the refresh action is ready
		// if progressOnReady is false, refreshing should be already on
		if (refreshMenuItem != null) {
			// The expandActionView and collapseActionView calls start and stop the refresh item's progress view.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			this.progressOnReady = false;
		} else {
			this.progressOnReady = true;
		}
	}

	/**
	 * Stops the animation if the item exists and clears any deferred start, so a menu built later
	 * does not start it again.
	 */
	private void stopRefreshAnimation() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.progressOnReady = false;
	}

	/**
	 * statusText is recorded even when the view cannot be found, so later comparisons and the
	 * saved state still see the title.
	 */
	private void setTrackTitle(String title) {

		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The pause button shows only when playing is requested and the service is on this playlist.
	 * Play and pause always get opposite visibility.
	 */
	private void setPlayPauseVisible(boolean playing) {

		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isDifferentFromLastBad(String uri) {
		// Repeat lookups for the URI stored in lastBadUri are skipped. A null URI is never
		// treated as new.
		return uri != null && !uri.equals(lastBadUri);
	}

	/**
	 * Asks the user before opening the system write-settings screen for this package. The request
	 * and row are stored so onActivityResult can resume them. Cancel, any other button, or
	 * dismissing the dialog clears them.
	 */
	private void requestWriteSettings(int request, final int position) {

		pendingPermissionRequest = request;
		// The position is stored in pendingIndex and replayed after the settings screen
		// returns.
		pendingIndex = position;

		DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev530702.app1075310"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingIndex = -1;
						break;
					default:
						pendingPermissionRequest = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener dcc = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), dcl, dcc);
	}

	/**
	 * One Toast object is reused, so quick mode changes replace the shown text instead of queuing
	 * new toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message) {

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
	 * Second step of the ringtone flow. If storage permission is granted, it sets the sound at
	 * once and clears the pending request. Otherwise it requests the permission, first showing a
	 * rationale when the system asks for one, and returns with the request still pending for
	 * onRequestPermissionsResult.
	 */
	private void checkPermissionAndSet(int request, final int position) {

		pendingPermissionRequest = request;
		pendingIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The OK button uses pendingPermissionRequest as the request code,
								// so the callback maps it back to the same ringtone type.
								ActivityCompat.requestPermissions(Audio629588.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingIndex = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener dcc = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), dcl, dcc);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
			}
			// Returning here skips the clearing below, which keeps pendingIndex available to the
			// permission callback.
			return;
		} else {
			switch (request) {
				case PERMISSION_REQUEST_SET_RINGTONE:
					setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_SET_SOUND:
					setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_SET_ALARM:
					setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
					break;
			}
		}
		pendingPermissionRequest = -1;
		pendingIndex = -1;
	}

	/**
	 * The request code selects the ringtone type, and the row comes from pendingIndex. An empty
	 * grantResults array, which an interrupted request can produce, counts as a denial. The
	 * pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {

		switch (request) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_SET_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(request, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingIndex = -1;
	}

	/**
	 * Settings.System.canWrite exists from API 23. Below that, write-settings access comes with
	 * the install-time permission, so true is returned.
	 */
	private boolean canWriteSettings() {

		if (android.os.Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Only the write-settings screen's result is handled. The result code is not consulted;
	 * canWriteSettings is checked again instead. If access is now granted and a request is
	 * pending, it moves on to the storage permission step. If not, the request is dropped.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {

		if (request == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingIndex != -1) {
					checkPermissionAndSet(pendingPermissionRequest, pendingIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(request, result, data);
	}

	/**
	 * Validates the request before handing off to SetRingtoneService. External storage must be
	 * mounted, the row must hold an item, live streams are refused, and ringtones need telephony.
	 * Each refusal is a long toast naming the sound type. The service receives the item, the
	 * playlist folder and the type.
	 */
	private void setRingtoneFor(int position, int ringtoneType) {

		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio629588.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev530702.app1075310.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev530702.app1075310.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev530702.app1075310.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(Audio629588.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio629588_activity_title);
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {

		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Audio";
	}

	/**
	 * Negative positions are ignored. Any other tapped row starts playing through playTrack.
	 */
	@Override
	public void onItemClick(int position) {

		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private void setCurrentTime(String time) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {

		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * True when this screen's playlist is the same playlist as the service's, whether or not
	 * anything is playing. Most UI updates depend on this check.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A device is treated as having telephony unless a TelephonyManager exists and reports
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {

		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A value of -1 means no colour was supplied. The primary colour then comes from the toolbar
	 * theme's primary text colour, and stays unchanged if no toolbar theme is set. The secondary
	 * colour is derived from the theme and the primary colour, or equals the primary when there is
	 * no theme. Transport buttons and times get the primary colour; shuffle and repeat get the
	 * secondary.
	 */
	private void applyThemeColors(int color) {

		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Brings the controls in line with the service. If the service is missing or on another
	 * playlist, everything resets to zero with the no-track title. Otherwise, once the player is
	 * prepared, max and progress come from duration and position, with -1 shown as 0:00. The seek
	 * listener is attached on every call and seeks only for user drags on this playlist.
	 */
	private void updateSeekBar() {

		// Looked up on every call, because onStop clears seekBar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTime();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service title replaces the shown title only when no title is shown yet or it
				// is the no-track string, so an error or blank set by a broadcast is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int position = audioService.getCurrentPosition();
				String currentTime;
				if (position != -1) {
					seekBar.setProgress(position);
					currentTime = TimeFormatter.formatTime(position);
				} else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTime(currentTime);
				String totalTime;
				int duration = audioService.getDuration();
				if (duration != -1) {
					totalTime = TimeFormatter.formatTime(duration);
				} else {
					totalTime = "0:00";
				}
				setTotalTime(totalTime);
				if (audioService.isPlaying()) {
					// progressUpdater reposts itself every 1000 ms for as long as the service
					// keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String currentTime = TimeFormatter.formatTime(progress);
							setCurrentTime(currentTime);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			setPlayPauseVisible(audioService.isPlaying());
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll position. A pending auto-play starts only if the service is stopped, or paused on
	 * another playlist, so ongoing playback is not interrupted. autoPlayTrack is consumed either
	 * way. Without a playlist or service, the pending values wait for syncPlaylistAndService.
	 */
	private void  updateAdapter() {

		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629588);
			recyclerView.setAdapter(adapter);
		} else {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// do auto-play/auto-scroll if required
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist);
				if (shouldPlay) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (shouldAutoScroll) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist);
				if (shouldPlay) {
					playTrack(0);
				}
			} else {
				return;
			}
			shouldAutoScroll = false;
		}
	}

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Scrolls to the row saved by saveScrollPosition, or to the top if nothing was saved.
	 */
	private void restoreScrollPosition() {

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible. It also saves the
	 * playlist's playback state name and current index in the activity's own preferences.
	 */
	private void saveScrollPosition() {

		if (layoutManager != null) {
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItemPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (playlist != null) {
						prefsEdit.putString("playerState", playlist.playbackState.name());
						int trackIndex = playlist.getCurrentIndex();
						prefsEdit.putInt("currentTrack", trackIndex);
					}
					prefsEdit.commit();
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return sHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private Toast toast = null;

	/**
	 * Sets up the controls and the list and restores the dialog and title state. It then gets the
	 * playlist in one of three ways: loading the saved expandable playlist through the manager,
	 * building a fixed playlist directly from resources, or, while the manager is still loading,
	 * waiting for its broadcast. Binding and receivers follow in onStart.
	 */
	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		boolean restoringTrackInfo = false;

		setToolbarTitle(R.string.Audio629588_activity_title);

		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the ids from their layout.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (pageIndex == -1) {
			pageIndex = AppInfo.getPageIndex(this);
		}

		// A restored pending lookup item counts as restoring track info. That changes the max age
		// passed to loadPlaylist below, just as a showing dialog does.
		if (icicle != null) {
			restoringTrackInfo = icicle.getBoolean(TRACK_INFO_SHOWING);
			this.showingTrackInfo = restoringTrackInfo;

			lastBadUri = icicle.getString(LAST_BAD_URI);

			pendingItem = (AudioItem) icicle.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = icicle.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = icicle.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = icicle.getString(TRACK_INFO_ARTIST);
			trackInfoYear = icicle.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = icicle.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = icicle.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = icicle.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = icicle.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressOnReady = icicle.getBoolean(START_PROGRESS_ON_READY);
			needRefreshAction = icicle.getBoolean(NEED_REFRESH_ACTION);
			this.playlistExpandable = icicle.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack, when present, names a row to play once the playlist and the service
			// are both ready.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		shouldAutoScroll = false;

		if (!Audio629588_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio629588_track_types, R.array.Audio629588_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day. It is the MAX_AGE_MILLISECS value sent with the load
				// request, and it drops to 0 while track info is being restored.
				long maxSaveAge = 86400000L;
				if (restoringTrackInfo || this.showingTrackInfo) {
					maxSaveAge = 0;
				}
				loadPlaylist(maxSaveAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with no manager broadcast involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio629588/playlist_0";
				Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Audio629588_track_files, R.array.Audio629588_track_titles, R.array.Audio629588_track_descriptions, R.array.Audio629588_track_types);
				withTracks.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.className = getClass().getName();
				playlist = withTracks.build();
				updateAdapter();
			}
		} else {
			// While the manager is busy, a fresh start still works out whether the playlist is
			// expandable, and a running expansion shows the refresh animation. A restored start
			// keeps its saved flags.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio629588_track_types, R.array.Audio629588_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio629588_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Saves what onCreate reads back: the pending lookup item, the last failed stream, the track
	 * info texts and scroll offset, the refresh flags and the shown title. The scroll offset is
	 * re-read from the dialog's scroll view while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {

		super.onSaveInstanceState(state);

		if (pendingItem != null) {
			state.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		state.putString(LAST_BAD_URI, lastBadUri);

		state.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		state.putString(TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(START_PROGRESS_ON_READY, progressOnReady);
		state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(STATUS_TEXT, statusText);
	}

	private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
	private static final String LAST_BAD_URI = "LastBad7Html";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	private static final String STATUS_TEXT = "StatusText";

	private static final String START_PROGRESS_ON_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	@Override
	public void onResume() {

		super.onResume();
	}

	/**
	 * The scroll position and playlist state are saved on every pause.
	 */
	@Override
	public void onPause() {

		super.onPause();

		saveScrollPosition();

		retainingInstance = false;
	}

	/**
	 * On return from the background, an expandable playlist is refreshed according to the
	 * manager's stored status. EXPANDED triggers a new expansion, and SAVED triggers a load with
	 * the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// check the status, to see if we need to expand
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio629588_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds to AudioService only once; bindRequested blocks a repeat while a bind is pending. Each
	 * of the three local receivers is registered only if it is not already registered.
	 * updateSeekBar runs at once and shows the reset, no-track state until the bind completes.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev530702.app1075310.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 0);
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev530702.app1075310.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev530702.app1075310.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev530702.app1075310.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev530702.app1075310.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(serviceReceiver, filter);
		}

		if (ringtoneReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev530702.app1075310.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updateSeekBar();
	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless a save is already running, cancels
	 * the cache task, unbinds, and unregisters the receivers. titleView and seekBar are dropped so
	 * they are looked up again after a restart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio629588_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch colour other than -1 becomes the controls background. The text colour is passed to
	 * applyThemeColors, where -1 again means the colour is derived from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {

		if (swatchColor != -1) {
			controlsColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The share item is either forced onto the toolbar with its icon or removed. The refresh item
	 * is kept only when needRefreshAction is set, and a refresh requested before the menu existed
	 * starts its animation here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressOnReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Creates the two managed dialogs. The track info dialog inflates trackInfoView, which
	 * onPrepareDialog fills. The progress dialog, when cancelled, cancels the lookup task and
	 * removes itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_ID_GETTING_TRACK_INFO:
				ProgressDialog gettingTrackInfo = new ProgressDialog(this);
				dialog = gettingTrackInfo;
				gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfo.setIndeterminate(true);
				gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							// removeDialog discards the cached dialog, so the next showDialog runs
							// onCreateDialog and onPrepareDialog again and starts a fresh lookup.
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For track info, fills each section from the stored fields and hides the heading, divider and
	 * text of any section whose value is empty. The title always shows, with a no-title string as
	 * fallback. For the progress dialog, starts the lookup for pendingItem, choosing the remote,
	 * asset or stream task by the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_ID_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, once the description
							// text has its height.
							scrollView.post(new Runnable() {

								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
			final AudioItem pending = this.pendingItem;
			if (pending != null) {
				if (pending.type.isLiveStream()) {
					// A stream URI recorded in lastBadUri is not queried again, and only the
					// basic info is shown.
					if (isDifferentFromLastBad(pending.uri)) {
						this.pendingItem = pending;
						RemoteTrackListener listener = new RemoteTrackListener(Audio629588.this, pending);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{pending.uri});
					} else {
						showTrackInfo(pending, AudioInfo.empty());
					}
				} else {
					this.pendingItem = pending;
					TrackInfoListener listener = new TrackInfoListener(Audio629588.this, pending);
					// Assets are opened through AssetManager, with the playlist folder as a prefix
					// when one is set. An IOException ends the lookup and posts TrackInfoFallback,
					// which shows the dialog with only the item's own title and description.
					if (pending.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						infoTask = task;
						try {
							String filename = pending.uri;
							String folderName = Audio629588.this.playlist != null ? Audio629588.this.playlist.folder : null;
							if (folderName != null && !"".equals(folderName)) {
								filename = folderName + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallback(Audio629588.this, pending));
							}
						}
					} else {
						StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{pending.uri});
					}
				}
			} else {
				// Without a pending item, a posted action removes the progress dialog and shows a
				// toast saying the info could not be fetched.
				if (handler != null) {
					handler.post(new NoPendingItemAction(Audio629588.this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens. Any
	 * shuffle mode other than SEQUENTIAL checks the on entry, and unknown repeat modes leave the
	 * off entry checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMode = item.getSubMenu();
			if (shuffleMode != null) {
				MenuItem checkItem = shuffleMode.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMode = item.getSubMenu();
			if (repeatMode != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int itemId = R.id.repeat_mode_off;

				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkItem = repeatMode.findItem(itemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Share text prefers the prepared service's track title, unless it is the no-track
			// string, followed by the URI for remote items. Next comes the playlist's current
			// item, and finally the page title.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getPageTitle(this, pageIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Repeat choices are ignored without a playlist and then fall through to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Shuffle choices always apply but leave handled false, so the superclass also
			// receives the selection.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Stop is reported as handled even when no service is bound.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio629588.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * retainingInstance is set while a non-configuration instance is being retained, and onPause
	 * sets it back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Polls the service position once per second while it plays, showing 0:00 when the service
	 * returns -1. The chain stops on its own once playback stops, the service is gone, or onStop
	 * has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService == null) return;

			if (seekBar != null) {
				int newPosition = audioService.getCurrentPosition();
				if (newPosition != -1) {
					seekBar.setProgress(newPosition);
					String currentTime = TimeFormatter.formatTime(newPosition);
					setCurrentTime(currentTime);
				} else {
					seekBar.setProgress(newPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Stops the blink timer and makes the time visible again, ending a paused blink. Nothing
	 * happens until currentTimeView has been looked up by setCurrentTime.
	 */
	private void showCurrentTime() {

		if (blinkerTask != null && currentTimeView != null) {
			blinkerTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Play resumes at the playlist's current index, or 0 without a playlist. Prev and next go
	 * through the service only when it is on this playlist; otherwise they just move the local
	 * selection and redraw the list.
	 */
	@Override
	public void onClick(View clicked) {

		if (clicked == null) return;

		switch (clicked.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio629588.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio629588.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio629588.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio629588.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio629588.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button cycles
			// OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each change shows a toast.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Cancels a running lookup and drops the service reference. The unbind itself already happened
	 * in onStop.
	 */
	@Override
	public void onDestroy() {

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Each tick flips the current time's visibility using timeBlinkVisible. The timer starts when
	 * playback pauses and is stopped by showCurrentTime.
	 */
	private BlinkTimer blinkerTask = new BlinkTimer(new Runnable() {

		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Asks the manager to load the saved playlist file, passing maxAgeMillis as the age limit. The
	 * outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent intent = new Intent("com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager.action.LOAD", null, this, Audio629588_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", "Audio629588_playlist.json");
		intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Connects a remote stream lookup back to its activity and item. A loaded result goes to
	 * showTrackInfo, which posts the dialog work to the UI thread.
	 */
	static final class RemoteTrackListener implements RemoteTrackInfoTask.DownloadListener {
		final Audio629588 activity;
		final AudioItem item;

		RemoteTrackListener(Audio629588 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackError(String uri, int code) {
			// Only codes -3 and -1 record the uri as lastBadUri. Other error codes are
			// ignored.
			if ((code == -3) || (code == -1))
				this.activity.lastBadUri = uri;
		}

		@Override
		public final void onTrackInfoLoaded(AudioInfo info) {
			this.activity.showTrackInfo(this.item, info);
		}
	}

	/**
	 * Handles file and asset lookups by filling the fields that onPrepareDialog reads and then
	 * showing the dialog. It calls the activity directly rather than through the handler, so the
	 * callback must arrive on the UI thread.
	 */
	static final class TrackInfoListener implements TrackInfoCallback {
		final Audio629588 activity;
		final AudioItem item;

		TrackInfoListener(Audio629588 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfoReceived(TrackInfo trackInfo) {
			// Dismisses the getting-track-info dialog before showing the track info dialog.
			this.activity.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
			this.activity.infoTask = null;
			this.activity.pendingItem = null;
			this.activity.trackInfoTitle = this.item.title;
			if (trackInfo != null) {
				this.activity.trackInfoArtist = trackInfo.artist;
				this.activity.trackInfoAlbum = trackInfo.album;
				this.activity.trackInfoYear = trackInfo.year;
			} else {
				this.activity.trackInfoArtist = "";
				this.activity.trackInfoAlbum = "";
				this.activity.trackInfoYear = "";
			}
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			this.activity.showingTrackInfo = true;
			// The scroll offset is reset after the fields are filled, so the dialog opens at the top
			// with the new values.
			this.activity.trackInfoScrollY = 0;
			this.activity.showDialog(DIALOG_ID_TRACK_INFO);
		}
	}

	/**
	 * Posted when the asset could not be opened. It shows the track info dialog with only the
	 * item's own title and description, and blanks the other sections.
	 */
	static final class TrackInfoFallback implements Runnable {
		final Audio629588 activity;
		final AudioItem item;

		TrackInfoFallback(Audio629588 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
			this.activity.infoTask = null;
			this.activity.pendingItem = null;
			this.activity.trackInfoScrollY = 0;
			this.activity.trackInfoTitle = this.item.title;
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			// The flag is set before the dialog is shown, matching the order used on the loaded-info path.
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(DIALOG_ID_TRACK_INFO);
		}
	}

	/**
	 * Posted from onPrepareDialog when the progress dialog is prepared without a pending item.
	 */
	static final class NoPendingItemAction implements Runnable {
		final Audio629588 activity;

		NoPendingItemAction(Audio629588 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Dismisses the getting-track-info dialog, then shows a long toast saying the track info
			// could not be fetched.
			this.activity.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

}
