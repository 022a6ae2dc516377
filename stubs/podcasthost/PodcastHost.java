package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands in for the podcast hosts whose RSS feeds the two podcast pages list (Podcast40149 and
 * Podcast_1579005931_b2fededc48): no real host is reachable here. A static server on the JDK's
 * HttpServer, on the loopback address, serving per page /PAGE/feed.xml (RSS 2.0 with iTunes tags,
 * two episodes) and the episodes' audio, /PAGE/episode_1.wav and /PAGE/episode_2.wav, from the
 * short tones beside this file (made with sox). Enclosure URLs use the host:port the request came
 * in on. Run it from the project root: java -cp target/classes podcasthost.PodcastHost [port]
 * (default 18089, the port in res/values/arrays.xml).
 */
public class PodcastHost {
    private static final String[] PAGES = {"Podcast40149", "Podcast_1579005931_b2fededc48"};
    private static final File AUDIO_DIR = new File("stubs/podcasthost");
    /** Per episode: file, title, description, publish date. */
    private static final String[][] EPISODES = {
            {"episode_1.wav", "Episode 1: A", "A two second tone (A4).", "Mon, 02 Dec 2024 10:00:00 +0000"},
            {"episode_2.wav", "Episode 2: E", "A three second tone (E5).", "Mon, 09 Dec 2024 10:00:00 +0000"},
    };

    private final int port;
    private HttpServer server;

    public PodcastHost(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (final String page : PAGES) {
            server.createContext("/" + page + "/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(page, exchange);
                }
            });
        }
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(String page, HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(page.length() + 2);
        byte[] body = null;
        String type = null;
        if ("feed.xml".equals(name)) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            body = feed(page, "http://" + host + "/" + page + "/").getBytes(StandardCharsets.UTF_8);
            type = "application/rss+xml; charset=UTF-8";
        } else {
            for (String[] episode : EPISODES) {
                if (episode[0].equals(name)) {
                    body = Files.readAllBytes(new File(AUDIO_DIR, name).toPath());
                    type = "audio/wav";
                }
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String feed(String page, String base) throws IOException {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
                .append("<channel>\n")
                .append("<title>").append(page).append(" tones</title>\n")
                .append("<link>").append(base).append("</link>\n")
                .append("<description>Test tones served by the local podcast host.</description>\n")
                .append("<itunes:author>Local podcast host</itunes:author>\n");
        for (String[] episode : EPISODES) {
            File file = new File(AUDIO_DIR, episode[0]);
            int seconds = wavSeconds(file);
            xml.append("<item>\n")
                    .append("<title>").append(episode[1]).append("</title>\n")
                    .append("<description>").append(episode[2]).append("</description>\n")
                    .append("<pubDate>").append(episode[3]).append("</pubDate>\n")
                    .append("<itunes:duration>").append(seconds / 60).append(':')
                    .append(String.format("%02d", seconds % 60)).append("</itunes:duration>\n")
                    .append("<itunes:author>Local podcast host</itunes:author>\n")
                    .append("<enclosure url=\"").append(base).append(episode[0]).append("\" length=\"")
                    .append(file.length()).append("\" type=\"audio/wav\"/>\n")
                    .append("</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    /** Length of a PCM WAV file with the plain 44-byte header: data size / byte rate. */
    private static int wavSeconds(File file) throws IOException {
        RandomAccessFile wav = new RandomAccessFile(file, "r");
        try {
            wav.seek(28);
            int byteRate = Integer.reverseBytes(wav.readInt());
            wav.seek(40);
            int dataSize = Integer.reverseBytes(wav.readInt());
            return dataSize / byteRate;
        } finally {
            wav.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        new PodcastHost(port).start();
        System.out.println("Podcast host on http://localhost:" + port + "/ (Ctrl-C stops it)");
    }
}
