package com.mivorio.dev530702.app1075310;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: CacheItems by URI, at most maxSize of them. When full, the least recently
 * used item is dropped and its downloaded file deleted. Used from the main thread and the workers.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String filename, String filePath, boolean success);
    }

    /**
     * maxSize 0 trims any added item at once, so this map never keeps an item and its setters have
     * no lasting effect.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * statusListener runs outside the map's lock; deleteListener runs from trim while the lock is
     * held.
     */
    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final int maxSize;
    /** Oldest use first. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener l) {
        this.maxSize = maxSize;
        this.deleteListener = l;
    }

    /**
     * Adds the other map's items; for a key in both, the other map's record wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Items are moved over as the same CacheItem objects, not copies, so afterwards both maps
        // share them.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                // Removed first so the key moves to the end of the insertion order.
                items.remove(item.key);
                items.put(item.key, item);
            }
        }
        // Trimming goes by lastUsed, so merged items older than this map's may be dropped at once,
        // together with their files.
        trim();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key reads as CacheItem.empty() and is not added to the map.
        return (null != item) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            // Only the write is locked; the listener runs afterwards, so it may report a status
            // another thread has since replaced.
            use(key).state = status;
        }
        if (null != statusListener) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        use(key).cached = downloaded;
    }

    public synchronized int getProgress(String key) {
        return getItem(key).progress;
    }

    public synchronized void setProgress(String key, int progress) {
        use(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.CacheState status) {
        // These are two separate lock holds, so a reader can see the new progress with the old
        // status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * The app's external files folder "audio"; built without a Context, as the map is made in a
     * field initialiser.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev530702.app1075310/files/audio").getAbsolutePath();
    }

    /**
     * A name made from the URI alone, so the same URI always gets the same file; it keeps the
     * URL's extension.
     */
    public String createFileName(String uri) {
        // Name-based (type 3) UUID of the UTF-8 bytes: the same uri gives the same name on every
        // run.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // With no extension the name is the bare UUID, with no trailing dot.
        return extension.isEmpty() ? name : name + "." + extension;
    }

    public synchronized void setFileName(String key, String fileName) {
        use(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        // An item with no file name gives an empty path, not the bare directory.
        return fileName.isEmpty() ? "" : getDirectory() + "/" + fileName;
    }

    /** Writes the items to stream, then closes it. */
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        try {
            // Format: the count, then for each item its key, cached, fileName, state name,
            // progress and lastUsed. read() must use the same order. writeUTF throws on strings
            // over 65535 encoded bytes.
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeBoolean(item.cached);
                out.writeUTF(item.fileName);
                // Stored by enum name, so renaming a CacheState makes older files fail in read's
                // valueOf.
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeLong(item.lastUsed);
            }
        } finally {
            out.close();
        }
    }

    /** Adds the items read from stream, then closes it. */
    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        try {
            // A count of zero or less reads no items.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                // An unknown state name throws IllegalArgumentException, not IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.lastUsed = in.readLong();
                // A read item replaces any existing one with the same key and keeps its stored
                // lastUsed.
                items.put(item.key, item);
            }
            // Trims once, after all items are in, so a file holding more than maxSize items loses
            // the least recently used ones and their files.
            trim();
        } finally {
            in.close();
        }
    }

    /**
     * Returns the key's item, made if missing, marked as used now.
     */
    private CacheItem use(String key) {
        // Removed and put back so the key moves to the end of the insertion order.
        CacheItem item = items.remove(key);
        if (null == item) {
            item = new CacheItem(key);
        }
        item.lastUsed = System.currentTimeMillis();
        items.put(key, item);
        // This may evict another item; with maxSize 0 the returned item is itself no longer in the
        // map.
        trim();
        return item;
    }

    private void trim() {
        // Scans every item for each removal; among equal lastUsed values, the first in iteration
        // order goes.
        while (items.size() > maxSize) {
            CacheItem oldest = null;
            for (CacheItem item : items.values()) {
                if ((null == oldest) || (item.lastUsed < oldest.lastUsed)) {
                    oldest = item;
                }
            }
            items.remove(oldest.key);
            // Only downloaded items with a file name touch the disk, and the listener hears of
            // each attempt, whether it succeeded or not.
            if (oldest.cached && !oldest.fileName.isEmpty()) {
                String path = getDirectory() + "/" + oldest.fileName;
                boolean deleted = new File(path).delete();
                if (null != deleteListener) {
                    deleteListener.onDelete(oldest.key, path, deleted);
                }
            }
        }
    }
}
