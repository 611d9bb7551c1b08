/*
 * Stands in for the Dropbox v1 servers (api.dropbox.com, api-content.dropbox.com), which cannot be
 * reached from here: the calls that tiny.lib.sync.DropboxManager makes (files_put with overwrite,
 * metadata, files), keeping what it receives under a folder. The AndroidAuthSession stand-in sends
 * the SDK's requests here when "dropbox.replacement.url" is set to url().
 */
package replacements;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class DropboxReplacement {
    private final File root;
    private final HttpServer server;

    /** Serves on a free port of 127.0.0.1, keeping files under root (one folder per Dropbox root). */
    public DropboxReplacement(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/1/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The local copy of a Dropbox path under the given root ("sandbox" for an app folder). */
    public File fileOf(String dropboxRoot, String path) {
        return new File(new File(root, dropboxRoot), path);
    }

    /**
     * No OAuth signature or token is checked, unlike the Dropbox servers.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            // /1/<call>/<root>/<path>
            String[] parts = ex.getRequestURI().getPath().split("/", 5);
            String call = parts[2], dbRoot = parts[3], path = parts.length > 4 ? parts[4] : "";
            File file = fileOf(dbRoot, path);
            // Parameters such as overwrite and parent_rev are ignored and the file is always
            // replaced, unlike Dropbox v1, which with overwrite=false stores a renamed copy.
            if (call.equals("files_put")) {
                file.getParentFile().mkdirs();
                try (InputStream in = ex.getRequestBody()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                send(ex, 200, metadata(dbRoot, path, file, false));
            } else if (call.equals("files") && file.isFile()) {
                ex.getResponseHeaders().add("x-dropbox-metadata", metadata(dbRoot, path, file, false));
                ex.sendResponseHeaders(200, file.length());
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else if (call.equals("metadata") && file.exists()) {
                send(ex, 200, metadata(dbRoot, path, file, true));
            } else {
                send(ex, 404, "{\"error\": \"Path not found\"}");
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Modified date, hash, mime type and revision are fixed values, whereas Dropbox reports them
     * per file.
     */
    private String metadata(String dbRoot, String path, File file, boolean list) {
        StringBuilder sb = new StringBuilder("{\"path\": \"/").append(esc(path)).append("\", \"root\": \"")
                .append(dbRoot.equals("sandbox") ? "app_folder" : "dropbox").append("\", \"is_dir\": ").append(file.isDirectory())
                .append(", \"bytes\": ").append(file.isDirectory() ? 0 : file.length())
                .append(", \"size\": \"").append(file.length()).append(" bytes\", \"rev\": \"").append(Long.toHexString(file.lastModified()))
                .append("\", \"revision\": 1, \"thumb_exists\": false, \"icon\": \"page_white\", \"is_deleted\": false")
                .append(", \"modified\": \"Thu, 01 Jan 1970 00:00:00 +0000\", \"hash\": \"0\", \"mime_type\": \"application/octet-stream\"");
        if (list && file.isDirectory()) {
            sb.append(", \"contents\": [");
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                String child = path.isEmpty() ? children[i].getName() : path.replaceAll("/$", "") + "/" + children[i].getName();
                sb.append(i > 0 ? ", " : "").append(metadata(dbRoot, child, children[i], false));
            }
            sb.append("]");
        }
        return sb.append("}").toString();
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
