/*
 * Checks the Navidrome client's argument rules, its HTTP status and size limits, its JSON array
 * helper and its artist-profile lookup. Each test gets its own StandInServer on a free loopback
 * port, because JUnit builds a new instance per test method, and the server is stopped after each
 * test.
 */
package com.telderen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The client's rules and error paths, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NavidromeTest {
    /**
     * The server is started in an instance initializer so that a checked exception from startup
     * fails the test as an AssertionError instead of needing a constructor.
     */
    private final StandInServer standIn;
    { try { standIn = new StandInServer(); } catch (Exception error) { throw new AssertionError(error); } }

    @After public void stop() { standIn.stop(); }

    @Test public void constructorAsksForAUsableAddressAndAccount() throws Exception {
        assertEquals("Enter the server address, starting with http:// or https://.", assertThrows(IllegalArgumentException.class, () -> new Navidrome("music.example", "ada", "x")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> new Navidrome("ftp://music.example", "ada", "x"));
        assertEquals("Enter your username and password.", assertThrows(IllegalArgumentException.class, () -> new Navidrome("https://music.example", "ada", "")).getMessage());
        // The trailing slash on the address is dropped, so the URL has one slash before rest/ping
        // and starts its query with the username.
        assertTrue(new Navidrome(standIn.address + "/", "ada", "x").url("ping", Collections.emptyMap()).startsWith(standIn.address + "/rest/ping?u=ada&"));
    }

    @Test public void exchangeRefusesErrorStatusesAndOversizedAnswers() throws Exception {
        // The server answers an unmatched path such as /missing with status 404 and no body, and
        // exchange turns that status into this message.
        assertEquals("The server answered with HTTP status 404.", assertThrows(IOException.class, () -> Navidrome.exchange(standIn.address + "/missing", null, null, Collections.emptyMap(), 1000)).getMessage());
        // This is a signed cover request, so the server answers with a PNG, whose size goes past
        // the limit of 100 passed to exchange.
        String cover = new Navidrome(standIn.address, "ada", "spin-ada-1").url("getCoverArt", Navidrome.params("id", "al1"));
        assertEquals("The server's answer is too large.", assertThrows(IOException.class, () -> Navidrome.exchange(cover, null, null, Collections.emptyMap(), 100)).getMessage());
    }

    @Test public void arrayIsEmptyWhereNothingHoldsTheKey() throws Exception {
        assertEquals(0, Navidrome.array(null, "song").length());
        assertEquals(0, Navidrome.array(new JSONObject("{\"album\": {\"id\": \"al6\"}}"), "song").length());
    }

    @Test public void databaseProfileSearchesByNameWithoutAnIdAndMayFindNone() throws Exception {
        // audioDatabase is static, so stop() does not undo this, and the server accepts any key
        // segment after json/.
        Navidrome.audioDatabase = standIn.address + "/api/v1/json/2/";
        // An empty id makes the lookup search by name. The server matches the name ignoring case
        // and adds strArtist and strMusicBrainzID to the stored profile.
        assertEquals("Ireland", Navidrome.databaseProfile("Cinder Valley", "").getString("strCountry"));
        // When no artist with a profile matches, the server answers artists as JSON null, which
        // the lookup gives back as null.
        assertNull(Navidrome.databaseProfile("Delta Quiet", ""));
    }
}
