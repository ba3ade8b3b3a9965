import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the internet radio server (Shoutcast v1 style) that the app talks to, for local
 * runs and tests. It serves the playlist (/live.pls), the live stream (/stream), downloadable
 * audio files (/files/track1.wav, /files/track2.wav) and the /7.html status line, all generated
 * on the fly, so no audio files or network access are needed.
 *
 * Start: java stubs/RadioServer.java [port]   (port also from env RADIO_PORT; default 8000)
 * It listens on 127.0.0.1 only.
 */
public class RadioServer {
	// The stream is 16-bit mono PCM; the bitrate in /7.html is derived from these, as a real server does.
	static final int SAMPLE_RATE = 22050, BITS = 16, CHANNELS = 1;
	static final int BYTES_PER_SECOND = SAMPLE_RATE * CHANNELS * BITS / 8;
	static final int BITRATE_KBPS = BYTES_PER_SECOND * 8 / 1000;
	static final int MAX_LISTENERS = 32;
	// The "song" changes every SONG_SECONDS of stream time, so the app sees the title move on.
	static final int SONG_SECONDS = 30;
	static final String STATION = "Stand-in Live Radio";

	// Downloadable files: name -> {tone frequency in Hz, length in seconds}.
	static final Map<String, int[]> FILES = Map.of("track1.wav", new int[] {440, 3}, "track2.wav", new int[] {660, 5});

	static final long START = System.currentTimeMillis();
	static final Map<HttpExchange, String> listeners = new ConcurrentHashMap<>();
	static final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
	static final AtomicInteger peakListeners = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		String env = System.getenv("RADIO_PORT");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : env != null ? Integer.parseInt(env) : 8000;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", RadioServer::handle);
		// Each stream listener holds a thread for as long as it stays connected.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Radio stand-in listening on http://127.0.0.1:" + port + "/ (live.pls, stream, files/track1.wav, files/track2.wav, 7.html)");
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (!ex.getRequestMethod().equals("GET")) send(ex, 404, "text/plain", "Not found\n");
			else if (path.equals("/live.pls")) playlist(ex);
			else if (path.equals("/stream")) stream(ex);
			else if (path.equals("/7.html")) status(ex);
			else if (path.startsWith("/files/") && FILES.containsKey(path.substring(7))) file(ex, FILES.get(path.substring(7)));
			else send(ex, 404, "text/plain", "Not found\n");
		} finally {
			ex.close();
		}
	}

	static void playlist(HttpExchange ex) throws IOException {
		// Point back at whatever host:port the client used to reach us.
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) host = "localhost:" + ex.getLocalAddress().getPort();
		send(ex, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://" + host + "/stream\nTitle1=" + STATION
				+ "\nLength1=-1\nVersion=2\n");
	}

	static void status(HttpExchange ex) throws IOException {
		String line = listeners.size() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
				+ BITRATE_KBPS + "," + currentSong();
		send(ex, 200, "text/html", "<html><body>" + line + "</body></html>");
	}

	static void file(HttpExchange ex, int[] spec) throws IOException {
		byte[] pcm = new byte[spec[1] * BYTES_PER_SECOND];
		tone(pcm, spec[0], 0);
		byte[] header = wavHeader(pcm.length);
		ex.getResponseHeaders().set("Content-Type", "audio/wav");
		ex.sendResponseHeaders(200, header.length + pcm.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(header);
			out.write(pcm);
		}
	}

	static void stream(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "audio/wav");
		ex.getResponseHeaders().set("icy-name", STATION);
		ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		String address = ex.getRemoteAddress().getAddress().getHostAddress();
		listeners.put(ex, address);
		uniqueListeners.add(address);
		peakListeners.accumulateAndGet(listeners.size(), Math::max);
		try {
			ex.sendResponseHeaders(200, 0); // chunked: no length, the stream never ends
			OutputStream out = ex.getResponseBody();
			// A data length of "almost 4 GB" is the usual way to mark a WAV of unknown, endless length.
			out.write(wavHeader(0xFFFFFFFF - 36));
			// Send 100 ms chunks paced to real time, so the client buffers like it would on air.
			byte[] chunk = new byte[BYTES_PER_SECOND / 10];
			double phase = 0;
			long sent = 0, began = System.nanoTime();
			while (true) {
				phase = tone(chunk, songFrequency(), phase);
				out.write(chunk);
				out.flush();
				sent += chunk.length;
				long ahead = sent * 1000L / BYTES_PER_SECOND - (System.nanoTime() - began) / 1_000_000;
				if (ahead > 0) Thread.sleep(ahead);
			}
		} catch (IOException | InterruptedException e) {
			// The client hung up (broken pipe / reset): it is no longer a listener.
		} finally {
			listeners.remove(ex);
		}
	}

	static int songNumber() {
		return (int) ((System.currentTimeMillis() - START) / 1000 / SONG_SECONDS) + 1;
	}

	static String currentSong() {
		return "Stand-in Tone " + songNumber();
	}

	// Each "song" has its own pitch, stepping through a few notes so changes are audible.
	static double songFrequency() {
		return new int[] {330, 392, 440, 523}[(songNumber() - 1) % 4];
	}

	/** Fills buf with a sine tone as 16-bit little-endian PCM, starting at phase; returns the phase to continue from. */
	static double tone(byte[] buf, double frequency, double phase) {
		double step = 2 * Math.PI * frequency / SAMPLE_RATE;
		for (int i = 0; i + 1 < buf.length; i += 2) {
			short sample = (short) (Math.sin(phase) * 0.3 * Short.MAX_VALUE);
			buf[i] = (byte) sample;
			buf[i + 1] = (byte) (sample >> 8);
			phase = (phase + step) % (2 * Math.PI);
		}
		return phase;
	}

	static byte[] wavHeader(int dataLength) {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) CHANNELS);
		b.putInt(SAMPLE_RATE).putInt(BYTES_PER_SECOND).putShort((short) (CHANNELS * BITS / 8)).putShort((short) BITS);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
		return b.array();
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
