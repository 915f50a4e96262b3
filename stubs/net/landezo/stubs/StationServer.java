package net.landezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for a radio's servers, which can't be had here, on 127.0.0.1 at a free port:
 * - any path under /live: a live stream, endless chunked bytes until the client goes or the
 *   server stops;
 * - /episode.wav?seconds=N: N seconds of silence as a PCM WAV, with its Content-Length;
 * - /playlist.m3u8?seconds=N: an HLS playlist of N one-second segments of episode.wav, ended by
 *   #EXT-X-ENDLIST; without seconds=N a live one of three, whose window moves on by one segment
 *   at each request;
 * - /info/ID: the station's track info {"stationId": ID, "title": …, "updated": …}; a request
 *   whose ?l= equals the current "updated" is held until the title changes, 30 s at most;
 * - any other path: 404.
 * Its caller sets each station's title and can read each request's path, query and User-Agent.
 */
public class StationServer {
  public static class Request {
    public final String path;
    public final String query;
    public final String userAgent;

    Request(String path, String query, String userAgent) {
      this.path = path;
      this.query = query;
      this.userAgent = userAgent;
    }
  }

  private static final int BYTE_RATE = 16000;

  private final HttpServer server;
  private final List<Request> requests = new ArrayList<>();
  private final Map<Integer, String> titles = new HashMap<>();
  private final Map<Integer, Long> updated = new HashMap<>();
  private volatile boolean stopped;
  private int liveRequests;

  public StationServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  public synchronized void setTitle(int stationId, String title) {
    titles.put(stationId, title);
    updated.put(stationId, Math.max(updated.getOrDefault(stationId, 0L) + 1, System.currentTimeMillis()));
    notifyAll();
  }

  public synchronized List<Request> requests() {
    return new ArrayList<>(requests);
  }

  public void stop() {
    stopped = true;
    synchronized (this) {
      notifyAll();
    }
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    final String query = exchange.getRequestURI().getQuery();
    synchronized (this) {
      requests.add(new Request(path, query, exchange.getRequestHeaders().getFirst("User-Agent")));
    }
    try (OutputStream out = exchange.getResponseBody()) {
      if (path.startsWith("/live")) {
        exchange.sendResponseHeaders(200, 0);
        final byte[] chunk = new byte[1024];
        while (!stopped) {
          out.write(chunk);
          out.flush();
          Thread.sleep(20);
        }
      } else if (path.equals("/episode.wav") && query != null && query.matches("seconds=\\d+(&.*)?")) {
        final int size = Integer.parseInt(query.split("[=&]")[1]) * BYTE_RATE;
        final ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
          .putInt(16).putShort((short) 1).putShort((short) 1).putInt(BYTE_RATE / 2).putInt(BYTE_RATE).putShort((short) 2)
          .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        exchange.sendResponseHeaders(200, 44 + size);
        out.write(header.array());
        out.write(new byte[size]);
      } else if (path.equals("/playlist.m3u8")) {
        final boolean finite = query != null && query.matches("seconds=\\d+(&.*)?");
        final StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:")
          .append(finite ? 0 : nextLiveSequence()).append('\n');
        for (int i = finite ? Integer.parseInt(query.split("[=&]")[1]) : 3; i > 0; i--) {
          playlist.append("#EXTINF:1.0,\nepisode.wav?seconds=1\n");
        }
        final byte[] body = playlist.append(finite ? "#EXT-X-ENDLIST\n" : "").toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        out.write(body);
      } else if (path.startsWith("/info/")) {
        final byte[] body = trackInfo(Integer.parseInt(path.substring(6)), query);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
          out.write(body);
        }
      } else {
        exchange.sendResponseHeaders(404, -1);
      }
    } catch (IOException | InterruptedException | RuntimeException ex) {
      // The client went away, or the request was not one this server knows.
    } finally {
      exchange.close();
    }
  }

  private synchronized int nextLiveSequence() {
    return liveRequests++;
  }

  private synchronized byte[] trackInfo(int stationId, String query) throws InterruptedException {
    final long deadline = System.nanoTime() + 30_000_000_000L;
    while (!stopped && query != null && query.equals("l=" + updated.get(stationId)) && System.nanoTime() < deadline) {
      wait(1000);
    }
    if (!titles.containsKey(stationId)) {
      return null;
    }
    final String title = titles.get(stationId).replace("\\", "\\\\").replace("\"", "\\\"");
    return ("{\"stationId\": " + stationId + ", \"title\": \"" + title + "\", \"updated\": " + updated.get(stationId) + "}")
      .getBytes(StandardCharsets.UTF_8);
  }
}
