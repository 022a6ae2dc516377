/*
 * Holds an ordered list of audio tracks with the current position, the repeat and shuffle rules,
 * and display metadata. previous and advance move currentIndex through the play order, which is
 * list order or, while shuffling, a permutation that shuffle builds and rebuilds when the list
 * size changes. PlaylistExpander turns parallel string arrays into a playlist, fetching each feed
 * row over HTTP and parsing its RSS items into tracks, and can be cancelled from another thread.
 * PlaylistLoader writes a playlist as JSON to a temporary file that is renamed into place, and
 * reads one back in two steps: load, then readPlaylist.
 */
package com.mivorio.dev530702.app1075310;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, play order and repeat mode. Built by a
 * PlaylistExpander (from the resource arrays, fetching feed entries), saved and loaded by a
 * PlaylistLoader. The screens and AudioService share one instance.
 */
public class Playlist {

    /**
     * OFF ends playback after the last track, ONE_TRACK replays the current track on automatic
     * advances only, and ALL_TRACKS wraps at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistTrigger { AUTOMATIC, MANUAL }

    /** AUTOMATIC is the service's advance at the end of a track. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * May be null; the constructor derives folder from it.
     */
    public String id;
    public String title;
    /** Asset sub-folder: the part of the id before the first '/'. */
    public String folder;
    /** The screen to reopen. */
    public String className;
    /** The part of the id before the first '/', never null. */
    public String classNameFragment;
    public PlaylistTrigger trigger;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Neither copied by the expander nor written by save, so a built or loaded playlist starts
     * Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String artist;
    public String album;
    public String genre;
    public String imageUrl;
    public String description;
    public String author;
    public String link;
    public String stationId;
    public String didlLite;
    public String serverId;
    public String options;

    /**
     * Every index in this class, including currentIndex and the entries of order, refers to a
     * position in this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means there is no current track; advance sets it when playback runs past the end.
     */
    private int currentIndex = -1;
    /** Play order while shuffling: item indexes, made by shuffle(). */
    private int[] order;

    /**
     * Example: "music/rock" gives folder "music". "rock" and "/rock" both give "", because a slash
     * at position 0 does not count. A null id is allowed.
     */
    private Playlist(String id) {
        this.id = id;
        int slash = id != null ? id.indexOf('/') : -1;
        folder = slash > 0 ? id.substring(0, slash) : "";
        classNameFragment = folder;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check: an invalid index makes getCurrentItem return null, and previous
        // and advance treat it as no current track.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The item's uri, its key in the download cache. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, using AudioItem's own isSameItem comparison.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri never match, so indexOf(null) returns -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track in play order; before the first it stays on the first, or
     * wraps to the last when repeating all tracks.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // positionOf gives -1 when there is no current track, so position becomes -2 and falls
        // into the wrap rule below. Example, sequential with three tracks on track 0: OFF stays on
        // 0 and ALL_TRACKS moves to 2.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        // Turns the play-order position back into a list index.
        currentIndex = indexAt(position);
    }

    /**
     * Moves to the next track in play order. ONE_TRACK stays on the track at its automatic end;
     * past the last track ALL_TRACKS wraps to the first, otherwise there is no current track
     * (index -1) and playback stops.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // A manual skip with ONE_TRACK still moves on; only the automatic end-of-track advance
        // repeats the track.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC && isValidIndex(currentIndex)) {
            return;
        }
        // With no current track this gives position 0, so advance starts at the first track in
        // play order. Example: three tracks on index 2 give position 3; OFF clears currentIndex,
        // and ALL_TRACKS goes to index 0, or to order[0] while shuffled.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Makes a new random play order, starting with the current track. It is followed while
     * shuffleMode is SHUFFLE; SEQUENTIAL plays in list order again.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Uses the library's default random source, so each call gives a new order.
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            // remove(Integer) removes the value, not the element at that position. Example: four
            // items on index 2, shuffled to [3, 2, 0, 1], become [2, 3, 0, 1], so advancing from
            // the current track follows the new order from its start.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // The order is rebuilt lazily when it is missing or when the list has grown or shrunk
        // since the last shuffle. A list changed without a change in size keeps its old order.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (isShuffled()) {
            // order is then a permutation of all list indexes, so a valid index is always found
            // here.
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    private int indexAt(int position) {
        // position must lie between 0 and size() - 1; previous and advance clamp or wrap it before
        // calling.
        return isShuffled() ? order[position] : position;
    }

    /**
     * Compares only the uris, position by position. Titles and other metadata are ignored, and two
     * null uris count as equal.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String uri = items.get(i).uri;
            if (uri == null ? other.items.get(i).uri != null : !uri.equals(other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares the ids alone, so two playlists with the same id count as the same even if
        // their tracks differ; two null ids are equal.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The very same instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    public static void checkState() {
    }

    /**
     * True when any entry of the types array is a feed (the files array is not needed).
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            // The match ignores case, so "feed" and "FEED" both count.
            if (AudioItem.Type.FEED.name().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from parallel track arrays. build() runs on a worker when there are feed
     * entries: each is fetched over HTTP and its RSS 2.0 items become REMOTE tracks. A failed fetch
     * or parse makes build() return null.
     */
    public static class PlaylistExpander {
        /**
         * Elements in this namespace supply the author, duration and image; all the other elements
         * handled are unprefixed RSS ones.
         */
        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String id;
        public String title;
        public PlaylistTrigger trigger;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String artist;
        public String album;
        public String genre;
        public String imageUrl;
        public String description;
        public String author;
        public String link;
        public String stationId;
        public String didlLite;
        public String serverId;
        public String options;

        /**
         * Each row is {file, title, description, type}, taken by index from the parallel arrays.
         */
        private final List<String[]> tracks = new ArrayList<>();
        /**
         * volatile, so a cancel from another thread is seen by build while it runs on a worker.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** The screens set the id and the other fields themselves. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /**
         * titles, descriptions and types need at least as many entries as files, or this throws
         * ArrayIndexOutOfBoundsException; extra entries are ignored.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        public Playlist build() {
            // Only PENDING moves to RUNNING, so a cancel made before build keeps the state
            // CANCELLED and the first check in the loop returns null.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            Playlist playlist = new Playlist(id);
            playlist.title = title;
            playlist.className = className;
            playlist.trigger = trigger;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.author = author;
            playlist.link = link;
            playlist.stationId = stationId;
            playlist.didlLite = didlLite;
            playlist.serverId = serverId;
            playlist.options = options;
            try {
                for (String[] track : tracks) {
                    // Cancellation is checked before each row here, and before each XML event
                    // inside parseFeed.
                    if (isCancelled()) {
                        return null;
                    }
                    AudioItem.Type type = AudioItem.Type.parse(track[3], track[0]);
                    if (type == AudioItem.Type.FEED) {
                        // Feed episodes are appended at this point, so they sit in the list where
                        // the feed row was, between the tracks of the rows before and after it.
                        readFeed(track[0], playlist);
                    } else {
                        AudioItem item = new AudioItem();
                        item.uri = track[0];
                        item.title = track[1];
                        item.description = track[2];
                        item.type = type;
                        playlist.items.add(item);
                    }
                }
            } catch (IOException e) {
                // Any fetch or parse failure discards the whole playlist, including rows already
                // read.
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
                return null;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
                return null;
            }
            // parseFeed returns quietly when cancelled, so this check keeps a half-read feed from
            // being returned.
            if (isCancelled()) {
                return null;
            }
            // The first track becomes current; an empty result has no current track.
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        public void cancel() {
            // Overrides any state, including DONE and FAILED.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private void readFeed(String url, Playlist playlist) throws IOException, XmlPullParserException {
            // A null value sends no Accept header; connect follows any redirects.
            HttpURLConnection connection = DownloadHelper.connect(url, "Accept", null);
            try {
                int code = connection.getResponseCode();
                // Any code outside 200 to 299, including an unfollowed 3xx, becomes an IOException
                // and so a FAILED build.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = connection.getInputStream();
                try {
                    parseFeed(in, playlist);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Channel title (when the playlist has none), description, link, author and image go to
         * the playlist; each item with an enclosure becomes a REMOTE track whose album is the
         * channel title and whose artist defaults to the channel author.
         */
        private void parseFeed(InputStream in, Playlist playlist) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, unprefixed RSS elements report the empty namespace and itunes:
            // elements report ITUNES_NS, which is how the branches below tell them apart.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            // Where this feed's episodes start, so the closing loop touches only them, even when
            // earlier rows added tracks.
            int first = playlist.items.size();
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem item = null;
            // True inside an RSS <image> element, whose title, link and url children describe the
            // image and must not overwrite the channel's values.
            boolean inImage = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (isCancelled()) {
                    return;
                }
                String name = parser.getName();
                boolean itunes = ITUNES_NS.equals(parser.getNamespace());
                boolean rss = "".equals(parser.getNamespace());
                if (event == XmlPullParser.END_TAG) {
                    // An item is added on its closing tag, and only when hasUri() accepts it;
                    // either way the next <item> starts fresh.
                    if (rss && "item".equals(name) && item != null) {
                        if (item.hasUri()) {
                            playlist.items.add(item);
                        }
                        item = null;
                    } else if (rss && "image".equals(name)) {
                        inImage = false;
                    }
                } else if (event == XmlPullParser.START_TAG && itunes) {
                    if ("author".equals(name)) {
                        // itunes:author inside an item names that episode's artist; outside an
                        // item it becomes the channel author, used as the default below.
                        String text = parser.nextText();
                        if (item != null) {
                            item.artist = text;
                        } else {
                            channelAuthor = text;
                        }
                    } else if ("duration".equals(name) && item != null) {
                        item.duration = parseDuration(parser.nextText());
                    } else if ("image".equals(name) && item == null && playlist.imageUrl == null) {
                        // Only a channel-level itunes:image counts, and only when no image was set
                        // yet, so the first image seen, iTunes or RSS, wins.
                        playlist.imageUrl = parser.getAttributeValue(null, "href");
                    }
                } else if (event == XmlPullParser.START_TAG && rss) {
                    if ("item".equals(name)) {
                        item = new AudioItem();
                        item.type = AudioItem.Type.REMOTE;
                    } else if ("enclosure".equals(name) && item != null) {
                        // With several enclosures, the last one's url wins.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if ("url".equals(name) && inImage) {
                        String text = parser.nextText();
                        if (playlist.imageUrl == null) {
                            playlist.imageUrl = text;
                        }
                    } else if (!inImage && "title".equals(name)) {
                        // A channel-level title seen later replaces an earlier one here; it
                        // reaches the playlist only when the playlist has no title.
                        String text = parser.nextText();
                        if (item != null) {
                            item.title = text;
                        } else {
                            channelTitle = text;
                        }
                    } else if (!inImage && "description".equals(name)) {
                        String text = parser.nextText();
                        if (item != null) {
                            item.description = text;
                        } else if (playlist.description == null) {
                            playlist.description = text;
                        }
                    } else if (!inImage && "link".equals(name) && item == null && playlist.link == null) {
                        playlist.link = parser.nextText();
                    } else if ("pubDate".equals(name) && item != null) {
                        // Kept as the raw feed text; nothing here parses it.
                        item.publishDate = parser.nextText();
                    }
                }
            }
            // A title and author already set by the expander take precedence over the feed's.
            if (playlist.title == null) {
                playlist.title = channelTitle;
            }
            if (playlist.author == null) {
                playlist.author = channelAuthor;
            }
            for (int i = first; i < playlist.items.size(); i++) {
                AudioItem episode = playlist.items.get(i);
                if (episode.artist == null) {
                    episode.artist = channelAuthor;
                }
                // Every episode's album is set to the channel title, which is null when the feed
                // has none.
                episode.album = channelTitle;
            }
        }

        /** "h:mm:ss", "mm:ss" or plain seconds; 0 when unreadable. */
        private static int parseDuration(String text) {
            // Each part shifts the total by 60: "1:02:03" is (1*60+2)*60+3 = 3723, "02:03" is 123,
            // and "95" is 95. Any non-numeric part, including empty text, gives 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files folder:
     * {"timestamp": save time, "playlist": {...}}. load() reads the file and its timestamp;
     * readPlaylist() then builds the playlist.
     */
    public static class PlaylistLoader {

        /**
         * Shared with PlaylistExpander; nothing in PlaylistLoader sets CANCELLED.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms. */
        public long timestamp;
        /**
         * Set only by the one-argument constructor; save needs it.
         */
        private Playlist playlist;
        /**
         * Set by a successful load; readPlaylist needs it, so load must run first.
         */
        private JSONObject playlistJson;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            start();
            try {
                // openFileInput throws FileNotFoundException for a missing file, and readText
                // closes the stream. A missing timestamp or playlist key raises JSONException,
                // which is rethrown as IOException.
                JSONObject root = new JSONObject(DownloadHelper.readText(context.openFileInput(filename)));
                timestamp = root.getLong("timestamp");
                playlistJson = root.getJSONObject("playlist");
            } catch (JSONException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            // Reached only on success; both catch paths rethrow after marking the loader FAILED.
            finish();
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject json = playlistJson;
                // optString with a null fallback returns null for absent keys. That is how null
                // fields come back, since save's put with a null value leaves the key out.
                Playlist result = new Playlist(json.optString("id", null));
                result.title = json.optString("title", null);
                result.className = json.optString("className", null);
                // repeatMode, shuffleMode, items, currentIndex and each item's type are required;
                // a missing one raises JSONException, reported as IOException.
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.artist = json.optString("artist", null);
                result.album = json.optString("album", null);
                result.genre = json.optString("genre", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.link = json.optString("link", null);
                result.stationId = json.optString("stationId", null);
                result.didlLite = json.optString("didlLite", null);
                result.serverId = json.optString("serverId", null);
                result.options = json.optString("options", null);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemJson = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = itemJson.optString("uri", null);
                    item.title = itemJson.optString("title", null);
                    item.description = itemJson.optString("description", null);
                    item.artist = itemJson.optString("artist", null);
                    item.album = itemJson.optString("album", null);
                    item.year = itemJson.optString("year", null);
                    item.publishDate = itemJson.optString("publishDate", null);
                    // A missing duration reads as 0.
                    item.duration = itemJson.optInt("duration");
                    item.type = AudioItem.Type.valueOf(itemJson.getString("type"));
                    result.items.add(item);
                }
                // Not checked against the number of items; readPlaylist also leaves the loader
                // state unchanged.
                result.currentIndex = json.getInt("currentIndex");
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Writes a temporary file and renames it onto the file. */
        public void save(Context context, String filename) throws IOException {
            start();
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("className", playlist.className);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // trigger and playbackState are not saved, so a read playlist has a null trigger
                // and starts Stopped.
                json.put("currentIndex", playlist.currentIndex);
                json.put("artist", playlist.artist);
                json.put("album", playlist.album);
                json.put("genre", playlist.genre);
                json.put("imageUrl", playlist.imageUrl);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("link", playlist.link);
                json.put("stationId", playlist.stationId);
                json.put("didlLite", playlist.didlLite);
                json.put("serverId", playlist.serverId);
                json.put("options", playlist.options);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("publishDate", item.publishDate);
                    itemJson.put("duration", item.duration);
                    itemJson.put("type", item.type.name());
                    items.put(itemJson);
                }
                json.put("items", items);
                JSONObject root = new JSONObject();
                // The same value is kept in the timestamp field for the caller.
                timestamp = System.currentTimeMillis();
                root.put("timestamp", timestamp);
                root.put("playlist", json);

                File file = new File(context.getFilesDir(), filename);
                // The whole document goes to the temporary file first, so file is replaced only by
                // a completely written version.
                File temp = new File(context.getFilesDir(), filename + ".tmp");
                Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
                try {
                    out.write(root.toString());
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to rename " + temp + " to " + file);
                }
            } catch (JSONException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            finish();
        }

        private void start() {
            // Only PENDING moves on here, and finish and fail act only from RUNNING. The state
            // therefore changes only on a loader's first load or save; later calls leave DONE or
            // FAILED as they were.
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        private void fail() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FAILED;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
