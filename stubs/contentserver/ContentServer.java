package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the station's content server, which this project cannot have: it serves the audio
 * files in content/files, the feed content/feed.xml with its addresses pointing back at this
 * server, a live stream that plays those files in turn on the server's clock, and the stream's
 * Shoutcast-style status page, /7.html, counting the listeners connected to /stream.
 * Run: java -cp target/classes contentserver.ContentServer [port] [content folder]
 */
public class ContentServer {
    public static final int DEFAULT_PORT = 8765;
    private static final int MAX_LISTENERS = 32;

    private final File root;
    private final HttpServer server;
    private final long startedAt = System.currentTimeMillis();
    /** The stream's files in the order they air: 16-bit mono PCM of the same rate. */
    private final File[] songs;
    private final byte[][] songData;
    private int sampleRate;
    private int listeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    public ContentServer(File root, int port) throws IOException {
        this.root = root;
        songs = new File(root, "files").listFiles((dir, name) -> name.endsWith(".wav"));
        Arrays.sort(songs);
        songData = new byte[songs.length][];
        for (int i = 0; i < songs.length; i++)
            songData[i] = pcm(songs[i]);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/files/", this::file);
        server.createContext("/feed.xml", this::feed);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File root = new File(args.length > 1 ? args[1] : "stubs/content");
        new ContentServer(root, port).start();
        System.out.println("Content server on http://localhost:" + port + "/ serving " + root);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The sample data of a WAV file, whose format the stream takes from the first file.
     */
    private byte[] pcm(File wav) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        for (int at = 12; at + 8 <= data.limit(); ) {
            String id = new String(data.array(), at, 4, StandardCharsets.US_ASCII);
            int size = data.getInt(at + 4);
            if (id.equals("fmt ")) {
                if (data.getShort(at + 8 + 2) != 1 || data.getShort(at + 8 + 14) != 16)
                    throw new IOException(wav + " is not 16-bit mono PCM");
                sampleRate = data.getInt(at + 8 + 4);
            } else if (id.equals("data")) {
                return Arrays.copyOfRange(data.array(), at + 8, at + 8 + size);
            }
            at += 8 + size + (size & 1);
        }
        throw new IOException(wav + " has no sample data");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(new File(root, "files"), name);
        if (name.contains("/") || !file.isFile())
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        else
            send(exchange, 200, "audio/wav", Files.readAllBytes(file.toPath()));
    }

    private void feed(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String feed = new String(Files.readAllBytes(new File(root, "feed.xml").toPath()), StandardCharsets.UTF_8);
        send(exchange, 200, "application/rss+xml", feed.replace("${base}", base).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The song on air and the offset into it, in bytes, by the server's clock.
     */
    private synchronized long[] onAir() {
        long total = 0;
        for (byte[] song : songData)
            total += song.length;
        long position = (System.currentTimeMillis() - startedAt) * sampleRate / 1000 * 2 % total;
        int song = 0;
        while (position >= songData[song].length)
            position -= songData[song++].length;
        return new long[] { song, position & ~1 };
    }

    private void stream(HttpExchange exchange) throws IOException {
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (listeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/html", new byte[0]);
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(listener);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header());
            long[] air = onAir();
            int song = (int) air[0];
            int at = (int) air[1];
            int chunk = sampleRate / 10 * 2;
            while (true) {
                int n = Math.min(chunk, songData[song].length - at);
                out.write(songData[song], at, n);
                out.flush();
                at += n;
                if (at >= songData[song].length) {
                    song = (song + 1) % songData.length;
                    at = 0;
                }
                Thread.sleep(n * 1000L / (sampleRate * 2));
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /**
     * A WAV header for data of unknown length.
     */
    private byte[] header() {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        h.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        h.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return h.array();
    }

    /**
     * current listeners, status, peak, max, unique listeners, bitrate in kbps, song title.
     */
    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            String title = songs[(int) onAir()[0]].getName().replaceFirst("\\.wav$", "");
            // The second field, the stream status, is always 1 in this stub, whereas a Shoutcast
            // server reports 0 when no source is connected and 1 only while one is.
            line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                    + sampleRate * 16 / 1000 + "," + title;
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
