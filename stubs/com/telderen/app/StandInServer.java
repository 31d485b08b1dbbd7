/*
 * Answers the client's requests from one handler, which passes each path, its query and its body
 * to a synchronized route. This keeps edits to the shared library, login tokens and uploaded
 * images to one request at a time. route picks the Subsonic endpoints under /rest/, the login, the
 * playlist image upload, the artist profile lookups or the artist images. Any exception becomes
 * status 500 with no body.
 */
package com.telderen.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the two servers the app talks to, which can't be had here: the user's Navidrome
 * server (the Subsonic API under /rest/ with token auth, plus Navidrome's POST /auth/login and
 * POST /api/playlist/<id>/image) and TheAudioDB's JSON API v1 (/api/v1/json/<key>/search.php and
 * artist-mb.php). It serves the sample library in stubs/library.json, kept in memory with every
 * change made to it, on 127.0.0.1 and a free port. Artist images are served under /images/.
 */
public final class StandInServer {
    final JSONObject library;
    /** Uploaded playlist images, by playlist id. */
    final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;
    final String address;

    private static final class Refusal extends Exception {
        final int code;
        Refusal(int code, String message) { super(message); this.code = code; }
    }

    public StandInServer() throws Exception {
        library = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/library.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Object answer;
            try { answer = route(exchange, exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes()); } catch (Exception error) { answer = 500; }
            byte[] data = answer instanceof byte[] bytes ? bytes : answer instanceof JSONObject json ? json.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/png" : "application/json");
            exchange.sendResponseHeaders(answer instanceof Integer code ? code : 200, data.length == 0 ? -1 : data.length);
            exchange.getResponseBody().write(data); exchange.close();
        });
        server.start(); address = "http://127.0.0.1:" + server.getAddress().getPort();
    }
    public void stop() { server.stop(0); }

    /** Answers a JSONObject, a PNG's bytes, or an HTTP status with no body. */
    private synchronized Object route(HttpExchange exchange, String path, byte[] body) throws Exception {
        Map<String, List<String>> params = new TreeMap<>(); parse(exchange.getRequestURI().getRawQuery(), params);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (path.startsWith("/rest/")) {
            if (contentType.startsWith("application/x-www-form-urlencoded")) parse(new String(body, StandardCharsets.UTF_8), params);
            Object answer;
            // The answer is always JSON in a subsonic-response wrapper, whatever the f parameter
            // asks for. The Subsonic API answers in XML unless f=json is given.
            try { answer = rest(path.substring(6).replaceAll("\\.view$", ""), params); }
            catch (Refusal refusal) { answer = response("failed").put("error", new JSONObject().put("code", refusal.code).put("message", refusal.getMessage())); }
            return answer instanceof JSONObject ? new JSONObject().put("subsonic-response", answer) : answer;
        }
        if (path.equals("/auth/login") && body.length > 0) {
            JSONObject login = new JSONObject(new String(body, StandardCharsets.UTF_8)), user = find("users", "name", login.optString("username"));
            if (user == null || !user.optString("password").equals(login.optString("password"))) return 401;
            String token = UUID.randomUUID().toString(); tokens.put(token, user.optString("name"));
            // The login answer holds only the token and the username. Navidrome's own answer also
            // carries fields such as the user's id, name and admin flag.
            return new JSONObject().put("token", token).put("username", user.optString("name"));
        }
        Matcher upload = Pattern.compile("/api/playlist/([^/]+)/image").matcher(path);
        if (upload.matches() && exchange.getRequestMethod().equals("POST")) {
            String owner = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("x-nd-authorization")).replaceFirst("^Bearer ", ""));
            JSONObject playlist = find("playlists", "id", upload.group(1));
            if (owner == null) return 401; if (playlist == null) return 404; if (!owner.equals(playlist.optString("owner"))) return 403;
            String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), raw = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : raw.split(Pattern.quote("--" + boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split > 0 && part.substring(0, split).contains("name=\"image\"")) { images.put(upload.group(1), part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1)); return new JSONObject(); }
            }
            return 400;
        }
        Matcher profiles = Pattern.compile("/api/v1/json/[^/]+/(search|artist-mb)\\.php").matcher(path);
        if (profiles.matches()) {
            JSONArray found = new JSONArray();
            for (JSONObject artist : list("artists")) {
                boolean match = profiles.group(1).equals("search") ? artist.optString("name").equalsIgnoreCase(first(params, "s")) : artist.optString("musicBrainzId").equals(first(params, "i"));
                if (match && artist.has("profile")) found.put(new JSONObject(artist.getJSONObject("profile").toString()).put("strArtist", artist.optString("name")).put("strMusicBrainzID", artist.optString("musicBrainzId")));
            }
            return new JSONObject().put("artists", found.length() == 0 ? JSONObject.NULL : found);
        }
        Matcher image = Pattern.compile("/images/([^/]+)\\.png").matcher(path);
        JSONObject artist = image.matches() ? find("artists", "id", image.group(1)) : null;
        return artist != null && artist.has("image") ? png(artist.optString("image"), 300) : 404;
    }

    private Object rest(String endpoint, Map<String, List<String>> params) throws Exception {
        JSONObject user = find("users", "name", first(params, "u"));
        // Only token auth with t and s is accepted here. A plain p password, which the Subsonic
        // API also allows, fails with code 40. The required v and c parameters are never checked,
        // although the Subsonic API refuses requests without them.
        if (user == null || !md5(user.optString("password") + first(params, "s")).equals(first(params, "t"))) throw new Refusal(40, "Wrong username or password");
        JSONObject ok = response("ok"); String id = first(params, "id"), name = user.optString("name");
        switch (endpoint) {
            case "ping": return ok;
            case "getAlbumList2": {
                List<JSONObject> albums = list("albums"); String type = first(params, "type");
                if (type.equals("newest")) albums.sort(Comparator.comparing((JSONObject album) -> album.optString("created")).reversed());
                else if (type.equals("alphabeticalByName")) albums.sort(Comparator.comparing((JSONObject album) -> album.optString("name").toLowerCase()));
                else if (type.equals("byGenre")) albums.removeIf(album -> !album.optString("genre").equals(first(params, "genre")));
                else if (type.equals("byYear")) {
                    int from = Integer.parseInt(first(params, "fromYear")), to = Integer.parseInt(first(params, "toYear"));
                    albums.removeIf(album -> album.optInt("year") < from || album.optInt("year") > to); albums.sort(Comparator.comparing((JSONObject album) -> album.optInt("year")));
                } else throw new Refusal(10, "Unknown list type: " + type);
                JSONArray shaped = new JSONArray(); for (JSONObject album : albums) shaped.put(album(album));
                // The size parameter has no upper cap in this stub. The Subsonic API limits
                // getAlbumList2 to 500 albums per page.
                return ok.put("albumList2", new JSONObject().put("album", page(shaped, params, "offset", "size", 10)));
            }
            case "getArtists": {
                Map<String, JSONArray> indexes = new TreeMap<>(); List<JSONObject> artists = list("artists"); artists.sort(Comparator.comparing((JSONObject artist) -> artist.optString("name").toLowerCase()));
                // Artists are grouped by the plain first letter of their name, with no
                // ignoredArticles in the answer. Navidrome skips leading articles such as The when
                // it builds this index.
                for (JSONObject artist : artists) indexes.computeIfAbsent(artist.optString("name").substring(0, 1).toUpperCase(), letter -> new JSONArray()).put(artist(artist));
                JSONArray index = new JSONArray(); for (Map.Entry<String, JSONArray> entry : indexes.entrySet()) index.put(new JSONObject().put("name", entry.getKey()).put("artist", entry.getValue()));
                return ok.put("artists", new JSONObject().put("index", index));
            }
            case "getArtist": return ok.put("artist", artist(need("artists", id)).put("album", all("albums", album -> album.optString("artistId").equals(id), this::album)));
            case "getArtistInfo2": {
                JSONObject artist = need("artists", id), info = new JSONObject().put("musicBrainzId", artist.optString("musicBrainzId"));
                if (artist.has("image")) info.put("largeImageUrl", address + "/images/" + id + ".png");
                return ok.put("artistInfo2", info);
            }
            case "getAlbum": return ok.put("album", album(need("albums", id)).put("song", all("songs", song -> song.optString("albumId").equals(id), this::song)));
            case "getSong": return ok.put("song", song(need("songs", id)));
            case "getGenres": {
                Map<String, JSONObject> genres = new TreeMap<>();
                for (JSONObject album : list("albums")) genres.put(album.optString("genre"), new JSONObject().put("value", album.optString("genre")));
                return ok.put("genres", new JSONObject().put("genre", new JSONArray(genres.values())));
            }
            case "search3": {
                String query = first(params, "query").toLowerCase();
                return ok.put("searchResult3", new JSONObject()
                    .put("artist", page(all("artists", artist -> artist.optString("name").toLowerCase().contains(query), this::artist), params, "artistOffset", "artistCount", 20))
                    .put("album", page(all("albums", album -> album.optString("name").toLowerCase().contains(query), this::album), params, "albumOffset", "albumCount", 20))
                    .put("song", page(all("songs", song -> song.optString("title").toLowerCase().contains(query), this::song), params, "songOffset", "songCount", 20)));
            }
            case "getStarred2": {
                JSONObject starred = user.getJSONObject("starred"), result = new JSONObject();
                for (String[] kind : new String[][] {{"artist", "artists"}, {"album", "albums"}, {"song", "songs"}}) {
                    JSONArray items = new JSONArray(), ids = starred.getJSONArray(kind[0]);
                    for (int index = 0; index < ids.length(); index++) items.put(output(kind[1], need(kind[1], ids.optString(index))));
                    result.put(kind[0], items);
                }
                return ok.put("starred2", result);
            }
            case "star": case "unstar": {
                JSONObject starred = user.getJSONObject("starred");
                for (String[] kind : new String[][] {{"id", "song", "songs"}, {"albumId", "album", "albums"}, {"artistId", "artist", "artists"}}) for (String value : params.getOrDefault(kind[0], List.of())) {
                    need(kind[2], value); JSONArray ids = starred.getJSONArray(kind[1]); int at = strings(ids).indexOf(value);
                    if (endpoint.equals("star") && at < 0) ids.put(value); else if (endpoint.equals("unstar") && at >= 0) ids.remove(at);
                }
                return ok;
            }
            case "getPlaylists": return ok.put("playlists", new JSONObject().put("playlist", all("playlists", playlist -> true, this::playlist)));
            case "getPlaylist": {
                JSONObject playlist = need("playlists", id); JSONArray entry = new JSONArray();
                for (String song : strings(playlist.getJSONArray("songs"))) entry.put(song(need("songs", song)));
                return ok.put("playlist", playlist(playlist).put("entry", entry));
            }
            case "createPlaylist": {
                if (first(params, "name").isEmpty()) throw new Refusal(10, "Required parameter is missing: name");
                JSONArray songs = new JSONArray(); for (String song : params.getOrDefault("songId", List.of())) songs.put(need("songs", song).optString("id"));
                JSONObject playlist = new JSONObject().put("id", "p" + (list("playlists").size() + 1)).put("name", first(params, "name")).put("owner", name).put("comment", "").put("songs", songs);
                library.getJSONArray("playlists").put(playlist);
                return ok.put("playlist", playlist(playlist));
            }
            case "updatePlaylist": {
                JSONObject playlist = need("playlists", first(params, "playlistId"));
                if (!playlist.optString("owner").equals(name)) throw new Refusal(50, "Only the owner of a playlist can change it");
                List<String> songs = strings(playlist.getJSONArray("songs"));
                List<Integer> removals = new ArrayList<>(); for (String index : params.getOrDefault("songIndexToRemove", List.of())) removals.add(Integer.parseInt(index));
                removals.sort(Comparator.reverseOrder()); for (int index : removals) if (index >= 0 && index < songs.size()) songs.remove(index);
                for (String song : params.getOrDefault("songIdToAdd", List.of())) songs.add(need("songs", song).optString("id"));
                if (params.containsKey("name")) playlist.put("name", first(params, "name"));
                if (params.containsKey("comment")) playlist.put("comment", first(params, "comment"));
                playlist.put("songs", new JSONArray(songs)); return ok;
            }
            case "getCoverArt": {
                int size = params.containsKey("size") ? Math.max(1, Math.min(1000, Integer.parseInt(first(params, "size")))) : 300;
                if (id.startsWith("pl-") && images.containsKey(id.substring(3))) return images.get(id.substring(3));
                JSONObject album = find("albums", "id", id);
                if (album == null || !album.has("cover")) throw new Refusal(70, "Artwork not found");
                return png(album.optString("cover"), size);
            }
            default: throw new Refusal(0, "Unknown endpoint: " + endpoint);
        }
    }

    private static JSONObject response(String status) throws Exception { return new JSONObject().put("status", status).put("version", "1.16.1"); }
    private interface Shape { JSONObject of(JSONObject item) throws Exception; }
    private JSONObject artist(JSONObject artist) throws Exception {
        JSONObject result = new JSONObject().put("id", artist.optString("id")).put("name", artist.optString("name"));
        return artist.has("image") ? result.put("artistImageUrl", address + "/images/" + artist.optString("id") + ".png") : result;
    }
    private JSONObject album(JSONObject album) throws Exception {
        JSONObject result = new JSONObject(album, new String[] {"id", "name", "year", "genre"});
        if (album.has("cover")) result.put("coverArt", album.optString("id"));
        return result.put("artist", need("artists", album.optString("artistId")).optString("name")).put("artistId", album.optString("artistId"));
    }
    private JSONObject song(JSONObject song) throws Exception {
        JSONObject album = album(need("albums", song.optString("albumId"))), result = new JSONObject(song, new String[] {"id", "title", "track", "duration", "albumId"});
        for (String key : new String[] {"artist", "artistId", "year", "genre", "coverArt"}) if (album.has(key)) result.put(key, album.get(key));
        return result.put("album", album.optString("name"));
    }
    private JSONObject playlist(JSONObject playlist) throws Exception {
        return new JSONObject(playlist, new String[] {"id", "name", "owner", "comment"}).put("songCount", playlist.getJSONArray("songs").length()).put("coverArt", "pl-" + playlist.optString("id"));
    }
    private JSONObject output(String kind, JSONObject item) throws Exception { return kind.equals("artists") ? artist(item) : kind.equals("albums") ? album(item) : song(item); }

    private List<JSONObject> list(String kind) { List<JSONObject> items = new ArrayList<>(); JSONArray array = library.optJSONArray(kind); for (int index = 0; index < array.length(); index++) items.add(array.optJSONObject(index)); return items; }
    private JSONObject find(String kind, String key, String value) { for (JSONObject item : list(kind)) if (item.optString(key).equals(value)) return item; return null; }
    private JSONObject need(String kind, String id) throws Refusal { JSONObject item = find(kind, "id", id); if (item == null) throw new Refusal(70, "Not found: " + id); return item; }
    private JSONArray all(String kind, Predicate<JSONObject> filter, Shape shape) throws Exception { JSONArray items = new JSONArray(); for (JSONObject item : list(kind)) if (filter.test(item)) items.put(shape.of(item)); return items; }
    private static JSONArray page(JSONArray items, Map<String, List<String>> params, String offset, String size, int count) throws Exception {
        int start = params.containsKey(offset) ? Integer.parseInt(first(params, offset)) : 0, length = params.containsKey(size) ? Integer.parseInt(first(params, size)) : count;
        JSONArray result = new JSONArray(); for (int index = Math.max(0, start); index < Math.min(items.length(), start + length); index++) result.put(items.get(index)); return result;
    }
    private static List<String> strings(JSONArray array) { List<String> values = new ArrayList<>(); for (int index = 0; index < array.length(); index++) values.add(array.optString(index)); return values; }
    private static String first(Map<String, List<String>> params, String key) { List<String> values = params.get(key); return values == null ? "" : values.get(0); }
    private static void parse(String text, Map<String, List<String>> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) { int split = pair.indexOf('='); into.computeIfAbsent(URLDecoder.decode(split < 0 ? pair : pair.substring(0, split), StandardCharsets.UTF_8), key -> new ArrayList<>()).add(split < 0 ? "" : URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8)); }
    }
    private static String md5(String text) throws Exception { return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))); }
    /** A solid square of the colour, as PNG. */
    private static byte[] png(String color, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB); int rgb = Integer.parseInt(color.substring(1), 16);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream data = new ByteArrayOutputStream(); ImageIO.write(image, "png", data); return data.toByteArray();
    }
}
