/*
 * Stand-in for the Dropbox API server (tests only). It keeps the files in a local folder and
 * answers the calls this app makes through the Dropbox SDK: files/list_folder, files/upload,
 * files/download, files/delete and users/get_current_account; a missing path gets the API's 409
 * route error, and a token it did not issue 401 invalid_access_token. The SDK reaches it as its
 * HttpRequestor, through ShadowDbxRequestConfig.
 */
package dropboxserver;

import com.dropbox.core.http.HttpRequestor;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DropboxServer extends HttpRequestor {

    private final File root;
    private final String email;
    private final String displayName;
    private final Set<String> tokens = new HashSet<>();

    public DropboxServer(File root, String email, String displayName) {
        this.root = root;
        this.email = email;
        this.displayName = displayName;
    }

    /** A new access token, as the sign-in gives one. */
    public String issueToken() {
        String token = "token-" + UUID.randomUUID();
        tokens.add(token);
        return token;
    }

    /** The local file behind a Dropbox path such as "/backup/GTD_1.zip". */
    public File file(String path) {
        // Paths match local file names case by case, whereas Dropbox paths are case-insensitive;
        // "/" and "" both give the root here, though the real list_folder accepts only "" for it.
        String relative = path.replaceAll("^/+|/+$", "");
        return relative.isEmpty() ? root : new File(root, relative);
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        throw new IOException("GET is not served: " + url);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        throw new IOException("PUT is not served: " + url);
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            @Override
            public Response finish() throws IOException {
                return answer(url, headers, body.toByteArray());
            }
        };
    }

    private Response answer(String url, Iterable<Header> headers, byte[] body) throws IOException {
        String arg = null;
        String authorization = null;
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) {
                arg = header.getValue();
            } else if (header.getKey().equalsIgnoreCase("Authorization")) {
                authorization = header.getValue();
            }
        }
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            return error(401, "invalid_access_token/", tag("invalid_access_token"));
        }
        String route = url.replaceFirst("^https://[^/]+/2/", "");
        if (route.equals("users/get_current_account")) {
            return json(account());
        }
        String json = arg != null ? arg : new String(body, StandardCharsets.UTF_8);
        String path = JsonParser.parseString(json).getAsJsonObject().get("path").getAsString();
        File file = file(path);
        switch (route) {
            case "files/upload":
                // The arg's mode and autorename are ignored and an existing file is always
                // overwritten, whereas the real default mode, add, does not replace a different
                // file at the path.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                return json(metadata(file));
            case "files/list_folder":
                // A path that names a file gets not_found here, where Dropbox answers not_folder.
                if (!file.isDirectory()) {
                    return error(409, "path/not_found/", pathError("path"));
                }
                JsonArray entries = new JsonArray();
                File[] children = file.listFiles();
                for (File child : children == null ? new File[0] : children) {
                    entries.add(metadata(child));
                }
                JsonObject result = new JsonObject();
                result.add("entries", entries);
                // All entries come in one page with a fixed cursor, and the arg's recursive flag
                // is ignored; the real server may split results over pages and lists subfolders
                // when asked.
                result.addProperty("cursor", "cursor");
                result.addProperty("has_more", false);
                return json(result);
            case "files/download":
                // A folder path gets not_found here, where Dropbox answers not_file.
                if (!file.isFile()) {
                    return error(409, "path/not_found/", pathError("path"));
                }
                Map<String, List<String>> resultHeader = new HashMap<>();
                resultHeader.put("Dropbox-API-Result", Collections.singletonList(metadata(file).toString()));
                return new Response(200, new ByteArrayInputStream(Files.readAllBytes(file.toPath())), resultHeader);
            case "files/delete":
                if (!file.exists()) {
                    return error(409, "path_lookup/not_found/", pathError("path_lookup"));
                }
                JsonObject deleted = metadata(file);
                delete(file);
                return json(deleted);
            default:
                throw new IOException("route not served: " + route);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }

    private JsonObject metadata(File file) {
        String path = "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        JsonObject metadata = tag(file.isDirectory() ? "folder" : "file");
        metadata.addProperty("name", file.getName());
        metadata.addProperty("id", "id:" + Integer.toHexString(path.hashCode()));
        if (file.isFile()) {
            String time = java.time.Instant.ofEpochMilli(file.lastModified() / 1000 * 1000).toString();
            metadata.addProperty("client_modified", time);
            metadata.addProperty("server_modified", time);
            metadata.addProperty("rev", String.format("%016x", file.lastModified()));
            metadata.addProperty("size", file.length());
        }
        metadata.addProperty("path_lower", path.toLowerCase());
        metadata.addProperty("path_display", path);
        return metadata;
    }

    private JsonObject account() {
        JsonObject name = new JsonObject();
        String[] parts = displayName.split(" ", 2);
        name.addProperty("given_name", parts[0]);
        name.addProperty("surname", parts.length > 1 ? parts[1] : "");
        name.addProperty("familiar_name", parts[0]);
        name.addProperty("display_name", displayName);
        name.addProperty("abbreviated_name", parts[0].substring(0, 1));
        JsonObject rootInfo = tag("user");
        rootInfo.addProperty("root_namespace_id", "1");
        rootInfo.addProperty("home_namespace_id", "1");
        JsonObject account = new JsonObject();
        account.addProperty("account_id", "dbid:" + String.format("%035x", Math.abs((long) email.hashCode())));
        account.add("name", name);
        account.addProperty("email", email);
        account.addProperty("email_verified", true);
        account.addProperty("disabled", false);
        account.addProperty("locale", "en");
        account.addProperty("referral_link", "https://www.dropbox.com/referrals/stand-in");
        account.addProperty("is_paired", false);
        account.add("account_type", tag("basic"));
        account.add("root_info", rootInfo);
        return account;
    }

    private static JsonObject tag(String tag) {
        JsonObject object = new JsonObject();
        object.addProperty(".tag", tag);
        return object;
    }

    private static JsonObject pathError(String tag) {
        JsonObject error = tag(tag);
        error.add(tag, tag("not_found"));
        return error;
    }

    private static Response error(int status, String summary, JsonObject error) {
        JsonObject body = new JsonObject();
        body.addProperty("error_summary", summary);
        body.add("error", error);
        return new Response(status, new ByteArrayInputStream(body.toString().getBytes(StandardCharsets.UTF_8)), jsonType());
    }

    private static Response json(JsonObject body) {
        return new Response(200, new ByteArrayInputStream(body.toString().getBytes(StandardCharsets.UTF_8)), jsonType());
    }

    private static Map<String, List<String>> jsonType() {
        return Collections.singletonMap("Content-Type", Collections.singletonList("application/json"));
    }
}
