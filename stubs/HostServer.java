// HostServer: a stand-in for the radio host that the app's `host_domen` setting
// (http://localhost:18080/) points at. It serves the station streams, the station
// logos and the cover-art lookup, doing the real work from its folder (no canned answers):
//   GET /stream/<key>      endless silent MP3 (Icecast style), titles from <folder>/<key>.txt
//   GET /art?term=<text>   <folder>/art/<text>.png (name compared ignoring case)
//   GET /<file>            a file directly in <folder>, e.g. a station logo
// Usage: java stubs/HostServer.java <port> <folder>
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class HostServer {
    static final int METAINT = 8192, BURST = 32 * 1024, BYTES_PER_SECOND = 16000, FRAME = 417;
    static final long TITLE_MILLIS = 5000;
    static Path folder;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) { System.err.println("usage: java HostServer.java <port> <folder>"); System.exit(2); }
        int port = Integer.parseInt(args[0]);
        folder = Paths.get(args[1]);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("HostServer listening on " + port);
        while (true) {
            Socket socket = server.accept();
            Thread t = new Thread(() -> handle(socket));
            t.setDaemon(true);
            t.start();
        }
    }

    static void handle(Socket socket) {
        try (socket) {
            socket.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            String target = request.length >= 2 && request[0].equals("GET") ? request[1] : "";
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
            if (path.startsWith("/stream/") && safe(path.substring(8))) {
                stream(out, path.substring(8), "1".equals(headers.get("icy-metadata")));
            } else if (path.equals("/art")) {
                String term = param(query, "term");
                File art = null;
                File[] files = folder.resolve("art").toFile().listFiles();
                if (!term.isEmpty() && files != null)
                    for (File f : files)
                        if (f.getName().toLowerCase(Locale.ROOT).endsWith(".png") && f.isFile()
                                && f.getName().substring(0, f.getName().length() - 4).equalsIgnoreCase(term)) art = f;
                sendFile(out, art);
            } else if (path.startsWith("/") && safe(path.substring(1))) {
                sendFile(out, folder.resolve(path.substring(1)).toFile());
            } else {
                sendFile(out, null);
            }
        } catch (IOException | InterruptedException e) {
            // client went away or sent garbage: end this connection quietly
        }
    }

    /** A name is safe when it is a single, non-empty path element. */
    static boolean safe(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("..") && !name.contains("\\");
    }

    static String param(String query, String name) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim();
        }
        return "";
    }

    /** Reads one header line (ISO-8859-1), without the CR LF. */
    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new EOFException();
            if (c != '\r') sb.append((char) c);
            if (sb.length() > 8192) throw new IOException("header line too long");
        }
        return sb.toString();
    }

    /** Answers with the bytes of a file, or 404 when it is null or not a regular file. */
    static void sendFile(OutputStream out, File file) throws IOException {
        boolean found = file != null && file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found\n".getBytes(StandardCharsets.UTF_8);
        String type = found && file.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "text/plain";
        String head = (found ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Endless silent MP3 with optional ICY metadata; returns only when the client disconnects. */
    static void stream(OutputStream out, String key, boolean icy) throws IOException, InterruptedException {
        Path titleFile = folder.resolve(key + ".txt");
        if (!Files.isRegularFile(titleFile)) { sendFile(out, null); return; }
        List<String> titles = new ArrayList<>();
        for (String line : Files.readAllLines(titleFile, StandardCharsets.UTF_8))
            if (!line.isBlank()) titles.add(line.trim());
        String head = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + key + "\r\n"
                + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));

        byte[] frame = new byte[FRAME];   // 128 kbps, 44.1 kHz, MPEG-1 Layer III, silent
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x64;
        long start = System.currentTimeMillis(), sent = 0;
        int framePos = 0, untilMeta = METAINT;
        String lastTitle = null;
        while (true) {
            int n = icy ? Math.min(1024, untilMeta) : 1024;
            for (int i = 0; i < n; i++) {
                out.write(frame[framePos]);
                framePos = (framePos + 1) % FRAME;
            }
            sent += n;
            untilMeta -= n;
            if (icy && untilMeta == 0) {
                untilMeta = METAINT;
                String title = titles.isEmpty() ? "" :
                        titles.get((int) ((System.currentTimeMillis() - start) / TITLE_MILLIS % titles.size()));
                if (title.equals(lastTitle)) {
                    out.write(0);
                } else {
                    byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    int blocks = Math.min(255, (text.length + 15) / 16);
                    out.write(blocks);
                    out.write(Arrays.copyOf(text, blocks * 16));   // zero padded (or cut) to 16*n bytes
                    lastTitle = title;
                }
            }
            out.flush();
            long due = start + Math.max(0, sent - BURST) * 1000 / BYTES_PER_SECOND;   // pace after the burst
            long wait = due - System.currentTimeMillis();
            if (wait > 0) Thread.sleep(wait);
        }
    }
}
