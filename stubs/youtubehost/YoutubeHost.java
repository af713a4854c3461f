package youtubehost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

/**
 * Stand-in for the YouTube hosts (the channel feed, watch pages, thumbnails, video bytes), which
 * can't be reached here: a small HTTP server on loopback that serves files from a folder. The app
 * keeps its real http URLs; useAsProxy() points the JVM's http.proxyHost/http.proxyPort at this
 * server, so each request arrives with its full URL. http://HOST/PATH?QUERY is answered with the
 * file FOLDER/HOST/PATH_QUERY (each non-word character of the query made "_"), or else
 * FOLDER/HOST/PATH; 404 when neither exists. The folder files/ beside this file holds a channel of
 * two lessons.
 */
public class YoutubeHost {

    private final File folder;
    private final ServerSocket server;

    private YoutubeHost(File folder) throws IOException {
        this.folder = folder;
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                answer(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** Serves the files of folder on a free loopback port. */
    public static YoutubeHost start(File folder) throws IOException {
        return new YoutubeHost(folder);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Sends the JVM's plain http requests through this server. */
    public YoutubeHost useAsProxy() {
        // Only plain http comes through this server, because https requests read https.proxyHost
        // and bypass it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The file for a request's URL, or null. */
    File fileFor(URI url) {
        File base = new File(folder, url.getHost() + url.getPath());
        if (url.getRawQuery() != null) {
            File withQuery = new File(base.getPath() + "_" + url.getRawQuery().replaceAll("\\W", "_"));
            if (withQuery.isFile()) {
                return withQuery;
            }
        }
        return base.isFile() ? base : null;
    }

    private void answer(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String[] request = in.readLine().split(" ");
            String host = null;
            for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                if (line.toLowerCase().startsWith("host:")) {
                    host = line.substring(5).trim();
                }
            }
            URI url = URI.create(request[1].startsWith("/") ? "http://" + host + request[1] : request[1]);
            File file = fileFor(url);
            OutputStream out = socket.getOutputStream();
            if (file == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes("ISO-8859-1"));
            } else {
                String name = file.getName();
                // The content type is guessed from the file name, not taken from what the real
                // host would send.
                String type = name.endsWith(".xml") ? "text/xml; charset=UTF-8"
                        : name.endsWith(".jpg") ? "image/jpeg"
                        : name.contains("watch") ? "text/html; charset=UTF-8"
                        : "application/octet-stream";
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: "
                        + file.length() + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                if (!request[0].equals("HEAD")) {
                    InputStream data = new FileInputStream(file);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = data.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    data.close();
                }
            }
            out.flush();
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
