package com.mivorio.dev530702.app1075310;

/**
 * A stream's state as its SHOUTcast v1 status page (7.html) reports it:
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class AudioInfo {

    /**
     * parse() never returns this instance, so a status line of all zeros is still told apart from
     * it.
     */
    private static final AudioInfo EMPTY = new AudioInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private AudioInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no info" instance; callers compare with it by identity. */
    public static AudioInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the status line (the page text without its markup); null when it is not one. The song
     * title is the rest of the line and may itself hold commas.
     */
    static AudioInfo parse(String line) {
        // The limit of 7 keeps commas inside the title: "5,1,10,100,4,128,A, B" gives the title
        // "A, B".
        String[] fields = line.trim().split(",", 7);
        // A line with fewer than six commas is not a status line.
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Spaces around a number are allowed; any field that is not an int, or that
                // overflows, rejects the whole line.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new AudioInfo(values[0], values[1], values[2], values[3], values[4], values[5], fields[6]);
    }
}
