/*
 * Holds one page's tracks with the current position and a play order, and moves through them for
 * previous and next according to the shuffle and repeat modes. PlaylistExpander builds a Playlist
 * from a page's resource arrays and can replace each feed track with the items of its RSS feed,
 * fetched over HTTP. PlaylistLoader writes a Playlist, including its order and current index, as
 * JSON into app-private storage and rebuilds it. read uses the JSON that load parsed, so load must
 * succeed first. currentIndex is either a position in items or -1, and order has the same length
 * as items.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one page, with the current index and the play order. The id is the page's class
 * name, so a page and the service recognise the same playlist across instances.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is the user's next; AUTOMATIC is the end of a track, which follows the repeat mode.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    public String id = "";
    public String name = "";
    /** The asset folder of bundled files: the part of the name before its first '/'. */
    public String folder = "";
    // Filled from a feed when the playlist is expanded.
    public String description = "";
    public String author = "";
    public String version = "";
    public String artwork = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not set anywhere in this class; it starts as Stopped for every new playlist.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order: positions into items. Sequential until shuffled. */
    private int[] order = new int[0];
    /**
     * -1 means no track is current; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id != null ? id : "";
        this.name = name != null ? name : "";
        // The slash must be past position 0, so a name with no slash or one starting with '/'
        // gives an empty folder; for example "jazz/evening" gives "jazz".
        int slash = this.name.indexOf('/');
        folder = slash > 0 ? this.name.substring(0, slash) : "";
        // The tracks are copied into the playlist's own list, so later changes to the caller's
        // list do not reach it.
        items.addAll(tracks);
        // The order starts as the identity, 0, 1, 2 and so on, matching sequential play.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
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
        // Any out-of-range index, such as -2 or size(), clears the selection to -1 instead of
        // throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // -1 is never reported as current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : "";
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameAs, and the first match wins.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match; with duplicate addresses the first position wins.
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    public boolean hasSameId(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * The very same list; another instance with the same id is hasSameId.
     */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // The arrays are compared element by element, so two unshuffled playlists of the same size
        // always compare equal here.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * A new random play order. The current track stays current and is played first.
     */
    public void shuffle() {
        List<Integer> positions = new ArrayList<Integer>();
        // Collects every position except the current one; with no current track, all positions are
        // shuffled.
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex)
                positions.add(i);
        }
        Collections.shuffle(positions);
        // The current track goes to the front of the order. For example, with 4 tracks and current
        // 2 the order becomes [2, a, b, c], where a, b and c are 0, 1 and 3 in random order.
        if (isValidIndex(currentIndex))
            positions.add(0, currentIndex);
        for (int i = 0; i < order.length; i++)
            order[i] = positions.get(i);
    }

    /**
     * A linear search for where the current track sits in the order; -1 when no track is current.
     */
    private int orderPosition() {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex)
                return i;
        }
        return -1;
    }

    private int step(int delta) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // In shuffle mode the step moves along the order array. For example, with order [2, 0,
            // 3, 1] and current 0 the position is 1, so step(1) gives 3 and step(-1) gives 2.
            int position = orderPosition() + delta;
            return position >= 0 && position < order.length ? order[position] : -1;
        }
        // In sequential mode delta is added to the index, and stepping off either end gives -1.
        int index = currentIndex + delta;
        return isValidIndex(index) ? index : -1;
    }

    private int first() {
        // The starting track is position 0 in sequence, or the head of the play order in shuffle
        // mode.
        return items.isEmpty() ? -1 : (shuffleMode == ShuffleMode.SHUFFLE ? order[0] : 0);
    }

    /**
     * Moves to the track before the current one in play order; at the first it stays.
     */
    public void previous() {
        // At the first track step gives -1 and the current track stays; with no current track,
        // previous starts at the first one.
        int index = step(-1);
        if (index != -1)
            currentIndex = index;
        else if (currentIndex == -1)
            currentIndex = first();
    }

    /**
     * Moves to the next track in play order and tells whether there is one to play. At the end of
     * a track the repeat mode decides: the same track again, round to the first, or stop after the
     * last. A manual next always goes round.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty())
            return false;
        // With no current track, any next starts at the first track in play order, whatever the
        // mode.
        if (currentIndex == -1) {
            currentIndex = first();
            return true;
        }
        // ONE_TRACK repeats only on an automatic advance: the current track is unchanged, and true
        // tells the caller to play it again.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        int index = step(1);
        // Stepped past the last track: an automatic advance with repeat OFF stops, and every other
        // case wraps to the first. For example, with 3 sequential tracks and current 2, ALL_TRACKS
        // moves to 0, while OFF returns false and leaves current at 2.
        if (index == -1) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF)
                return false;
            index = first();
        }
        currentIndex = index;
        return true;
    }

    /**
     * True when a page's tracks include a feed, which has to be expanded into its tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        Resources resources = context.getResources();
        // Only the types array is read, and the method returns at the first expandable type.
        for (String type : resources.getStringArray(trackTypesArrayId)) {
            if (AudioItem.Type.fromName(type).isExpandable())
                return true;
        }
        return false;
    }

    /**
     * Builds a playlist from a page's four arrays. expand also replaces each feed by its tracks,
     * fetching it over the network, so it runs on a worker thread and can be cancelled from another.
     */
    public static class PlaylistExpander {
        public String name = "";
        public String id = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description = "";
        public String author = "";
        public String version = "";
        public String artwork = "";

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * started is true for the whole of expand and running only while a feed is fetched.
         * cancelled can be set from another thread; the volatile fields let that thread see
         * changes at once.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set only by the expanding thread and read by build, which returns null once it is set.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Returns this, so the calls can be chained. The four arrays are read in parallel by
         * index.
         */
        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
            return this;
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The loop runs over files, so titles, descriptions and types need at least as many
            // entries.
            for (int i = 0; i < files.length; i++)
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.fromName(types[i])));
        }

        /**
         * Adds the tracks and expands every feed among them. If a feed cannot be read, build
         * returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            addTracks(files, titles, descriptions, types);
            // Results collect in a separate list that then replaces tracks, so each feed's items
            // take the feed entry's place in the original order.
            List<AudioItem> expanded = new ArrayList<AudioItem>();
            for (AudioItem track : tracks) {
                // Cancelling stops before the next track. Tracks already handled are kept, and the
                // rest are dropped when tracks is replaced below.
                if (cancelled)
                    break;
                if (!track.type.isExpandable()) {
                    expanded.add(track);
                    continue;
                }
                running = true;
                try {
                    readFeed(track.uri, expanded);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    failed = true;
                } finally {
                    running = false;
                }
            }
            tracks.clear();
            tracks.addAll(expanded);
            started = false;
            return this;
        }

        /**
         * Reads an RSS feed: its channel fills the playlist's description, author, version and
         * artwork, and each item with an enclosure becomes a remote file.
         */
        private void readFeed(String address, List<AudioItem> into) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                String enclosure = null;
                boolean inImage = false;
                // Parsing also ends when cancelled, and items already added to into are kept.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("rss".equals(tag)) {
                            // The feed's RSS version attribute becomes the playlist version; a
                            // missing one gives "".
                            version = value(parser.getAttributeValue(null, "version"));
                        } else if ("item".equals(tag)) {
                            // Each item starts as a remote FILE with empty fields, which the child
                            // tags fill in until the item's end tag.
                            item = new AudioItem("", "", "", AudioItem.Type.FILE);
                            enclosure = null;
                        } else if ("image".equals(tag)) {
                            inImage = true;
                        } else if ("enclosure".equals(tag) && item != null) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag) && item != null) {
                            item.title = value(parser.nextText());
                        } else if ("description".equals(tag)) {
                            String text = value(parser.nextText());
                            if (item != null)
                                item.description = text;
                            else
                                description = text;
                        } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                            String text = value(parser.nextText());
                            if (item != null)
                                item.artist = text;
                            else
                                author = text;
                        } else if ("url".equals(tag) && inImage) {
                            artwork = value(parser.nextText());
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("image".equals(tag)) {
                            inImage = false;
                        } else if ("item".equals(tag) && item != null) {
                            // Items without a non-empty enclosure url are dropped.
                            if (enclosure != null && enclosure.length() > 0) {
                                item.uri = enclosure;
                                into.add(item);
                            }
                            item = null;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String value(String text) {
            // Null becomes "" and text is trimmed, so missing tags never leave null fields.
            return text != null ? text.trim() : "";
        }

        public Playlist build() {
            // One unreadable feed makes the whole build fail, even when every other track was
            // fine.
            if (failed)
                return null;
            Playlist playlist = new Playlist(id, name, tracks);
            playlist.shuffleMode = shuffleMode;
            // The new playlist has no current track yet, so every position is shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.version = version;
            playlist.artwork = artwork;
            return playlist;
        }

        public boolean isStarted() {
            return started;
        }

        /** True while a feed is being fetched. */
        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files, with the time it was saved, and reads it
     * back.
     */
    public static class PlaylistLoader {
        public enum PlaylistLoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Setting it to CANCELLED from another thread stops load between reads.
         */
        public volatile PlaylistLoaderState state = PlaylistLoaderState.IDLE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistLoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            InputStream in = context.openFileInput(filename);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                char[] buffer = new char[4096];
                // Cancellation is checked after each chunk of up to 4096 characters.
                for (int n; (n = reader.read(buffer)) != -1 && state != PlaylistLoaderState.CANCELLED; )
                    text.append(buffer, 0, n);
            } finally {
                in.close();
            }
            // A cancelled load parses nothing and leaves the state CANCELLED.
            if (state == PlaylistLoaderState.CANCELLED)
                return;
            try {
                json = new JSONObject(text.toString());
                // savedAt is required; a JSON object without it fails the same way as text that is
                // not JSON.
                timestamp = json.getLong("savedAt");
                state = PlaylistLoaderState.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = PlaylistLoaderState.FAILED;
            }
        }

        /**
         * The playlist of the loaded file.
         */
        public Playlist read(Context context) throws IOException {
            // Call this only after load reaches DONE; it rebuilds the playlist from the JSON that
            // load parsed.
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
                            track.getString("uri"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                // The constructor sets a sequential order, which the saved order then replaces.
                Playlist playlist = new Playlist(json.getString("id"), json.getString("name"), items);
                playlist.description = json.optString("description");
                playlist.author = json.optString("author");
                playlist.version = json.optString("version");
                playlist.artwork = json.optString("artwork");
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray order = json.getJSONArray("order");
                // The saved order is used only if its length matches the track count; otherwise
                // the sequential order from the constructor stays.
                if (order.length() == playlist.order.length) {
                    for (int i = 0; i < order.length(); i++)
                        playlist.order[i] = order.getInt(i);
                }
                // A saved index out of range becomes -1.
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        /**
         * Writes to a temporary file first, so a torn write never replaces a good file.
         */
        public void save(Context context, String filename) throws IOException {
            state = PlaylistLoaderState.SAVING;
            try {
                JSONObject json = new JSONObject();
                // savedAt becomes timestamp when the file is loaded again.
                json.put("savedAt", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("version", playlist.version);
                json.put("artwork", playlist.artwork);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // currentIndex and order are stored, so a reload resumes the same track and
                // shuffle sequence.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                for (int position : playlist.order)
                    order.put(position);
                json.put("order", order);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("uri", item.uri);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                File file = context.getFileStreamPath(filename);
                // The temporary file sits next to the target with ".tmp" appended.
                File temp = new File(file.getPath() + ".tmp");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Only a completely written temporary file is renamed onto the target name.
                if (!temp.renameTo(file))
                    throw new IOException("Cannot replace " + file);
                state = PlaylistLoaderState.DONE;
            } catch (JSONException e) {
                // JSON errors set FAILED and are rethrown as IOException.
                state = PlaylistLoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistLoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == PlaylistLoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistLoaderState.SAVING;
        }
    }
}
