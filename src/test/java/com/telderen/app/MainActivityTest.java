/*
 * Runs end-to-end UI tests of the app's main screen under Robolectric in a landscape television
 * configuration. Each test gets a fresh local test server and activity from open, and close tears
 * both down afterwards. Tests act only through Driver's label-based clicks, typing and waits, plus
 * raw key events. They then check visible text, the Up Next dialog, stored preferences, or the
 * server's library JSON after writes. The small helpers wrap key dispatch, waiting for playback,
 * reading the time label, listing queue entries and sampling pixels of loaded artwork.
 */
package com.telderen.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.MediaSession;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** One test for each job of the app, run as a person uses it against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Recreated for every test, so no server data, dialogs or activity state carries over from one
     * test to the next.
     */
    private Driver app;

    @Before public void open() throws Exception { app = new Driver(); }
    /**
     * Runs after every test, even a failing one, taking the activity through pause, stop and
     * destroy and stopping the server.
     */
    @After public void close() { app.close(); }

    /**
     * Sends a full down and up pair to the activity, as a remote button press would, then runs the
     * main looper so the result shows.
     */
    private void key(int code) { app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)); app.idle(); }
    /**
     * Only a key-down is sent, and to the newest dialog rather than the activity.
     */
    private void dialogKey(int code) { ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); app.idle(); }
    /**
     * All three must hold together: the title shows, no loading text is visible and the button
     * shows the pause symbol. A title left over from before, or a track still loading, therefore
     * does not count.
     */
    private void playing(String title) { app.waitFor(() -> app.lookup(title) != null && app.lookup("Loading track…") == null && "Ⅱ".contentEquals(((TextView) app.lookup("Play or pause")).getText()), title + " playing"); }
    /** Types the query and presses the keyboard's search key. */
    private void search(String query) { app.type("Search your music", query); ((EditText) app.views().stream().filter(view -> view instanceof EditText).findFirst().get()).onEditorAction(EditorInfo.IME_ACTION_SEARCH); }
    /**
     * Waits until the time label reads exactly the given text, such as "0:30 / 1:00", and fails
     * after Driver's ten-second timeout.
     */
    private void at(String time) { app.waitFor(() -> time.equals(time()), time); }
    /**
     * Takes the first visible text shaped like m:ss / m:ss, such as "1:05 / 3:20"; when none shows
     * it returns an empty string, so at keeps waiting.
     */
    private String time() { for (String text : app.texts()) if (text.matches("\\d+:\\d\\d / \\d+:\\d\\d")) return text; return ""; }
    /** The Up Next dialog's entries, opened from the footer. */
    private List<String> upNext() {
        // Opens the dialog with the footer's ≡ button only when the latest dialog is absent or
        // hidden, so repeated calls read the open one instead of stacking another.
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) app.click("≡");
        // Walks only the newest dialog's views and counts texts that start with digits and two
        // spaces, such as "3  Harbor Waltz", so buttons and headings are left out.
        List<String> entries = new ArrayList<>(); for (View view : Driver.views(new ArrayList<>(List.of(ShadowDialog.getLatestDialog().getWindow().getDecorView())))) if (view instanceof TextView text && text.getText().toString().matches("\\d+  .*")) entries.add(text.getText().toString());
        return entries;
    }
    /**
     * Reads the server's stored library directly, so assertions check what was written rather than
     * what the screen shows; returns null when no playlist has the name.
     */
    private JSONObject playlist(String name) throws Exception { JSONArray playlists = app.standIn.library.getJSONArray("playlists"); for (int index = 0; index < playlists.length(); index++) if (playlists.getJSONObject(index).getString("name").equals(name)) return playlists.getJSONObject(index); return null; }
    /**
     * Returns the first user's starred ids of one kind as JSON text, such as ["s1"] for songs.
     */
    private String starred(String kind) throws Exception { return app.standIn.library.getJSONArray("users").getJSONObject(0).getJSONObject("starred").getJSONArray(kind).toString(); }
    /**
     * Reads one pixel at (20, 20) of the image view's bitmap; a drawable that is not a
     * BitmapDrawable throws ClassCastException and fails the test at once.
     */
    private int pixel(String description) { return ((BitmapDrawable) ((ImageView) app.find(description)).getDrawable()).getBitmap().getPixel(20, 20); }

    /**
     * Three attempts in order: an empty username is stopped with the form's message, a wrong
     * password keeps the sign-in screen, and the right password reaches home.
     */
    @Test public void signInOpensHomeOrSaysWhyNot() {
        app.signIn("", "x"); app.find("Enter your username and password.");
        app.signIn(Driver.USER, "wrong"); app.find("Wrong username or password"); assertTrue(app.shows("Sign in"));
        app.signIn(Driver.USER, Driver.PASSWORD); app.find("Recently added");
        assertTrue(app.shows("FEATURED ALBUM") && app.shows("Blue Hours") && app.shows("Night Transit, Amber Coast")); assertFalse(app.shows("Sign in"));
    }

    @Test public void featuredAlbumPlaysShufflesAndQueues() {
        app.home().click("▶ Play"); playing("Indigo Hour"); assertTrue(app.shows("Brass Lanterns"));
        app.click("…"); app.choose("Play Next"); app.find("Added to play next");
        // The album's three tracks go ahead of the two still queued from Play, giving five entries
        // with the last two repeated.
        assertEquals(List.of("1  Indigo Hour", "2  Slow Valve", "3  Harbor Waltz", "4  Slow Valve", "5  Harbor Waltz"), upNext());
        // After Shuffle the queue settles at two entries, the album's three tracks minus the one
        // playing.
        app.click("Done"); app.click("Shuffle"); app.waitFor(() -> upNext().size() == 2, "a shuffled queue");
    }

    @Test public void browseFiltersByGenreAndDecade() {
        // Filtering by genre keeps the two jazz albums and drops Night Transit.
        app.home().click("Browse"); app.click("Genres, Find your sound"); app.click("Jazz, Explore albums"); app.find("Blue Hours, Brass Lanterns");
        assertTrue(app.shows("Low Tide Standards, Brass Lanterns")); assertFalse(app.shows("Night Transit, Amber Coast"));
        // The 1990s tile asks for the ten years starting at its value, and the list must show
        // exactly the three albums from that span.
        app.click("Browse"); app.click("Decades, Music through time"); app.click("1990s, Explore albums"); app.find("Paper Moons, Amber Coast");
        assertTrue(app.shows("Blue Hours, Brass Lanterns") && app.shows("Ember Roads, Cinder Valley")); assertFalse(app.shows("Night Transit, Amber Coast") || app.shows("Low Tide Standards, Brass Lanterns"));
    }

    @Test public void albumsListInNameOrderAndOpen() {
        app.home().click("Albums"); app.find("Quiet Static, Delta Quiet");
        // Collects tile labels from content descriptions holding ", ", skips image views, and
        // keeps the part before the comma, so the list checks display order, which must be by
        // album name.
        List<String> tiles = new ArrayList<>(); for (View view : app.views()) if (view.getContentDescription() != null && String.valueOf(view.getContentDescription()).contains(", ") && !(view instanceof ImageView)) tiles.add(String.valueOf(view.getContentDescription()).split(", ")[0]);
        assertEquals(List.of("Blue Hours", "Ember Roads", "Low Tide Standards", "Night Transit", "Paper Moons", "Quiet Static"), tiles);
        // The album page shows numbered tracks and a year · genre · count line; tapping the artist
        // name then opens that artist's page.
        app.click("Night Transit, Amber Coast"); app.find("2  Last Carriage"); assertTrue(app.shows("1  Platform Lights") && app.shows("2016 · Synthpop · 2 songs"));
        app.click("Amber Coast"); app.find("▶ Play All"); assertTrue(app.shows("Paper Moons, Amber Coast"));
    }

    @Test public void songsListEverySongAndShuffleAll() {
        app.home().click("Songs"); app.find("15  Signal Fade"); assertTrue(app.shows("1  Platform Lights"));
        // Shuffle All queues the whole library: 15 songs minus the one playing leaves 14 in Up
        // Next.
        app.click("Shuffle All"); app.waitFor(() -> app.shows("Ⅱ"), "playback"); assertEquals(14, upNext().size());
    }

    @Test public void searchShowsTopResultAlbumsSongsAndNoMatch() {
        app.home().click("Search"); search("EMBER");
        // The upper-case query still finds the Ember Roads album and the Ember Road song, and the
        // Songs heading shows the count of one.
        app.find("Album  ›"); assertTrue(app.shows("Ember Roads") && app.shows("Ember Road\nCinder Valley") && app.shows("Songs (1)"));
        app.click("Songs (1)"); app.find("1  Ember Road");
        // A second search replaces the first results; zzz matches nothing, so the empty message
        // appears.
        search("zzz");
        app.find("No matching music found.");
    }

    @Test public void artistShowsProfileAlbumsAndPlaysAll() {
        // The profile sentence comes from the artist-profile lookup, which Driver points at the
        // test server.
        app.home().click("Artists"); app.click("Amber Coast"); app.find("Amber Coast makes Synthpop music from Canada.");
        assertTrue(app.shows("Night Transit, Amber Coast") && app.shows("Paper Moons, Amber Coast"));
        // Play All starts the first album's first track and queues the remaining three tracks in
        // order.
        app.click("▶ Play All"); playing("Platform Lights"); assertEquals(List.of("1  Last Carriage", "2  Folded Sky", "3  Tin Lanterns"), upNext());
    }

    @Test public void playbackControls() throws Exception {
        // Driver makes every track report 60 seconds, which gives the 1:00 totals below.
        app.home().click("Songs"); app.click("1  Platform Lights"); playing("Platform Lights");
        // ⏮ pressed right after a track starts goes back to the previous track.
        app.click("⏭"); playing("Last Carriage"); app.click("⏮"); playing("Platform Lights");
        // After five seconds of play, ⏮ restarts the current track instead, so the time returns to
        // 0:00 and the title stays.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5)); app.click("⏮"); at("0:00 / 1:00"); assertTrue(app.shows("Platform Lights"));
        // The button shows ▶ while paused and Ⅱ while playing.
        app.click("Play or pause"); app.idle(); assertEquals("▶", ((TextView) app.lookup("Play or pause")).getText().toString());
        // Hardware media keys reach the same actions through the activity's key dispatch.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); playing("Platform Lights"); key(KeyEvent.KEYCODE_MEDIA_NEXT); playing("Last Carriage"); key(KeyEvent.KEYCODE_MEDIA_PREVIOUS); playing("Platform Lights");
        // Reaches the media session's callback by reflection through the activity's mediaSession
        // field and two nested mCallback fields of the platform's internal classes.
        MediaSession.Callback session = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(app.activity, "mediaSession"), "mCallback"), "mCallback");
        session.onPause(); app.idle(); assertEquals("▶", ((TextView) app.lookup("Play or pause")).getText().toString());
        session.onPlay(); playing("Platform Lights"); session.onSkipToNext(); playing("Last Carriage"); session.onSkipToPrevious(); playing("Platform Lights");
        // Seeking through the session moves playback to 30 s, shown as 0:30.
        session.onSeekTo(30_000); at("0:30 / 1:00");
        // One right press on the timeline moves 10 s ahead, from 0:30 to 0:40.
        View timeline = app.find("Playback position"); timeline.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)); at("0:40 / 1:00");
        // Crossfade of 5 seconds, set on the User screen: the next song takes over before the first one ends at 60 s.
        app.click("User"); SeekBar fade = (SeekBar) app.find("Crossfade duration, zero is off"); for (int step = 0; step < 5; step++) fade.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // 45 s plus 11 s of looper time reaches 56 s, past the 55 s point where a 5 s fade on a 60
        // s track starts.
        session.onSeekTo(45_000); shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11)); app.idle();
        // The queue drops from 14 to 13 as the next song is taken from it.
        assertTrue(app.shows("Last Carriage")); assertEquals(13, upNext().size());
    }

    @Test public void upNextPlaysAnEntryAndReorders() {
        // Up Next lists the 14 songs after Platform Lights.
        app.home().click("Songs"); app.click("1  Platform Lights"); playing("Platform Lights"); assertEquals(14, upNext().size());
        // Choosing the third entry plays it and removes it together with the two before it, so 14
        // becomes 11 and Indigo Hour, which followed Tin Lanterns, heads the list.
        app.click("3  Tin Lanterns"); playing("Tin Lanterns"); assertEquals("1  Indigo Hour", upNext().get(0)); assertEquals(11, upNext().size());
        // Reorder picks up Indigo Hour, and each Down moves it one place later, shifting Slow
        // Valve up.
        app.click("Reorder Indigo Hour"); dialogKey(KeyEvent.KEYCODE_DPAD_DOWN); assertEquals(List.of("1  Slow Valve", "2  Indigo Hour"), upNext().subList(0, 2));
        // Two Ups from position 2 bring it back to the top; the second Up, at the first position,
        // leaves it there.
        dialogKey(KeyEvent.KEYCODE_DPAD_UP); dialogKey(KeyEvent.KEYCODE_DPAD_UP); assertEquals(List.of("1  Indigo Hour", "2  Slow Valve"), upNext().subList(0, 2));
        // Select ends the first move; Signal Fade, already last of 11, stays eleventh after Down.
        dialogKey(KeyEvent.KEYCODE_DPAD_CENTER); app.click("Reorder Signal Fade"); dialogKey(KeyEvent.KEYCODE_DPAD_DOWN); assertEquals("11  Signal Fade", upNext().get(10));
    }

    @Test public void favoritesStarAndUnstarSongsAndAlbums() throws Exception {
        // Stars a song from the Songs list and, from the album page, the album that holds it.
        app.home().click("Songs"); app.find("1  Platform Lights"); app.click("…"); app.choose("Favorite"); app.find("Added to favorites");
        app.click("Albums"); app.click("Night Transit, Amber Coast"); app.find("1  Platform Lights"); app.click("…"); app.choose("Favorite"); app.find("Added to favorites");
        // Checks the server's starred lists rather than the screen: ids s1 and al1.
        assertEquals("[\"s1\"]", starred("song")); assertEquals("[\"al1\"]", starred("album"));
        app.click("Favorites"); app.find("1  Platform Lights"); assertTrue(app.shows("Night Transit, Amber Coast"));
        // The song is unstarred from its … menu, and the album through a long press, which offers
        // the same choice.
        app.click("…"); app.choose("Remove Favorite"); app.waitFor(() -> !app.shows("1  Platform Lights"), "the song gone"); app.find("Night Transit, Amber Coast").performLongClick(); app.choose("Remove Favorite");
        // Two empty lists print as [] each, so their concatenation is [][].
        app.waitFor(() -> !app.shows("Night Transit, Amber Coast"), "the album gone"); assertEquals("[][]", starred("song") + starred("album"));
    }

    @Test public void playlistsCreateEditAndGuard() throws Exception {
        // Road Songs opens read-only, with no Edit button.
        app.home().click("Playlists"); app.click("Road Songs · 2 songs"); app.find("1  Ember Road"); assertFalse(app.shows("Edit"));
        // Saving with an empty name shows the length rule and creates nothing, so the library
        // still holds its two playlists.
        app.click("Back"); app.click("New Playlist"); app.click("Save"); app.find("Use a name under 200 characters and description under 2,000 characters."); assertEquals(2, app.standIn.library.getJSONArray("playlists").length());
        // A valid name creates the playlist owned by the signed-in user and opens it with Edit
        // available.
        app.type("Playlist name", "Evening"); app.click("Save"); app.find("Edit"); assertEquals("ada", playlist("Evening").getString("owner"));
        // Removing the first track renumbers the rest, so Brushes and Rain moves from 3 to 2.
        app.click("Playlists"); app.click("Morning Mix · 3 songs"); app.click("Edit"); app.find("3  Brushes and Rain"); app.click("Remove"); app.find("2  Brushes and Rain");
        // Leaves touch mode by calling a hidden view-root method through reflection, so
        // requestFocus on the reorder handle takes focus as it would with a remote.
        ReflectionHelpers.callInstanceMethod(app.activity.getWindow().getDecorView().getViewRootImpl(), "ensureTouchMode", ClassParameter.from(boolean.class, false));
        // Select starts a move and shows the hint; Down then moves Indigo Hour below Brushes and
        // Rain.
        app.find("Reorder Indigo Hour").requestFocus(); key(KeyEvent.KEYCODE_DPAD_CENTER); app.find("Move with Up/Down, then press Select to finish."); key(KeyEvent.KEYCODE_DPAD_DOWN); app.find("1  Brushes and Rain");
        // Focus stays on the moved row; once Select ends the move, Up no longer changes the order.
        assertTrue(app.lookup("Reorder Indigo Hour").isFocused()); key(KeyEvent.KEYCODE_DPAD_CENTER); key(KeyEvent.KEYCODE_DPAD_UP); assertTrue(app.shows("1  Brushes and Rain"));
        app.type("Playlist name", "Morning Calm"); app.type("Description", "Quiet start"); app.click("Choose Artwork");
        // An 8×8 one-color PNG made in memory serves as the valid pick.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888); red.eraseColor(0xffff0000); ByteArrayOutputStream png = new ByteArrayOutputStream(); red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver serves each registered URI's bytes, so the app reads them as if
        // they came from the document picker.
        Uri picked = Uri.parse("content://pictures/red.png"); shadowOf(app.activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Choose Artwork must launch the system document picker; its intent is reused below to
        // deliver both results.
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent; assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri text = Uri.parse("content://pictures/notes.txt"); shadowOf(app.activity.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("not a picture".getBytes()));
        // A text file is rejected with the format and size rule.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(text)); app.find("Choose a PNG/JPEG under 10 MB and 40 megapixels.");
        // The accepted image counts as shown once some image view's bitmap has the picked color at
        // its corner.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked)); app.waitFor(() -> app.views().stream().anyMatch(view -> view instanceof ImageView image && image.getDrawable() instanceof BitmapDrawable bitmap && bitmap.getBitmap().getPixel(0, 0) == 0xffff0000), "the artwork");
        app.click("Save"); app.find("Edit");
        // Checks the server for the tracks in their new order, the description, and uploaded image
        // bytes starting with 0x89, the first byte of the PNG signature.
        JSONObject saved = playlist("Morning Calm"); assertEquals("[\"s9\",\"s5\"]", saved.getJSONArray("songs").toString()); assertEquals("Quiet start", saved.getString("comment")); assertEquals((byte) 0x89, app.standIn.images.get("p1")[0]);
        // A move left by a tab ends there: Down no longer brings the editor back.
        app.click("Edit"); app.find("Reorder Brushes and Rain").requestFocus(); key(KeyEvent.KEYCODE_DPAD_CENTER); app.click("Playlists"); app.find("Road Songs · 2 songs"); key(KeyEvent.KEYCODE_DPAD_DOWN); assertFalse(app.shows("Choose Artwork"));
    }

    @Test public void addToPlaylistFromASong() throws Exception {
        // Adding to an existing playlist appends, so s1 appears twice in Morning Mix.
        app.home().click("Songs"); app.find("1  Platform Lights"); app.click("…"); app.choose("Add to Playlist"); app.choose("Morning Mix"); app.find("Added to playlist"); assertEquals("[\"s1\",\"s5\",\"s9\",\"s1\"]", playlist("Morning Mix").getJSONArray("songs").toString());
        // New Playlist from the menu opens an editor that already holds the song.
        app.click("…"); app.choose("Add to Playlist"); app.choose("New Playlist"); app.find("1  Platform Lights"); app.type("Playlist name", "Solo"); app.click("Save"); app.find("Edit");
        assertEquals("[\"s1\"]", playlist("Solo").getJSONArray("songs").toString());
    }

    @Test public void userSetsAccentCrossfadeAndSignsOut() {
        app.home().click("User"); app.find("ada"); app.click("Accent #2891F0");
        // The swatch is stored as an ARGB int under the accent key.
        assertEquals(0xff2891f0, app.activity.getSharedPreferences("telderen", Context.MODE_PRIVATE).getInt("accent", 0));
        app.click("Custom color…"); ((SeekBar) app.find("Red color channel")).setProgress(16); app.click("Apply");
        // Setting red to 16 replaces only the red byte: 0x28 becomes 0x10, so 0xff2891f0 turns
        // into 0xff1091f0.
        assertEquals(0xff1091f0, app.activity.getSharedPreferences("telderen", Context.MODE_PRIVATE).getInt("accent", 0));
        SeekBar fade = (SeekBar) app.find("Crossfade duration, zero is off"); for (int step = 0; step < 3; step++) fade.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Three right presses store a 3 s crossfade, which shows again after leaving User and
        // coming back.
        assertEquals(3, app.activity.getSharedPreferences("telderen", Context.MODE_PRIVATE).getInt("crossfade", 0)); app.click("Home"); app.click("User"); app.find("Crossfade: 3 seconds");
        // Sign out returns to the sign-in form with the home tabs gone.
        app.click("Sign out"); app.find("Sign in"); assertFalse(app.shows("Home"));
        // Back on the sign-in screen after a failed attempt finishes the activity instead of
        // returning home.
        app.signIn(Driver.USER, "wrong"); app.find("Wrong username or password"); key(KeyEvent.KEYCODE_BACK); assertTrue(app.activity.isFinishing()); assertFalse(app.shows("Recently added"));
    }

    @Test public void backWalksTheDetailChain() {
        // Opens an album, then its artist, so each Back below steps one level back through that
        // chain.
        app.home().click("Albums"); app.click("Night Transit, Amber Coast"); app.find("2  Last Carriage"); app.click("Amber Coast"); app.find("▶ Play All");
        // Two Backs go from the artist to the album and then to the Albums list.
        key(KeyEvent.KEYCODE_BACK); app.find("2  Last Carriage"); key(KeyEvent.KEYCODE_BACK); app.find("Paper Moons, Amber Coast"); assertFalse(app.shows("2  Last Carriage"));
        app.click("Browse"); app.click("Decades, Music through time"); app.click("1990s, Explore albums"); app.find("Paper Moons, Amber Coast");
        // The Browse chain unwinds one level per Back: from the 1990s list to the decade list,
        // then to Browse's start page, then home.
        key(KeyEvent.KEYCODE_BACK); app.find("2020s, Explore albums"); key(KeyEvent.KEYCODE_BACK); app.find("Dig deeper. New sounds. Timeless music.");
        key(KeyEvent.KEYCODE_BACK); app.find("Recently added");
    }

    @Test public void coverArtComesFromTheServer() {
        app.home().click("Albums"); app.waitFor(() -> pixel("Night Transit artwork") == 0xff2f6fe0, "the cover");
        // Each image's pixel must match the color the test server serves for that album or artist;
        // Quiet Static is read without waiting, after Night Transit's cover has loaded.
        assertEquals(0xff4a5058, pixel("Quiet Static artwork")); app.click("Artists"); app.waitFor(() -> pixel("Amber Coast artwork") == 0xffe07a2f, "the artist's picture");
    }
}
