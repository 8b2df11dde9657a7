/*
 * Holds one screen's tracks, the current track and the repeat and shuffle modes, and steps through
 * them in play order. Play order is a list of positions; in SHUFFLE mode shuffleOrder maps each
 * position to an item index, otherwise position and index are the same, and next/previous convert
 * with positionOf and indexAt. A Playlist is made only from a PlaylistBuilder: PlaylistExpander
 * fills one from resource arrays, and PlaylistFile parses one from app-private JSON and writes a
 * playlist back in the same shape.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track, the play order and the repeat and shuffle
 * modes. Asset tracks live in the assets folder {@link #folder}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the player moves on: a user's skip, or the end of the track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String path;
    public String folder;
    public String directory;
    public String description;
    public String prefix;
    public int sortOrder;
    public PlaylistSource source;
    public long timestamp;
    public PlaylistBuilder.BuilderState state;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex keeps it in range, and next/previous only store
     * indexes taken from indexAt.
     */
    private int currentIndex = -1;

    Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        // Each of path and directory falls back to the other, so a builder with only directory "a"
        // gives path "a" and directory "a"; folder always ends up equal to directory.
        path = builder.path != null ? builder.path : builder.directory;
        directory = builder.directory != null ? builder.directory : path;
        folder = directory;
        description = builder.description;
        prefix = builder.prefix;
        sortOrder = builder.sortOrder;
        source = builder.source;
        timestamp = builder.timestamp;
        state = builder.state;
        // After construction items is never null, so size() and the index checks can rely on it.
        items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
        shuffleOrder = builder.shuffleOrder;
        repeatMode = builder.repeatMode != null ? builder.repeatMode : RepeatMode.OFF;
        shuffleMode = builder.shuffleMode != null ? builder.shuffleMode : ShuffleMode.SEQUENTIAL;
        // Set after items so the index is checked against the real list; an index of 5 in a
        // 3-track list becomes -1.
        setCurrentIndex(builder.currentIndex);
        // A missing shuffle order, or one whose size no longer matches the list, is rebuilt; this
        // must follow setCurrentIndex because shuffle() puts the current track first.
        if (shuffleMode == ShuffleMode.SHUFFLE && !hasShuffleOrder()) {
            shuffle();
        }
    }

    /** The playlist a loaded file holds. */
    public Playlist(PlaylistFile file, Context context) {
        // The file's builder is set only when load() parses successfully, so call this after
        // load() has reached DONE.
        this(file.builder);
    }

    /** Whether this screen's playlist is built from the bundled arrays and kept in a file. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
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

    /** The key of the track in the offline cache: its URI. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // With no current track, -1 is not treated as current.
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same id and path: the same screen's playlist, whatever its contents now. */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null still match when their paths match.
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(path, other.path);
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK plays it again; at the
     * end of the list ALL_TRACKS starts over, and otherwise nothing moves and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // ONE_TRACK repeats only when the track completes; it returns true with the index
        // unchanged, while a manual skip still moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no current track the position is -1, so the next one is position 0. In SHUFFLE with
        // order [2,0,1] and current index 0, the position is 1 and the next index is 1.
        int position = positionOf(currentIndex);
        if (position + 1 < count) {
            currentIndex = indexAt(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(0);
        } else {
            // End of the list without ALL_TRACKS: the current index stays where it was.
            return false;
        }
        return true;
    }

    /** Moves to the previous track in play order; before the first only ALL_TRACKS wraps. */
    public boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = indexAt(position - 1);
        } else if (position == -1) {
            currentIndex = indexAt(0);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // At the first position only ALL_TRACKS wraps, to the last position in play order.
            currentIndex = indexAt(count - 1);
        } else {
            return false;
        }
        return true;
    }

    /** A new random play order, starting with the current track when there is one. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf makes remove() drop the value, not the element at that position;
            // order [3,1,0,2] with current 1 becomes [3,0,2] and then [1,3,0,2].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private boolean hasShuffleOrder() {
        // Only the size is compared, so an order built for a list of another length counts as
        // absent.
        return shuffleOrder != null && shuffleOrder.size() == size();
    }

    private int indexAt(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (!hasShuffleOrder()) {
                shuffle();
            }
            // The position must be below size(); next and previous only pass positions from 0 to
            // count - 1.
            return shuffleOrder.get(position);
        }
        return position;
    }

    private int positionOf(int index) {
        // -1 passes through unchanged so callers can detect "no current track".
        if (index == -1 || shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        if (!hasShuffleOrder()) {
            shuffle();
        }
        return shuffleOrder.indexOf(index);
    }

    /** Fields of a playlist being built; build() makes the playlist. */
    public static class PlaylistBuilder {

        public enum BuilderState { IDLE, ACTIVE, LOADING, LOADED, FAILED, CANCELLED }

        public String id;
        public String title;
        public String path;
        public String directory;
        public String description;
        public String prefix;
        public int sortOrder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public long timestamp;
        /**
         * volatile so a write from one thread, such as cancel(), is seen by a loop running on
         * another.
         */
        public volatile BuilderState state = BuilderState.IDLE;
        public List<AudioItem> items;
        public List<Integer> shuffleOrder;
        public RepeatMode repeatMode;
        public ShuffleMode shuffleMode;
        public int currentIndex = -1;

        /**
         * The context is not kept; the expander and fromJson pass null.
         */
        public PlaylistBuilder(Context context) {
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Builds the playlist from the screen's resource arrays (files, titles, descriptions and
     * AudioItemType names, of equal length); a cancelled or failed expansion builds nothing.
     */
    public static class PlaylistExpander extends PlaylistBuilder {

        public PlaylistExpander(String id, String title) {
            super(null);
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            state = BuilderState.ACTIVE;
            // Mismatched lengths fail before any item is built, leaving items as it was.
            if (files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                state = BuilderState.FAILED;
                return this;
            }
            items = new ArrayList<>(files.length);
            // Cancellation is checked before each track; a cancelled run leaves a partial list,
            // but build() then returns null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                try {
                    // valueOf needs the exact, case-sensitive constant name; one unknown type
                    // fails the whole expansion.
                    item.type = AudioItem.AudioItemType.valueOf(types[i]);
                } catch (IllegalArgumentException e) {
                    state = BuilderState.FAILED;
                    return this;
                }
                items.add(item.build());
            }
            return this;
        }

        @Override
        public Playlist build() {
            // Callers must handle null, given for a failed or cancelled expansion; on success the
            // playlist takes the build time and LOADED state.
            if (state == BuilderState.FAILED || isCancelled()) {
                return null;
            }
            timestamp = System.currentTimeMillis();
            state = BuilderState.LOADED;
            return super.build();
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }
    }

    /** A playlist stored as JSON in an app-private file. */
    public static class PlaylistFile {

        public enum FileState { IDLE, ACTIVE, DONE, FAILED, CANCELLED }

        /**
         * volatile so a cancel set from another thread stops the read loop in load().
         */
        public volatile FileState state = FileState.IDLE;
        /** When the loaded file was last written, in milliseconds. */
        public long lastModified;
        private PlaylistBuilder builder;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Needs a playlist, set only by the one-argument constructor; writes the raw UTF-8 JSON
         * bytes with no length prefix, which load() decodes back.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            state = FileState.ACTIVE;
            // The File is used only for lastModified; openFileInput throws FileNotFoundException
            // when the file is missing.
            File file = context.getFileStreamPath(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                lastModified = file.lastModified();
                byte[] buffer = new byte[8192];
                // Cancellation is checked after each 8 KB read; once cancelled, load returns with
                // state CANCELLED and builder unchanged.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                builder = fromJson(new JSONObject(bytes.toString("UTF-8")));
                state = FileState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            // item.type.name() needs every item to have a type, as both addTracks and fromJson
            // require.
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("uri", item.uri)
                        .put("description", item.description).put("type", item.type.name()));
            }
            // org.json drops a key whose value is null, so null fields are left out and come back
            // as null via has() and isNull() in fromJson.
            return new JSONObject().put("id", p.id).put("title", p.title).put("path", p.path)
                    .put("directory", p.directory).put("description", p.description)
                    .put("prefix", p.prefix).put("sortOrder", p.sortOrder)
                    .put("source", p.source != null ? p.source.name() : null)
                    .put("timestamp", p.timestamp)
                    .put("state", p.state != null ? p.state.name() : null)
                    .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("currentIndex", p.currentIndex)
                    .put("shuffleOrder", p.shuffleOrder != null ? new JSONArray(p.shuffleOrder) : null)
                    .put("items", items);
        }

        private static PlaylistBuilder fromJson(JSONObject json) throws JSONException {
            PlaylistBuilder b = new PlaylistBuilder(null);
            b.id = string(json, "id");
            b.title = string(json, "title");
            b.path = string(json, "path");
            b.directory = string(json, "directory");
            b.description = string(json, "description");
            b.prefix = string(json, "prefix");
            b.sortOrder = json.optInt("sortOrder");
            // A missing source gives null, replacing the builder's AUTOMATIC default.
            b.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
            b.timestamp = json.optLong("timestamp");
            b.state = json.has("state") ? PlaylistBuilder.BuilderState.valueOf(json.getString("state")) : null;
            // getString throws JSONException when the key is missing, so repeatMode, shuffleMode
            // and items are required while the other keys are optional.
            b.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            b.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // A missing currentIndex gives -1, no current track.
            b.currentIndex = json.optInt("currentIndex", -1);
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                b.shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    b.shuffleOrder.add(order.getInt(i));
                }
            }
            JSONArray items = json.getJSONArray("items");
            b.items = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
                item.title = string(o, "title");
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                item.uri = string(o, "uri");
                item.description = string(o, "description");
                item.type = AudioItem.AudioItemType.valueOf(o.getString("type"));
                b.items.add(item.build());
            }
            return b;
        }

        private static String string(JSONObject json, String key) {
            // isNull is true for a missing key as well as a JSON null, so absent fields become
            // null rather than the empty string optString would give.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
