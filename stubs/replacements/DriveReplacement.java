/*
 * Stands in for the Google Drive v2 service (www.googleapis.com/drive/v2), which cannot be reached
 * from here: the calls that tiny.lib.sync.GDriveSync makes (files list, insert of folders and of
 * files by resumable upload, update, get, download), keeping what it receives under a folder: each
 * Drive folder is a directory there, each file a file under its parent's directory. GDriveSync
 * sends its requests here when "gdrive.replacement.url" is set to url().
 */
package replacements;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DriveReplacement {
    private static final String FOLDER = "application/vnd.google-apps.folder";

    private final File root;
    private final HttpServer server;
    /** Every item by id: its metadata and where it is kept. */
    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    /** Resumable uploads begun and not yet sent: upload id to the item's metadata. */
    private final Map<String, JsonObject> pending = new LinkedHashMap<>();
    private int nextId = 1;

    public DriveReplacement(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The Drive client's root URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int itemCount() {
        return items.size();
    }

    /**
     * No Authorization header is checked, unlike Drive, which rejects requests without a valid
     * token.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery();
            String method = ex.getRequestMethod();
            // the client gzips what it sends
            InputStream in = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new java.util.zip.GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
            byte[] body = readAll(in);
            String uploadId = param(query, "upload_id");
            // The body is taken as the whole media in one request, whereas Drive resumable uploads
            // also accept chunks sent with Content-Range.
            if (uploadId != null && pending.containsKey(uploadId)) {
                // the media of a resumable upload, in one request
                JsonObject item = pending.remove(uploadId);
                File file = files.get(item.get("id").getAsString());
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                item.addProperty("fileSize", String.valueOf(body.length));
                send(ex, 200, item.toString());
            } else if (path.startsWith("/upload/drive/v2/files")) {
                // start of a resumable insert (POST) or update (PUT /files/<id>)
                JsonObject meta = body.length > 0 ? new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
                String id = path.length() > "/upload/drive/v2/files/".length() ? path.substring("/upload/drive/v2/files/".length()) : null;
                // For an update the existing item is reused and the new metadata body is ignored,
                // unlike Drive, which applies it.
                JsonObject item = id != null && items.containsKey(id) ? items.get(id) : create(meta);
                String upload = "u" + (nextId++);
                pending.put(upload, item);
                ex.getResponseHeaders().add("Location", url() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + upload);
                send(ex, 200, "");
            } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
                JsonObject item = create(new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
                send(ex, 200, item.toString());
            } else if (path.equals("/drive/v2/files")) {
                JsonObject list = new JsonObject();
                list.addProperty("kind", "drive#fileList");
                JsonArray array = new JsonArray();
                for (JsonObject item : items.values())
                    array.add(item);
                list.add("items", array);
                send(ex, 200, list.toString());
            } else if (path.startsWith("/drive/v2/files/") && items.containsKey(path.substring(16))) {
                send(ex, 200, items.get(path.substring(16)).toString());
            } else if (path.startsWith("/download/") && files.containsKey(path.substring(10))) {
                byte[] data = Files.readAllBytes(files.get(path.substring(10)).toPath());
                ex.sendResponseHeaders(200, data.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            } else {
                send(ex, 404, "{\"error\": {\"code\": 404, \"message\": \"Not Found\"}}");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "{\"error\": {\"code\": 400, \"message\": \"" + e + "\"}}");
        } finally {
            ex.close();
        }
    }

    /** A new item under the parent the metadata names (the root when none), kept on disk. */
    private JsonObject create(JsonObject meta) {
        String id = "id" + (nextId++);
        String title = meta.has("title") ? meta.get("title").getAsString() : "Untitled";
        File parentDir = root;
        JsonElement parents = meta.get("parents");
        if (parents != null && parents.getAsJsonArray().size() > 0) {
            File p = files.get(parents.getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString());
            if (p == null)
                throw new IllegalArgumentException("no parent");
            parentDir = p;
        }
        // Two items with the same title under one parent map to one path here, while Drive keeps
        // them as separate files.
        File file = new File(parentDir, title);
        JsonObject item = new JsonObject();
        for (Map.Entry<String, JsonElement> e : meta.entrySet())
            item.add(e.getKey(), e.getValue());
        item.addProperty("kind", "drive#file");
        item.addProperty("id", id);
        item.addProperty("title", title);
        item.addProperty("explicitlyTrashed", false);
        if (FOLDER.equals(meta.has("mimeType") ? meta.get("mimeType").getAsString() : null))
            file.mkdirs();
        else
            item.addProperty("downloadUrl", url() + "download/" + id);
        items.put(id, item);
        files.put(id, file);
        return item;
    }

    private static String param(String query, String name) {
        if (query == null)
            return null;
        for (String kv : query.split("&"))
            if (kv.startsWith(name + "="))
                return kv.substring(name.length() + 1);
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
    }
}
