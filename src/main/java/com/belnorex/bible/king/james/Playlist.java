/*
 * Holds a playlist's tracks, its current track and its shuffle and repeat modes, and moves through
 * them in a play order. next, previous and shuffle all work on the int array from playOrder(),
 * which is the list order under SEQUENTIAL and a dealt, cached permutation under SHUFFLE.
 * PlaylistExpander builds instances from resource arrays and, through readFeed and parseFeed, from
 * RSS feeds, with a volatile state that cancel flips from another thread. PlaylistLoader turns an
 * instance into JSON and back, and open must run before read. Both nested classes fill the private
 * items list and playOrder directly.
 */
package com.belnorex.bible.king.james;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a playlist screen in their list order, the current track, and the shuffle and
 * repeat modes that decide where next and previous go. Screens build it from their four resource
 * arrays with PlaylistExpander; the playlist manager expands podcast entries with it and keeps the
 * result in a JSON file through PlaylistLoader.
 */
public class Playlist {

    /**
     * SHUFFLE makes next and previous follow the cached playOrder array instead of the list order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK plays the current track again when it ends; a manual next still moves on.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * AUTOMATIC: the playlist manager expands the podcast entries whenever the saved copy is
     * missing or stale.
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track; AUTOMATIC: the current track came to its end.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * The folder in the assets that holds the "asset" tracks.
     */
    static final String ASSET_FOLDER = "audio";

    /**
     * One generator shared by every playlist, used only by shuffle to deal orders.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    /**
     * Prefix for asset tracks; PlaylistLoader keeps it in the file, falling back to ASSET_FOLDER
     * when absent.
     */
    public String folder = ASSET_FOLDER;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String ownerClass;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * Neither written by PlaylistLoader.toJson nor copied by PlaylistExpander.build, so a loaded
     * or built playlist always starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by the nested expander and loader; no method of Playlist itself adds or removes
     * tracks.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index into items.
     */
    private int currentIndex = -1;
    /**
     * The play order under SHUFFLE: a permutation of the item indexes.
     */
    private int[] playOrder;

    /**
     * Package-private, so outside this package playlists come only from PlaylistExpander.build or
     * PlaylistLoader.read.
     */
    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Whether the arrays hold a "podcast" entry, which the playlist manager must expand.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Both arrays come from the app resources; the screen passes the same types and files
        // arrays it later hands to the expander.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, and a podcast entry with an empty file string does not
        // count, so such an entry alone gives false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare their playlist with the service's. The
     * comparisons (matches, isSamePlaylist, hasSameOrder) keep no shared state, so there is nothing
     * to get ready.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1 for no current track, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range index clears the current track; for example with 3 tracks,
        // setCurrentIndex(3) leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check means that asking about "no track" is never reported as current.
        return index != -1 && index == currentIndex;
    }

    /**
     * Moves to the next track of the play order. At the end of the order only ALL_TRACKS starts
     * over; under ONE_TRACK a track that ended (AUTOMATIC) is played again. Returns whether there is
     * a track to play, false when the current track stays because the order is at its end.
     */
    public boolean next(AdvanceReason reason) {
        // An empty list has no order to walk, and playOrder() would give a zero-length array whose
        // order[0] would throw.
        if (items.isEmpty()) {
            return false;
        }
        // Under SHUFFLE this may deal a fresh order when the list has none yet or has changed
        // size.
        int[] order = playOrder();
        // With no current track the first track of the order is chosen, whatever the reason or
        // repeat mode.
        if (!isValidIndex(currentIndex)) {
            currentIndex = order[0];
            return true;
        }
        // The index is left as it is and true returned, so the caller replays the same track; a
        // MANUAL next falls through and moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
            return true;
        }
        // Found by searching the order, so under SHUFFLE the next track is the one after the
        // current in the dealt order, not in the list.
        int position = positionOf(order, currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        // Example: order [2, 0, 1] with current 1 at position 2 is at its end; ALL_TRACKS goes to
        // 2, OFF and ONE_TRACK return false.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        // currentIndex is not touched, so the last track stays current when the order is over.
        return false;
    }

    /**
     * Moves to the previous track of the play order; from the first, only ALL_TRACKS goes round to
     * the last. Returns whether it moved.
     */
    public boolean previous() {
        // Same guard as in next: an empty order has no first element.
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        // No current track picks the first of the order, as next does; previous never consults
        // ONE_TRACK.
        if (!isValidIndex(currentIndex)) {
            currentIndex = order[0];
            return true;
        }
        int position = positionOf(order, currentIndex);
        // Example: order [2, 0, 1] with current 0 at position 1 moves back to 2; from position 0
        // only ALL_TRACKS wraps, here to 1.
        if (position > 0) {
            currentIndex = order[position - 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
            return true;
        }
        return false;
    }

    /**
     * Deals a new play order for SHUFFLE. The current track, if any, comes first, so the others all
     * follow it before the order ends.
     */
    public void shuffle() {
        // Starts from the identity order, so every index appears exactly once before the swaps.
        int size = items.size();
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        // Fisher–Yates: each position i swaps with a random position in 0..i, giving every
        // permutation the same chance.
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Example: dealt order [3, 1, 0, 2] with current 0 at position 2 becomes [0, 1, 3, 2] by
        // swapping it with the front element.
        if (isValidIndex(currentIndex)) {
            int position = positionOf(order, currentIndex);
            order[position] = order[0];
            order[0] = currentIndex;
        }
        // Cached until shuffle runs again or playOrder() finds the length no longer matches the
        // item count.
        playOrder = order;
    }

    /**
     * The same playlist: the same id, whatever the object.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, so playlists built without an id are never the same as any
        // other.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same object.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * The same tracks in the same play order, so that shuffling one of the two need not be repeated
     * on the other.
     */
    public boolean hasSameOrder(Playlist other) {
        // Both orders are compared after the tracks, so two playlists holding the same tracks can
        // still differ here.
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // A different shuffle mode alone makes the orders differ, even when both happen to be in
        // list order.
        if (other.size() != size() || other.shuffleMode != shuffleMode) {
            return false;
        }
        // Tracks are compared position by position with AudioItem.isSameAs, so the same tracks in
        // another list order fail here.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        // Nothing left to compare, and it returns before playOrder() can deal a new order for
        // either playlist.
        if (items.isEmpty()) {
            return true;
        }
        // Under SHUFFLE either call may deal a fresh order if none is cached, so two newly built
        // shuffled playlists will usually compare as different.
        int[] order = playOrder();
        int[] otherOrder = other.playOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] != otherOrder[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The index of the track that is the same as the given one (uri and title), or -1.
     */
    public int indexOf(AudioItem item) {
        // The first match wins when the list holds the same track twice.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compares only the uri with equals, so two tracks with the same address but different
            // titles both match, and the first is returned.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The order next and previous follow: the list order, or under SHUFFLE the dealt order, dealt
     * now when the list has none yet or has changed size.
     */
    private int[] playOrder() {
        // The SHUFFLE order is cached in the field; the SEQUENTIAL one is made anew on each call
        // and never stored.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A loaded playOrder of the right length is kept as read; one of the wrong length or
            // none at all is replaced by a new shuffle.
            if (playOrder == null || playOrder.length != items.size()) {
                shuffle();
            }
            return playOrder;
        }
        // The identity order [0, 1, ..., n-1], so next and previous step through the list itself.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * -1 when the index is not in the order; callers pass only a valid currentIndex, which every
     * full-length order holds.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist. Screens fill in id, the modes and ownerClass, add the tracks of their
     * arrays with addTracks and call build. The playlist manager makes one with the id and name of
     * the playlist it expands, sets its description, author, category and artwork, and calls
     * expand, which fetches the podcast feeds; cancel stops it from another thread.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until expand starts; RUNNING while it works; then DONE, FAILED or CANCELLED,
         * which build and the loops of expand and parseFeed read.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String id;
        public String name;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public String ownerClass;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel writes it from another thread while expand and parseFeed poll it
         * between steps.
         */
        private volatile State state = State.PENDING;
        /**
         * Set only while readFeed has a connection open, so cancel can disconnect it and cut a
         * blocked read short.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves id and name null; the screens set id themselves before build.
         */
        public PlaylistExpander(Context context) {
        }

        /**
         * Used by the playlist manager, which then fills in the descriptive fields.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four arrays. A "podcast" entry is left out: only expand turns it
         * into tracks.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            // The files array sets the count; titles and descriptions shorter than it are padded
            // by entry with empty strings.
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                // A missing type entry reaches AudioItem.Type.fromString as an empty string.
                AudioItem.Type type = AudioItem.Type.fromString(entry(types, i));
                if (type != AudioItem.Type.PODCAST) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, each "podcast" entry replaced by the items of its RSS feed
         * (each item's enclosure becomes a "url" track). Runs on the caller's thread; a feed that
         * cannot be fetched or read fails the whole expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Runs only once per expander: a second call, or a call after cancel, returns without
            // adding anything.
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
            // Checking the state each round stops the loop at the first failed feed or on cancel,
            // leaving the remaining entries out.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem.Type type = AudioItem.Type.fromString(entry(types, i));
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        // A feed's tracks take the place of its entry, in the feed's own order.
                        items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        // A cancel disconnects the connection, which makes the blocked read throw;
                        // since the state is already CANCELLED, that exception is not reported as
                        // a failure.
                        if (state == State.RUNNING) {
                            e.printStackTrace();
                            state = State.FAILED;
                        }
                    }
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            // Only a run that neither failed nor was cancelled becomes DONE; partial items of
            // other runs are never built.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * The built playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            // PENDING is accepted, so screens that only call addTracks can build without ever
            // running expand.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.ownerClass = ownerClass;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The builder's list is copied into the new playlist, so adding to the expander
            // afterwards does not change a built playlist.
            playlist.items.addAll(items);
            // Dealing the order at once keeps the current track out of it, since a new playlist
            // has none yet.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
            // Read into a local first, because readFeed may set the field to null between the
            // check and disconnect.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // Published before any network call so that cancel can reach it during the connect and
            // the response wait.
            HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = http;
            try {
                // Both limits are 15 seconds, so a silent server fails the expansion instead of
                // blocking it forever.
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                // Any status but 200 fails the whole expansion, including redirects that
                // HttpURLConnection does not follow itself.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = http.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting so a later cancel does not touch a connection that
                // is already closed.
                connection = null;
                http.disconnect();
            }
        }

        /**
         * The items of an RSS 2.0 feed that carry an enclosure, as "url" tracks.
         */
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            // Only tags inside an item count, so the channel's own title and description never
            // reach a track.
            boolean inItem = false;
            String title = "";
            String text = "";
            String url = null;
            // Polls the state at every event, so a cancel ends parsing at the next tag and returns
            // what was gathered so far.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    // Each item starts with empty title and text and no url, so nothing carries
                    // over from the item before.
                    if ("item".equals(tag)) {
                        inItem = true;
                        title = "";
                        text = "";
                        url = null;
                    } else if (inItem && "title".equals(tag)) {
                        title = parser.nextText().trim();
                    } else if (inItem && "description".equals(tag)) {
                        text = parser.nextText().trim();
                    } else if (inItem && "enclosure".equals(tag)) {
                        // Only the url attribute of the enclosure is read; a later enclosure in
                        // the same item replaces an earlier one.
                        url = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    // An item without an enclosure url, or with an empty one, is dropped; for
                    // example a feed of 10 items where 2 have no enclosure gives 8 tracks.
                    if (url != null && url.length() > 0) {
                        tracks.add(new AudioItem(url, title, text, AudioItem.Type.URL));
                    }
                }
            }
            return tracks;
        }

        /**
         * Missing arrays and short arrays give empty strings instead of throwing.
         */
        private static String entry(String[] array, int i) {
            return array != null && i < array.length ? array[i] : "";
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder. The playlist manager
     * opens a file and reads the playlist from it, or saves one; another thread may cancel it by
     * setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so the playlist manager can set CANCELLED from another thread;
         * open's read loop polls it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the opened file was last written, in milliseconds since the epoch.
         */
        public long timestamp;

        /**
         * Set only by the constructor that takes a playlist, which save writes; read makes a new
         * playlist instead.
         */
        private Playlist playlist;
        /**
         * The parsed file, kept by open until read turns it into a playlist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; throws FileNotFoundException when there is none. A file that is no
         * playlist leaves the loader failed.
         */
        public void open(Context context, String filename) throws IOException {
            // A loader cancelled before opening leaves json null, so read then returns null.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            // Taken only for its modification time, which becomes timestamp.
            File file = context.getFileStreamPath(filename);
            InputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (FileNotFoundException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // Stops reading as soon as the state leaves RUNNING, leaving a partial buffer that
                // is then thrown away.
                for (int n; (n = in.read(buffer)) != -1 && state == LoaderState.RUNNING; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                in.close();
            }
            // Set even after a cancel, so the caller still learns when the file was written.
            timestamp = file.lastModified();
            // A cancel during the read returns here with the state CANCELLED and json unset.
            if (state != LoaderState.RUNNING) {
                return;
            }
            try {
                // Bytes are decoded as UTF-8, the encoding save writes; text that is not a JSON
                // object ends in FAILED without throwing.
                json = new JSONObject(bytes.toString("UTF-8"));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        /**
         * The playlist of the opened file, or null when none was read.
         */
        public Playlist read(Context context) {
            // Requires a successful open; any other state, including a cancel, gives null.
            if (json == null || state != LoaderState.DONE) {
                return null;
            }
            try {
                // id is required and getString throws when it is missing; every other field is
                // optional.
                Playlist result = new Playlist(json.getString("id"), json.optString("name", null));
                result.folder = json.optString("folder", ASSET_FOLDER);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                result.artwork = json.optString("artwork", null);
                result.ownerClass = json.optString("ownerClass", null);
                // An unknown mode name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into a failed load.
                result.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
                result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                // items is required; each track must have a uri, while a missing title,
                // description or type becomes an empty string.
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.items.add(new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Type.fromString(track.optString("type"))));
                }
                // Taken only when its length matches the track count, so a stale order is dropped
                // and playOrder() deals a new one under SHUFFLE.
                JSONArray order = json.optJSONArray("playOrder");
                if (order != null && order.length() == result.items.size()) {
                    result.playOrder = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        result.playOrder[i] = order.getInt(i);
                    }
                }
                // A stored index out of range for the loaded tracks becomes -1 through
                // setCurrentIndex.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
                return null;
            }
        }

        /**
         * Writes the playlist to the file, through a temporary file so that a reader never sees
         * half of it.
         */
        public void save(Context context, String filename) throws IOException {
            // Runs whatever the earlier state was, including CANCELLED.
            state = LoaderState.RUNNING;
            try {
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                File target = context.getFileStreamPath(filename);
                // The data goes to a sibling file first and is moved over the target only when
                // fully written and closed.
                File temp = new File(target.getPath() + ".tmp");
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // renameTo reports failure by returning false, which is turned into an IOException
                // so the caller sees it.
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot replace " + target);
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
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

        /**
         * org.json's put with a null value leaves the key out, so null text fields are absent in
         * the file and read gets them back as null through optString.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("artwork", playlist.artwork);
            json.put("ownerClass", playlist.ownerClass);
            json.put("expandMode", playlist.expandMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                // Written in lower case; read hands that text back to AudioItem.Type.fromString.
                track.put("type", item.type.name().toLowerCase());
                tracks.put(track);
            }
            json.put("items", tracks);
            // Written only when it covers every track, the same condition read checks before
            // taking it.
            if (playlist.playOrder != null && playlist.playOrder.length == playlist.items.size()) {
                JSONArray order = new JSONArray();
                for (int index : playlist.playOrder) {
                    order.put(index);
                }
                json.put("playOrder", order);
            }
            return json;
        }
    }
}
