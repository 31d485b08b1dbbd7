/*
 * Wraps HTTP calls to a Navidrome server and to an artist-profile database. Each Subsonic request
 * goes through auth, which adds a fresh salted token and fixed protocol pairs, and then through
 * form encoding. get puts the pairs in the query string and post sends them as a urlencoded body;
 * both hand the bytes from exchange to answer, which unwraps subsonic-response and turns a non-ok
 * status into an IOException. The typed helpers build parameter maps with params and pull nested
 * lists out with array. Artwork upload first signs in to the web API for a bearer token, then
 * posts a multipart body it builds by hand.
 */
package com.telderen.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the user's Navidrome server. It speaks the Subsonic API (JSON) under
 * <server>/rest/ with token auth, plus Navidrome's own web API for playlist artwork.
 */
final class Navidrome {
    /** TheAudioDB's public JSON API v1 with its free key. The start and the tests point it elsewhere. */
    static String audioDatabase = "https://www.theaudiodb.com/api/v1/json/2/";
    /** API answers are capped at 32 MiB. */
    private static final int LIMIT = 32 << 20;
    /**
     * Kept for every request: the password is hashed into each token and is also sent as given in
     * the artwork login.
     */
    private final String server, password;
    final String username;

    /**
     * Trailing slashes are stripped after trimming, so appending "/rest/" or "/auth/login" never
     * yields a double slash.
     */
    Navidrome(String server, String username, String password) {
        String address = server.trim().replaceAll("/+$", "");
        // The pattern needs an http or https scheme in any letter case, a host part free of
        // slashes and spaces, and an optional path without spaces; anything else, including a bare
        // host name, is rejected with the message the user sees.
        if (!address.matches("(?i)https?://[^/\\s]+(/\\S*)?")) throw new IllegalArgumentException("Enter the server address, starting with http:// or https://.");
        // Checked after the address, so a form with both a bad address and an empty field reports
        // the address first.
        if (username.isEmpty() || password.isEmpty()) throw new IllegalArgumentException("Enter your username and password.");
        this.server = address; this.username = username; this.password = password;
    }

    /**
     * Token auth: s is a fresh random salt and t the hex MD5 of the password followed by the salt.
     */
    private Map<String, String> auth(Map<String, String> params) {
        // A random UUID with its dashes removed gives a 32-hex-character salt that is new on every
        // call, so no two requests carry the same token.
        String salt = UUID.randomUUID().toString().replace("-", "");
        try {
            // BigInteger with signum 1 reads the 16 digest bytes as a positive number, and %032x
            // pads it back to 32 hex digits; without the padding, a digest whose first byte is
            // zero would give a shorter, wrong token.
            String token = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((password + salt).getBytes(StandardCharsets.UTF_8))));
            // The auth pairs go in first and the caller's map is merged after them, so a caller
            // key with the same name overrides the auth value but keeps its earlier position in
            // the LinkedHashMap; f=json makes the server answer in the JSON that answer parses.
            Map<String, String> values = params("u", username, "t", token, "s", salt, "v", "1.16.1", "c", "NeedlePlay", "f", "json"); values.putAll(params); return values;
        } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
    }
    /**
     * Returns a complete signed address with the credentials in its query string; every call
     * produces a new salt and token.
     */
    String url(String endpoint, Map<String, String> params) throws IOException { return server + "/rest/" + endpoint + "?" + form(auth(params).entrySet()); }
    /**
     * Any HTTP error, oversize body, malformed JSON or non-ok status surfaces as an exception,
     * never as a partial result.
     */
    JSONObject get(String endpoint, Map<String, String> params) throws IOException, JSONException { return answer(exchange(url(endpoint, params), null, null, Collections.emptyMap(), LIMIT)); }
    JSONObject post(String endpoint, Map<String, String> params, List<Map.Entry<String, String>> fields) throws IOException, JSONException {
        // Auth pairs and fields are joined in a list rather than a map because fields may repeat a
        // key, such as one songId per song, which a map would collapse into one.
        List<Map.Entry<String, String>> values = new ArrayList<>(auth(params).entrySet()); values.addAll(fields);
        // The same pairs a GET would carry go in a form body, which keeps long requests with
        // repeated fields out of the address.
        return answer(exchange(server + "/rest/" + endpoint, "application/x-www-form-urlencoded", form(values).getBytes(StandardCharsets.UTF_8), Collections.emptyMap(), LIMIT));
    }
    /**
     * Returns the subsonic-response object. A status other than "ok" throws with the server's message.
     */
    private static JSONObject answer(byte[] data) throws IOException, JSONException {
        // Throws JSONException when the body is not JSON or lacks the subsonic-response wrapper,
        // before the status is checked.
        JSONObject response = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONObject("subsonic-response");
        // A missing error object, or one without a message, falls back to a generic text, so the
        // caller always has something to show.
        if (!"ok".equals(response.optString("status"))) { JSONObject error = response.optJSONObject("error"); throw new IOException(error != null && !error.optString("message").isEmpty() ? error.optString("message") : "The server refused the request."); }
        return response;
    }
    /**
     * Joins pairs as key=value with & between them, in the collection's order, URL-encoding both
     * sides as UTF-8; an empty collection gives an empty string.
     */
    private static String form(Collection<Map.Entry<String, String>> values) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> value : values) text.append(text.length() == 0 ? "" : "&").append(URLEncoder.encode(value.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value.getValue(), "UTF-8"));
        return text.toString();
    }
    /**
     * Gives one pair per song object, all under the same name; for example, songs s1 and s5 with
     * name songId give songId=s1 and songId=s5. Non-object entries are skipped, and a song without
     * an id contributes an empty value.
     */
    List<Map.Entry<String, String>> songFields(String name, JSONArray songs) {
        List<Map.Entry<String, String>> fields = new ArrayList<>();
        for (int index = 0; index < songs.length(); index++) { JSONObject song = songs.optJSONObject(index); if (song != null) fields.add(new AbstractMap.SimpleEntry<>(name, song.optString("id"))); }
        return fields;
    }

    /**
     * category "" asks for type; "Genres" for one genre; "Decades" for the ten years from value.
     */
    JSONArray albums(String type, int offset, String category, String value, int size) throws IOException, JSONException {
        // The base request uses the caller's list type; a matching category then overwrites type
        // in place, so the map keeps a single type key.
        Map<String, String> params = params("type", type, "offset", String.valueOf(offset), "size", String.valueOf(size));
        if (category.equals("Genres")) params.putAll(params("type", "byGenre", "genre", value));
        else if (category.equals("Decades")) params.putAll(params("type", "byYear", "fromYear", value, "toYear", String.valueOf(Integer.parseInt(value) + 9)));
        // array finds album inside the child object of the response that holds it, and gives an
        // empty array when the server omits it.
        return array(get("getAlbumList2", params), "album");
    }
    JSONArray artists() throws IOException, JSONException {
        // The server groups artists under index entries; flattening them keeps the order of the
        // groups and the order within each group.
        JSONArray all = new JSONArray(), indexes = array(get("getArtists", Collections.emptyMap()), "index");
        // A non-object index entry reaches array as null and yields an empty array, so it is
        // skipped.
        for (int index = 0; index < indexes.length(); index++) { JSONArray some = array(indexes.optJSONObject(index), "artist"); for (int item = 0; item < some.length(); item++) all.put(some.get(item)); }
        return all;
    }
    /**
     * Unlike the list calls, these single-object fetches throw JSONException when the expected
     * child is missing instead of returning an empty value.
     */
    JSONObject artist(String id) throws IOException, JSONException { return get("getArtist", params("id", id)).getJSONObject("artist"); }
    JSONObject album(String id) throws IOException, JSONException { return get("getAlbum", params("id", id)).getJSONObject("album"); }
    JSONObject playlist(String id) throws IOException, JSONException { return get("getPlaylist", params("id", id)).getJSONObject("playlist"); }
    JSONArray playlists() throws IOException, JSONException { return array(get("getPlaylists", Collections.emptyMap()), "playlist"); }
    JSONObject search(String query, int songOffset, int albumOffset, int artistOffset) throws IOException, JSONException {
        // Page sizes are fixed at 100 songs and 40 albums and artists; each offset moves only its
        // own list. The result is null when searchResult3 is absent.
        return get("search3", params("query", query, "songCount", "100", "songOffset", String.valueOf(songOffset), "albumCount", "40", "albumOffset", String.valueOf(albumOffset), "artistCount", "40", "artistOffset", String.valueOf(artistOffset))).optJSONObject("searchResult3");
    }
    String createPlaylist(String name, String comment, JSONArray songs) throws IOException, JSONException {
        // Songs go as repeated songId fields in the create call, and the new id is read from the
        // returned playlist.
        String id = post("createPlaylist", params("name", name), songFields("songId", songs)).getJSONObject("playlist").getString("id");
        // A comment needs a second updatePlaylist request, which an empty comment skips; if that
        // call fails, the playlist already exists and the exception still propagates.
        if (!comment.isEmpty()) post("updatePlaylist", params("playlistId", id, "comment", comment), Collections.emptyList());
        return id;
    }
    /**
     * Rewrites the tracks in one update: every original index is removed, then songs are added in
     * order. Navidrome applies the removals first.
     */
    void savePlaylist(String id, String name, String comment, JSONArray original, JSONArray songs) throws IOException, JSONException {
        List<Map.Entry<String, String>> fields = new ArrayList<>();
        // Adds one removal per original track, from index 0 to n-1; three original tracks, for
        // example, send songIndexToRemove 0, 1 and 2.
        for (int index = 0; index < original.length(); index++) fields.add(new AbstractMap.SimpleEntry<>("songIndexToRemove", String.valueOf(index)));
        // Name and comment travel in the same request as the track changes.
        fields.addAll(songFields("songIdToAdd", songs)); post("updatePlaylist", params("playlistId", id, "name", name, "comment", comment), fields);
    }
    /**
     * Signs in to Navidrome's own API, then uploads the PNG as the playlist's image.
     */
    void uploadArtwork(String id, byte[] png) throws IOException, JSONException {
        // The web API takes the plain username and password as JSON, not the salted token used for
        // Subsonic calls.
        byte[] login = new JSONObject().put("username", username).put("password", password).toString().getBytes(StandardCharsets.UTF_8);
        // An answer without a token throws JSONException before any upload is sent.
        String token = new JSONObject(new String(exchange(server + "/auth/login", "application/json", login, Collections.emptyMap(), LIMIT), StandardCharsets.UTF_8)).getString("token");
        // A random boundary makes it unlikely that the PNG bytes contain the delimiter.
        String boundary = "NeedlePlay" + UUID.randomUUID().toString().replace("-", ""); ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body is the delimiter line, part headers naming the field image, a blank line, the
        // raw PNG bytes, then the closing delimiter with trailing dashes; multipart requires the
        // CRLF line ends.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"artwork.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(png); body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The id is URL-encoded as a path segment and the token goes in the x-nd-authorization
        // header; the answer is read but discarded, so only a non-2xx status signals failure.
        exchange(server + "/api/playlist/" + URLEncoder.encode(id, "UTF-8") + "/image", "multipart/form-data; boundary=" + boundary, body.toByteArray(), params("x-nd-authorization", "Bearer " + token), LIMIT);
    }

    /**
     * Builds an ordered map from alternating keys and values, so ("id", "al1") gives {id=al1}; an
     * odd trailing key is ignored, and a repeated key keeps its first position with the last
     * value.
     */
    static Map<String, String> params(String... pairs) {
        Map<String, String> values = new LinkedHashMap<>(); for (int index = 0; index + 1 < pairs.length; index += 2) values.put(pairs[index], pairs[index + 1]); return values;
    }
    /**
     * The object's key as an array, or empty. Where the object lacks key, the first child object
     * holding it is read, so a response gives the array inside its one result object.
     */
    static JSONArray array(JSONObject object, String key) {
        if (object == null) return new JSONArray();
        // Only direct children are searched, in key order, and the first one holding the key wins;
        // a getArtists response, for example, lacks index itself but its artists child has it.
        if (!object.has(key)) { for (Iterator<String> keys = object.keys(); keys.hasNext(); ) { JSONObject child = object.optJSONObject(keys.next()); if (child != null && child.has(key)) return array(child, key); } }
        // A key holding a non-array value also gives an empty array.
        JSONArray value = object.optJSONArray(key); return value == null ? new JSONArray() : value;
    }
    /**
     * One HTTP exchange: GET when body is null, else a POST of body. A status outside 2xx or an
     * answer over limit bytes throws.
     */
    static byte[] exchange(String address, String contentType, byte[] body, Map<String, String> headers, int limit) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Allows 15 s to connect and 30 s per read; the read timeout applies to each read, not
            // to the whole transfer.
            connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
            for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
            // setDoOutput makes the connection send a POST. Content-Type is set after the caller's
            // headers, so it replaces any header of that name, and the output stream is closed
            // before the status is read.
            if (body != null) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", contentType); try (OutputStream output = connection.getOutputStream()) { output.write(body); } }
            // A non-2xx status throws before the body is read, so an error page is never returned
            // as data.
            int code = connection.getResponseCode(); if (code < 200 || code > 299) throw new IOException("The server answered with HTTP status " + code + ".");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream received = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int count;
                // The limit is checked before each chunk is kept, so the buffer never grows past
                // limit bytes; a chunk that would take the total one byte over throws.
                while ((count = input.read(buffer)) != -1) { if (received.size() + count > limit) throw new IOException("The server's answer is too large."); received.write(buffer, 0, count); }
                return received.toByteArray();
            }
        } finally { connection.disconnect(); }
    }
    /**
     * The artist's TheAudioDB profile, by MusicBrainz id when there is one, else by name; null
     * when there is none.
     */
    static JSONObject databaseProfile(String name, String musicBrainzId) throws IOException, JSONException {
        // An empty MusicBrainz id selects a name search; otherwise the id lookup is used and the
        // name is ignored.
        String address = audioDatabase + (musicBrainzId.isEmpty() ? "search.php?s=" + URLEncoder.encode(name, "UTF-8") : "artist-mb.php?i=" + URLEncoder.encode(musicBrainzId, "UTF-8"));
        // optJSONArray gives null both when artists is missing and when it is JSON null, which
        // covers an answer with no match.
        JSONArray found = new JSONObject(new String(exchange(address, null, null, Collections.emptyMap(), LIMIT), StandardCharsets.UTF_8)).optJSONArray("artists");
        // Only the first match is returned.
        return found == null ? null : found.optJSONObject(0);
    }
}
