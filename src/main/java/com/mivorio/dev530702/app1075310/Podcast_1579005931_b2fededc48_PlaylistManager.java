/*
 * Runs load, expand and save requests for playlists on the IntentService worker thread and reports
 * each outcome through local broadcasts that carry a file name, playlist id or status name. Every
 * step records a PlaylistStatus both in the volatile status field and in private shared
 * preferences, so other components can poll progress through the static getStatus helpers without
 * binding to the service. A successful load or expand stores its result in the static
 * currentPlaylist, which later EXPAND and SAVE intents work on, so one of those needs a prior load
 * or setCurrentPlaylist call. Cancellation arrives through onStartCommand on the main thread while
 * the worker may still be busy, and it flags the loader, the expander and the cancelled field.
 */
package com.mivorio.dev530702.app1075310;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev530702.app1075310.Playlist.PlaylistExpander;
import com.mivorio.dev530702.app1075310.Playlist.PlaylistLoader;
import com.mivorio.dev530702.app1075310.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1579005931_b2fededc48_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, but extras use the separate EXTRA_PREFIX, so
     * receivers must read extras through the constants below and not build the names from this
     * prefix.
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48.PlaylistManager.";
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public final static String EXTRA_PREFIX = "com.mivorio.dev530702.app1075310.PlaylistManager.";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference file that holds the status under the key "STATUS" as the enum constant's name.
	 */
	private final static String STATUS_PREFS_NAME = "com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48.PlaylistManager";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so any LOAD or EXPAND handled
     * later by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance and is shared by every caller in
	 * the process.
	 */
	private static Playlist currentPlaylist;

    public Podcast_1579005931_b2fededc48_PlaylistManager() {
        super("Podcast_1579005931_b2fededc48_PlaylistManager");
    }
    
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without this
	 * extra falls back to 24 hours.
	 */
	static Intent createLoadIntent(Context ctx, String filePathName) {
		Intent result = new Intent(ACTION_LOAD, null, ctx, Podcast_1579005931_b2fededc48_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filePathName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
       return result;		
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale. In each case
	 * the status has been set, except on cancel inside the loader, which the caller reports.
	 */
	private Playlist loadPlaylist(String filePathName, long maxAgeMilliseconds) {
		Playlist result = null;
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started and not from when reading finished.
				long currentTime = System.currentTimeMillis();

				loader.load(this, filePathName);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp; 

					// A max age of 0 or less skips this test; otherwise an age of 1000 ms against
					// a limit of 86400000 passes, while a negative age (timestamp in the future)
					// counts as stale.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// FRESH is set only after readPlaylist returns; if it throws IOException
						// the catch below sets ERROR_LOADING instead.
						result = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}

		return result;
	}	
	
    static PlaylistStatus getStatus(ContextWrapper ctx) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	// Reads the persisted value rather than the field, so it reflects the last status written
    	// by any instance, even after the service has stopped.
    	SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
 
    	if (prefs != null && prefs.contains("STATUS")) {
    		String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
    		// constant.
    		result = PlaylistStatus.valueOf(statusName);
    	}
    	
    	return result;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast_1579005931_b2fededc48_PlaylistManager.currentPlaylist = currentPlaylist;
	}
    
	private void savePlaylist(Playlist playlist, String filePathName) {
		// A null playlist or a null or empty path skips the save and falls through to ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filePathName != null && !"".equals(filePathName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filePathName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filePathName);
					// Returning here keeps a successful save from reaching the error status and
					// broadcast below.
					return;
		        } catch (IOException e) { // Includes FileNotFoundException
		            e.printStackTrace();
		        }
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePathName, null);
	}
    
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Writing the preference as well keeps the static getStatus helpers in step with this
		// instance.
		saveStatus("STATUS", status);
	}

	private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(name, status.name());
                // commit writes synchronously, which is acceptable here because this runs on the
                // worker thread, and it makes the new status visible before the following
                // broadcast is sent.
                prefsEditor.commit();
            }
        }
	}

	private void broadcastPlaylistSaved(String filePathName) {
        Intent intent = new Intent();           
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filePathName);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filePathName, String playlistID) {
        Intent intent = new Intent();           
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before this to report the right
        // cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filePathName != null) intent.putExtra(EXTRA_FILENAME, filePathName);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper ctx) {
    	return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
    	// Both helpers read the persisted status, so they answer from any context without access
    	// to this service instance.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper needs this manager; onCreate runs before any intent is handled,
        // so it is set in time.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// Cancel any download in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state  = LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String path = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// default 24 hours
            	long maxMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            	// A missing or empty path ends as ERROR_LOADING without creating a loader.
            	if (path == null || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
            	}
            	else {
                    Playlist playlist = loadPlaylist(path, maxMillis);
    		        
    		        // Cancellation wins over a result: even a playlist that did load is dropped if
    		        // the service flag, the loader or an expander from an earlier EXPAND on this
    		        // instance reports cancelled.
    		        if (cancelled || (loader != null && loader.isCancelled())
    		        		|| (this.expander != null && this.expander.isCancelled())) {
    		        	setStatus(PlaylistStatus.CANCELLED_LOADING);

        		        broadcastError(path, null);
                    }
                    else if (playlist != null) {	            	
		               Intent loadedIntent = new Intent();           
		               loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		               loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		               // Stored before the broadcast so a receiver that calls getCurrentPlaylist
		               // sees the new playlist.
		               currentPlaylist = playlist;
		               loadedIntent.putExtra(EXTRA_FILENAME, path);
		               loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		               broadcastManager.sendBroadcast(loadedIntent);
		            } else {
            		Intent failedIntent = new Intent();           
            		failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The status is whatever loadPlaylist left, for example STALE, NOT_FOUND or
            		// ERROR_LOADING.
            		failedIntent.putExtra(EXTRA_STATUS, status.name());
            		failedIntent.putExtra(EXTRA_FILENAME, path);
            		broadcastManager.sendBroadcast(failedIntent);
	        	}
            }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
            	// This local shadows the static field; the static one is replaced only after a
            	// successful expansion.
            	Playlist currentPlaylist = getCurrentPlaylist();

            	if (currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}

            	String playlistID = currentPlaylist.id;
           	 	// All four resource IDs must be supplied; a missing one stays 0, which is not a
           	 	// valid resource ID, so getStringArray throws Resources.NotFoundException.
           	 	int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);          
           	 	int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);          
           	 	int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);          
           	 	int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
           	 	boolean savePlaylistAfterExpanding = false;
           	 	String filePathName = intent.getStringExtra(EXTRA_FILENAME);
            	          
            	// Only an empty name disables saving; a null name still reads the flag, and
            	// savePlaylist then rejects it with ERROR_SAVING.
            	if (!"".equals(filePathName)) savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
                // A cancel that arrived before this point skips building the expander at all.
                if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, currentPlaylist.id);
	                return;
                }
            	else {
            		Resources resources = getResources();
            		
            		if (resources != null) {
            			// The expander takes id and title from the current playlist, and the other
            			// metadata is copied below so the built playlist keeps them.
            			expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);        			
        				if (expander != null) {
	            			String[] files = resources.getStringArray(filesResID);
	            			String[] titles = resources.getStringArray(titlesResID);
	            			String[] descriptions = resources.getStringArray(descriptionsResID);
	            			String[] trackTypes = resources.getStringArray(trackTypesResID);
	            			expander.description = currentPlaylist.description;
	                		expander.imageUrl = currentPlaylist.imageUrl;
	                		expander.author = currentPlaylist.author;
	                		expander.link = currentPlaylist.link;
                    		
	                		// The playlist returned by build becomes the result; it stays null if
	                		// resources or the expander were unavailable, which leads to
	                		// ERROR_EXPANDING.
	                		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                		}
            		}
                }

	            // Checked before the result, so an expansion cancelled midway is reported as
	            // cancelled even when build returned a playlist.
	            if (this.expander != null && this.expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistID);
                }
	            else if (playlist != null) {	            	
            		setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService is handed the playlist before the broadcast, and
                    // currentPlaylist is replaced before it too, so receivers see the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent expandedIntent = new Intent();           
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Podcast_1579005931_b2fededc48_PlaylistManager.currentPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                           
	            	// When saving follows, a SAVED or error broadcast comes after EXPANDED and the
	            	// final status becomes SAVED or ERROR_SAVING.
	            	if (savePlaylistAfterExpanding) {
	            		savePlaylist(playlist, filePathName);
	            	}
	            } else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistID);
            }
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again itself; this earlier write only covers the moment
            	// before it runs.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Runs on the main thread while onHandleIntent may still be busy, which is why the
				// flags and the loader state are volatile or checked by the worker.
				cancelled = true;
 
				// Cancel any download in progress
				if (loader != null) loader.state  = LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				
				// Stopping the service leads to onDestroy, which repeats the cancel on anything
				// still running.
				this.stopSelf();
			}
		}
		// The super call still queues the CANCEL intent, which onHandleIntent later treats as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
   
}
