package com.tortavex.sholawat.tarhim.mp3.offline;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listener statistics of a SHOUTcast server, as given by its 7.html page.
 */
public class ListenerStats {

    /**
     * parse never returns this; it gives null on bad input. Callers test for this instance with
     * ==.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** 1 when the source is connected, 0 when the server has no source. */
    public final int status;
    public final int currentListeners;
    public final int listenerLimit;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String serverTitle;

    private ListenerStats(int status, int currentListeners, int listenerLimit, int peakListeners,
            int maxListeners, int bitrate, String serverTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.listenerLimit = listenerLimit;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.serverTitle = serverTitle;
    }

    /** The shared instance standing for "no statistics"; compare with ==. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The song title the server reports, "" when none. */
    public String getServerTitle() {
        return serverTitle;
    }

    /**
     * Parses a 7.html page, whose body is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
     * for example "3,1,10,50,3,128,Tarhim, part 1" gives 3 listeners of 50 and the title
     * "Tarhim, part 1". Gives null when a field is missing or a number is not a number.
     */
    public static ListenerStats parse(String page) {
        Matcher matcher = BODY.matcher(page);
        // Without a body element, the whole page is taken as the field list.
        String body = matcher.find() ? matcher.group(1) : page;
        // The limit of 7 keeps any commas in the song title inside the last field, as in the
        // example above.
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Page fields are passed out of order: field 1 is status, 0 current listeners, 3
            // listenerLimit, 2 peakListeners, 4 maxListeners and 5 bitrate.
            return new ListenerStats(
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
