/*
 * Runs a music client for a Navidrome server in one activity. Every screen is built in code inside
 * a scrolling body next to a column of tabs, and tracks are streamed through MediaPlayer with an
 * optional crossfade. Network and decode work goes to a single-thread worker and a three-thread
 * artwork pool. Results return through ui(), which drops them if the session or screen counter has
 * changed since the job was queued. Playback state is shared by startSong, next, previous, the 100
 * ms progress tick and updateCrossfade: player is the current track, outgoing is the one fading
 * out, and incoming is a preloaded next track tied to a queueRevision. login() must succeed before
 * anything that needs api, and signOut() bumps both counters and empties every cache before
 * showing login again.
 */
package com.telderen.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.util.LruCache;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * Jobs run one at a time in submission order, so a slow request delays every later job,
     * including the picked-artwork decode in onActivityResult.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Used by loadArt and by the one-album lookups that give genre and decade tiles their
     * pictures, so artwork never queues behind page requests on worker.
     */
    private final ExecutorService artworkWorker = Executors.newFixedThreadPool(3);
    /**
     * Main-thread handler that drives the progress runnable; onDestroy removes all of its
     * callbacks.
     */
    private final Handler clock = new Handler(Looper.getMainLooper());
    /**
     * Maps each visible song row to its song, so startSong can move the highlight without
     * rebuilding the page. begin() clears it, and renderSongRows drops only the rows it is about
     * to replace.
     */
    private final Map<LinearLayout, JSONObject> trackRows = new LinkedHashMap<>();
    private final Map<String, Button> tabs = new LinkedHashMap<>();
    /**
     * Bounded by bytes, not entries, because sizeOf returns the bitmap's byte count. A 400×400
     * ARGB_8888 cover takes 640,000 bytes, so about 19 of them fit in the 12,582,912-byte budget.
     * Keys have the form "source:size", and every access is inside synchronized(artCache).
     */
    private final LruCache<String, Bitmap> artCache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
    };
    private SharedPreferences preferences;
    private Navidrome api;
    private AudioManager audio;
    private ValueAnimator ambientAnimation;

    private LinearLayout root, navigation, body, footer;
    private ScrollView scroll;
    private TextView status, songTitle, songArtist, time;
    private Button playPause;
    private ImageView playerArt;
    private SeekBar timeline;
    private MediaPlayer player, outgoing, incoming;
    /**
     * prepared is set once the current player's async prepare has finished. wantsPlayback records
     * whether that prepare should start playback. savingPlaylist blocks navigation during a save,
     * and movingPlaylist tells handleReorderKey whether arrows move draft tracks or queue entries.
     */
    private boolean prepared, seeking, savingPlaylist, wantsPlayback, incomingReady, movingPlaylist;
    /**
     * crossfadeSeconds is the user setting, clamped to 0–10, where 0 means off. fadeDuration is
     * the length in seconds of the fade now running, and finishFade resets it to 0.
     */
    private float crossfadeSeconds, fadeDuration;
    /**
     * The queueRevision that was current when incoming was created; a mismatch means the queue
     * head may have changed, so the preload is dropped.
     */
    private UUID incomingRevision;
    private int accent;
    private AmbientDrawable ambient;

    /**
     * Screen data as returned by the server: library holds the newest albums for Home,
     * albumCatalog and catalog are the paged album and song lists, and artists is the full artist
     * list shared by Browse and Artists.
     */
    private JSONArray library = new JSONArray(), artists = new JSONArray(), albumCatalog = new JSONArray(), catalog = new JSONArray();
    private JSONArray searchSongs = new JSONArray(), searchAlbums = new JSONArray(), searchArtists = new JSONArray();
    private JSONArray playlists = new JSONArray(), favoriteSongs = new JSONArray(), favoriteAlbums = new JSONArray(), favoriteArtists = new JSONArray();
    /**
     * Keyed by "session:artistId". profileAttempts also records failed lookups, so an artist's
     * profile is fetched at most once per session. Both are concurrent because the worker writes
     * them while back() reads them on the main thread.
     */
    private final Map<String, JSONObject> artistProfiles = new ConcurrentHashMap<>();
    private final java.util.Set<String> profileAttempts = ConcurrentHashMap.newKeySet();
    /**
     * IDs used to label menu entries "Favorite" or "Remove Favorite" and to decide whether
     * favorite() stars or unstars.
     */
    private final java.util.Set<String> favoriteSongIDs = new java.util.HashSet<>(), favoriteAlbumIDs = new java.util.HashSet<>(), favoriteArtistIDs = new java.util.HashSet<>();
    /**
     * Last random preview indices on the Browse cards, passed to rotate so the same picture is not
     * shown twice in a row; -1 means none yet.
     */
    private int previousPreview = -1, previousArtistPreview = -1;
    private JSONObject selectedAlbum, selectedArtist, selectedPlaylist;
    private PlaylistDraft draft;
    /**
     * section is the active tab. detail names the sub-screen ("", "Album", "Artist", "Playlist",
     * "Choices", "Filter" or "Editor"), and back() uses it to choose where to return.
     */
    private String section = "Home", detail = "", browseCategory = "", browseChoice = "", query = "", searchFilter = "All", highlightedSong = "";
    private boolean moreAlbums, moreSongs, moreSearch, favoritesLoaded;
    /**
     * Volatile because worker threads compare their captured values against these. Incrementing
     * sessionVersion discards all pending results, while incrementing screenVersion discards
     * results for the screen being left.
     */
    private volatile int sessionVersion, screenVersion;

    /**
     * queue holds upcoming songs with index 0 next, and history holds played songs with the newest
     * last. Any edit to queue must assign a fresh queueRevision so preloads and queue drag
     * payloads become stale.
     */
    private final ArrayList<JSONObject> queue = new ArrayList<>();
    private final ArrayList<JSONObject> history = new ArrayList<>();
    private UUID queueRevision = UUID.randomUUID();
    private JSONObject currentSong;
    private AudioFocusRequest focus;
    private MediaSession mediaSession;
    private Dialog queueDialog;
    private LinearLayout queueRows;
    /**
     * Index of the row being moved with the arrow keys, in the queue or the draft depending on
     * movingPlaylist; -1 means no move is in progress.
     */
    private int movingIndex = -1;
    private boolean destroyed;

    /**
     * Every 100 ms, maps the current position onto the 0–1000 timeline, refreshes the time label
     * and play glyph, and advances the crossfade. For example, 90,000 ms of 180,000 gives progress
     * 500. IllegalStateException is swallowed because the player can be in a state where these
     * queries throw. The tick keeps reposting even with no player until onDestroy removes it.
     */
    private final Runnable progress = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            if (player != null && prepared) {
                try {
                int position = player.getCurrentPosition(), length = player.getDuration();
                if (!seeking) timeline.setProgress(length > 0 ? (int) ((long) position * 1000 / length) : 0);
                time.setText(duration(position / 1000) + " / " + duration(Math.max(0, length / 1000)));
                playPause.setText(player.isPlaying() ? "Ⅱ" : "▶");
                updateCrossfade(position, length);
                } catch (IllegalStateException ignored) {}
            }
            clock.postDelayed(this, 100);
        }
    };

    /**
     * Order matters here: preferences and audio objects come first, the views next, and
     * buildFooter runs before login(), because login() hides the footer and so needs it to exist.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        preferences = getSharedPreferences("telderen", MODE_PRIVATE);
        accent = preferences.getInt("accent", 0xffff5c26);
        // A stored value outside 0–10 is clamped; for example, 15 becomes 10 and -3 becomes 0.
        crossfadeSeconds = Math.max(0, Math.min(10, preferences.getInt("crossfade", 0)));
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Any focus change other than a gain pauses playback, transient losses included. Playback
        // does not resume by itself when focus returns; resume() asks for focus again.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setOnAudioFocusChangeListener(change -> { if (change != AudioManager.AUDIOFOCUS_GAIN) pause(); })
            .build();
        mediaSession = new MediaSession(this, "Needle Play");
        // System transport controls go through the same methods as the on-screen buttons and media
        // keys, so all of them share one set of rules.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resume(); }
            @Override public void onPause() { pause(); }
            @Override public void onSkipToNext() { next(); }
            @Override public void onSkipToPrevious() { previous(); }
            // Positions beyond Integer.MAX_VALUE milliseconds are capped before narrowing to int.
            @Override public void onSeekTo(long position) { seek((int) Math.min(Integer.MAX_VALUE, position)); }
        });
        mediaSession.setActive(true);

        root = column(); root.setPadding(dp(24), dp(16), dp(24), dp(12));
        ambient = new AmbientDrawable(); root.setBackground(ambient);
        setContentView(root);

        LinearLayout shell = row();
        navigation = column(); navigation.setPadding(0, 0, dp(16), 0);
        LinearLayout brand = row();
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.needle_mark);
        brand.addView(logo, new LinearLayout.LayoutParams(dp(34), dp(48)));
        brand.addView(text("NEEDLE\nPLAY", 18));
        navigation.addView(brand);
        // These names are also the switch cases in navigate() and the keys of tabs, so renaming
        // one means changing both places.
        for (String name : new String[] {"Home", "Browse", "Albums", "Songs", "Search", "Artists", "Playlists", "Favorites", "User"}) {
            Button tab = button(name, () -> navigate(name)); tabs.put(name, tab);
            navigation.addView(tab, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
        }
        ScrollView sideScroll = new ScrollView(this); sideScroll.setVerticalScrollBarEnabled(false);
        sideScroll.addView(navigation); shell.addView(sideScroll, new LinearLayout.LayoutParams(dp(150), MATCH_PARENT));
        scroll = new ScrollView(this); scroll.setFillViewport(true);
        body = column(); body.setPadding(dp(12), 0, dp(4), dp(12)); scroll.addView(body);
        shell.addView(scroll, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        // The shell gets all leftover height (weight 1), which keeps the status line and the
        // footer pinned below it.
        root.addView(shell, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        status = text("", 14); status.setVisibility(View.GONE); root.addView(status);
        buildFooter();
        login();
        clock.post(progress);
        // With system animations turned off, no animator is created, and the background stays at
        // phase 0.
        if (ValueAnimator.areAnimatorsEnabled()) {
            ambientAnimation = ValueAnimator.ofFloat(0, 1);
            ambientAnimation.setDuration(28_000); ambientAnimation.setRepeatCount(ValueAnimator.INFINITE);
            ambientAnimation.setRepeatMode(ValueAnimator.REVERSE);
            ambientAnimation.addUpdateListener(a -> { ambient.phase = (float) a.getAnimatedValue(); ambient.invalidateSelf(); });
            ambientAnimation.start();
        }
    }

    /**
     * Rounds rather than truncating; at density 1.5, dp(24) is 36 and dp(7) is 11 (10.5 rounded).
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    private LinearLayout row() { LinearLayout view = new LinearLayout(this); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
    private TextView text(String value, int size) { TextView view = new TextView(this); view.setText(value); view.setTextColor(0xfffff6e6); view.setTextSize(size); view.setPadding(dp(4), dp(4), dp(4), dp(4)); return view; }

    /**
     * Selected panels use the accent darkened 80% toward black with a 2 dp accent border.
     * Unselected panels use a faint translucent white fill and a 1 dp border.
     */
    private GradientDrawable panel(boolean selected) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(selected ? blend(accent, 0xff000000, .8f) : 0x23ffffff);
        drawable.setCornerRadius(dp(8)); drawable.setStroke(dp(selected ? 2 : 1), selected ? accent : 0x28ffffff); return drawable;
    }
    /**
     * Focus and hover both swap the background, so TV D-pad focus and pointer hover look alike.
     * The hover listener returns false so the view's own hover handling still runs.
     */
    private void selectable(View view, Runnable action) {
        view.setFocusable(true); view.setClickable(true); view.setBackground(panel(false));
        view.setOnFocusChangeListener((target, focused) -> {
            target.setBackground(panel(focused));
            if (ValueAnimator.areAnimatorsEnabled()) target.animate().alpha(focused ? 1 : .9f).setDuration(140).start();
        });
        view.setOnClickListener(source -> action.run());
        view.setOnHoverListener((target, event) -> { target.setBackground(panel(event.getAction() != MotionEvent.ACTION_HOVER_EXIT)); return false; });
    }
    /**
     * Every button gets at least a 44 dp by 44 dp touch and focus target. Callers may then replace
     * its background or listeners, as primary() does.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setTextSize(16); button.setAllCaps(false); button.setTextColor(0xffffffff);
        button.setMinWidth(dp(44)); button.setMinimumWidth(dp(44)); button.setMinHeight(dp(44)); button.setMinimumHeight(dp(44));
        button.setPadding(dp(12), dp(4), dp(12), dp(4)); selectable(button, action); return button;
    }
    /**
     * Replaces the focus and hover listeners that selectable installed, so primary buttons swap
     * only their filled accent background and do not fade their alpha.
     */
    private Button primary(String label, Runnable action) {
        Button button = button(label, action); button.setBackground(primaryPanel(false));
        button.setOnFocusChangeListener((target, focused) -> target.setBackground(primaryPanel(focused)));
        button.setOnHoverListener((target, event) -> { target.setBackground(primaryPanel(event.getAction() != MotionEvent.ACTION_HOVER_EXIT)); return false; });
        return button;
    }
    private GradientDrawable primaryPanel(boolean focused) {
        GradientDrawable drawable = panel(focused); drawable.setColor(accent); drawable.setStroke(dp(focused ? 2 : 1), focused ? 0xffffffff : 0x4bffffff); return drawable;
    }
    /**
     * Appends the field to parent as a side effect. Password mode only masks the characters; the
     * text is still read with getText().
     */
    private EditText input(String hint, String value, boolean password, LinearLayout parent) {
        EditText field = new EditText(this); field.setHint(hint); field.setText(value); field.setTextSize(18); field.setTextColor(0xffffffff);
        field.setHintTextColor(0xffcccccc); field.setSingleLine(true);
        field.setInputType(password ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            : android.text.InputType.TYPE_CLASS_TEXT); parent.addView(field); return field;
    }
    /**
     * An empty message hides the status line instead of leaving a blank row.
     */
    private void message(String value) { status.setText(value); status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE); }
    /**
     * Starts every screen: clears the status, drops the old rows and their trackRows entries, and
     * scrolls to the top. The running body animation is cancelled first so the new fade-in starts
     * from alpha 0 instead of from wherever the old one was.
     */
    private void begin(String title, String subtitle) {
        message(""); body.animate().cancel(); body.removeAllViews(); trackRows.clear(); scroll.scrollTo(0, 0); body.addView(text(title, 30));
        if (!subtitle.isEmpty()) { TextView detail = text(subtitle, 16); detail.setTextColor(0xffcccccc); body.addView(detail); }
        if (ValueAnimator.areAnimatorsEnabled()) {
            body.setAlpha(0); body.setTranslationY(dp(6));
            body.animate().alpha(1).translationY(0).setDuration(240).start();
        } else { body.setAlpha(1); body.setTranslationY(0); }
    }
    /**
     * Ignored while signed out or while a playlist save is running. Otherwise it bumps
     * screenVersion so late results for the old screen are dropped, and clears detail and the
     * selections so back() starts from the tab's root. destination must be one of the tab names,
     * because the focus lookup at the end expects one.
     */
    private void navigate(String destination) {
        if (api == null || savingPlaylist) return; screenVersion++; section = destination; detail = ""; selectedAlbum = selectedArtist = selectedPlaylist = null; browseCategory = browseChoice = ""; highlightedSong = ""; movingIndex = -1;
        for (Map.Entry<String, Button> entry : tabs.entrySet()) { entry.getValue().setTextColor(entry.getKey().equals(section) ? accent : 0xffffffff); entry.getValue().setSelected(entry.getKey().equals(section)); }
        switch (destination) {
            case "Home": home(); break;
            case "Browse": browse(); break;
            case "Albums": albums(false); break;
            case "Songs": songs(false); break;
            case "Artists": showArtists(); break;
            case "Playlists": showPlaylists(); break;
            case "Favorites": favorites(); break;
            case "Search": renderSearch(); break;
            case "User": settings(); break;
        }
        tabs.get(destination).requestFocus();
    }

    /**
     * Runs on the worker thread and receives the client and counters captured when the job was
     * queued, which are the values ui() must be given.
     */
    private interface Work { void run(Navidrome api, int screenAtStart, int sessionAtStart) throws Exception; }
    /**
     * Captures api and both counters on the calling thread, shows "Loading…", and runs the work on
     * worker. The job is skipped if the session changed while it waited. On success the status is
     * cleared only if it still reads "Loading…", so a message set by the work survives.
     * IOException messages are shown as they are; any other failure shows a generic hint.
     */
    private void job(Work work) {
        Navidrome api = this.api; int sessionAtStart = sessionVersion; int screenAtStart = screenVersion;
        if (api == null || destroyed) return; message("Loading…");
        worker.execute(() -> {
            if (sessionAtStart != sessionVersion || destroyed) return;
            try { work.run(api, screenAtStart, sessionAtStart); ui(sessionAtStart, screenAtStart, () -> { if (status.getText().toString().equals("Loading…")) message(""); }); }
            catch (Exception error) { ui(sessionAtStart, screenAtStart, () -> message(error instanceof IOException && error.getMessage() != null ? error.getMessage() : "Request failed. Check connection and server permissions.")); }
        });
    }
    /**
     * Posts the action to the main thread and runs it only if the activity is alive and neither
     * counter has moved since the job began.
     */
    private void ui(int sessionAtStart, int screenAtStart, Runnable action) { runOnUiThread(() -> { if (!destroyed && sessionAtStart == sessionVersion && screenAtStart == screenVersion) action.run(); }); }

    /**
     * Hides the tabs and footer and shows the three fields. Sign in builds a fresh client and
     * bumps sessionVersion before its job, so results from any earlier session are dropped. A
     * constructor exception is shown in the status line.
     */
    private void login() {
        navigation.setVisibility(View.GONE); footer.setVisibility(View.GONE); begin("Needle Play", "Your collection. Your server. Your soundtrack.");
        EditText server = input("HTTPS server", "https://music.example", false, body), user = input("Username", "", false, body), password = input("Password", "", true, body);
        body.addView(primary("Sign in", () -> {
            try {
                api = new Navidrome(server.getText().toString(), user.getText().toString(), password.getText().toString()); sessionVersion++;
                // The job pings the server first, so bad credentials or a bad address fail before
                // any data is loaded, then fetches the 40 newest albums for Home.
                job((client, screen, session) -> {
                    client.get("ping", Collections.emptyMap());
                    JSONArray albums = client.albums("newest", 0, "", "", 40);
                    // Favorites are optional here. If the request fails, favoritesLoaded stays
                    // false and favorite() loads them on first use.
                    JSONObject starred = null; try { starred = client.get("getStarred2", Collections.emptyMap()); } catch (Exception ignored) {}
                    JSONObject favorites = starred; ui(session, screen, () -> {
                    // The password field is cleared only after a successful sign-in; on failure
                    // the user can retry without retyping it.
                    password.setText(""); library = albums;
                    if (favorites != null) {
                        favoriteSongs = Navidrome.array(favorites, "song"); favoriteAlbums = Navidrome.array(favorites, "album"); favoriteArtists = Navidrome.array(favorites, "artist");
                        fillIDs(favoriteSongs, favoriteSongIDs); fillIDs(favoriteAlbums, favoriteAlbumIDs); fillIDs(favoriteArtists, favoriteArtistIDs); favoritesLoaded = true;
                    }
                    navigation.setVisibility(View.VISIBLE); navigate("Home"); tabs.get("Home").requestFocus(); });
                });
            } catch (Exception error) { message(error.getMessage()); }
        }));
        server.requestFocus();
    }

    /**
     * Shows the placeholder at once and lets loadArt replace it later. The layout params are set
     * before loadArt because loadArt reads their height to choose the download size.
     */
    private ImageView art(JSONObject item, int width, int height) {
        ImageView image = new ImageView(this); image.setImageResource(R.drawable.artworkplaceholder); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setContentDescription(item.optString("name", item.optString("title")) + " artwork");
        image.setLayoutParams(new LinearLayout.LayoutParams(width, height)); image.setClipToOutline(true); image.setBackground(panel(false));
        loadArt(item, image); return image;
    }

    /**
     * The key prefers an artist image URL, otherwise coverArt or id, plus a size clamped to
     * 100–400 px. A height of dp(130) at density 2 gives 260, while MATCH_PARENT (-1) gives 100.
     * The key is stored as the view's tag, so a view reused for other art ignores stale results.
     */
    private void loadArt(JSONObject item, ImageView image) {
        Navidrome client = api; int session = sessionVersion; if (client == null) return;
        String id = item.optString("coverArt", item.optString("id")), imageURL = item.optString("artistImageUrl", item.optString("imageUrl"));
        int size = image.getLayoutParams() != null ? Math.min(400, Math.max(100, image.getLayoutParams().height)) : 400;
        String key = (imageURL.isEmpty() ? id : imageURL) + ":" + size; image.setTag(key);
        synchronized (artCache) { Bitmap cached = artCache.get(key); if (cached != null) { image.setImageBitmap(cached); return; } }
        // The worker skips the download if the session changed or the view has been detached by
        // the time the job runs.
        image.post(() -> artworkWorker.execute(() -> {
            if (destroyed || session != sessionVersion || !image.isAttachedToWindow()) return;
            try {
                String source = imageURL.isEmpty() ? client.url("getCoverArt", Navidrome.params("id", id, "size", String.valueOf(size))) : imageURL;
                // Direct image URLs are fetched as they are, and everything else goes through
                // getCoverArt at the chosen size; either way, exchange receives an 8,388,608-byte
                // limit.
                byte[] data = Navidrome.exchange(source, null, null, Collections.emptyMap(), 8_388_608);
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // A bounds-only decode rejects unreadable data and images over 40 megapixels
                // before any pixel memory is allocated.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 40_000_000L) return;
                BitmapFactory.Options decode = new BitmapFactory.Options();
                while (Math.max(bounds.outWidth, bounds.outHeight) / Math.max(1, decode.inSampleSize) > 600) decode.inSampleSize = decode.inSampleSize == 0 ? 2 : decode.inSampleSize * 2;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
                // The bitmap is cached and shown only if this view still wants this key in the
                // same session; otherwise it is dropped.
                if (bitmap != null) runOnUiThread(() -> { if (!destroyed && session == sessionVersion && key.equals(image.getTag()) && image.isAttachedToWindow()) { synchronized (artCache) { artCache.put(key, bitmap); } image.setImageBitmap(bitmap); } });
            } catch (Exception ignored) {}
        }));
    }

    /**
     * The greeting depends on the local hour: before 12 is morning, 12–17 is afternoon, and 18
     * onward is evening, so 17:59 still reads "Good afternoon".
     */
    private void home() {
        begin("Good " + (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? "morning" : Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 18 ? "afternoon" : "evening"), "");
        if (library.length() > 0) {
            // The first of the newest albums becomes the featured hero, and the grid below repeats
            // it among at most five tiles.
            JSONObject featured = library.optJSONObject(0);
            LinearLayout hero = row();
            ImageView image = art(featured, dp(200), dp(180)); selectable(image, () -> openAlbum(featured, ""));
            hero.addView(image);
            LinearLayout info = column(); info.setPadding(dp(20), 0, 0, 0);
            info.addView(text("FEATURED ALBUM", 13));
            info.addView(text(featured.optString("name"), 28));
            Button artistName = button(featured.optString("artist"), () -> openArtistFromSong(featured)); artistName.setTextColor(accent); info.addView(artistName);
            LinearLayout actions = row(); actions.addView(primary("▶ Play", () -> playAlbum(featured, false))); actions.addView(button("Shuffle", () -> playAlbum(featured, true))); actions.addView(button("…", () -> albumActions(featured)));
            info.addView(actions); hero.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); body.addView(hero);
            body.addView(text("Recently added", 24)); albumGrid(library, 5, true);
        } else body.addView(text("No albums found.", 18));
    }

    private void albumGrid(JSONArray data, int count, boolean horizontal) {
        LinearLayout container = column(); body.addView(container); renderAlbumGrid(container, data, count, horizontal, 0);
    }
    /**
     * count caps how many albums of data are shown. Pages hold 20 tiles in a horizontal strip or
     * 40 in rows of four. With 42 albums shown vertically, page 0 covers 0–39 in ten rows, and
     * "Next albums" shows 40–41 plus two spacer cells. Paging rebuilds only this container.
     */
    private void renderAlbumGrid(LinearLayout container, JSONArray data, int count, boolean horizontal, int offset) {
        container.removeAllViews(); int albumCount = Math.min(data.length(), count), pageSize = horizontal ? 20 : 40, end = Math.min(albumCount, offset + pageSize);
        // An empty list shows a message and no pager, even though the limits were already
        // computed.
        if (data.length() == 0) { container.addView(text("No albums found.", 18)); return; }
        LinearLayout rows = horizontal ? row() : column();
        for (int index = offset; index < end; index += horizontal ? 1 : 4) {
            LinearLayout line = horizontal ? rows : row();
            for (int column = 0; column < (horizontal ? 1 : 4) && index + column < end; column++) {
                JSONObject album = data.optJSONObject(index + column); LinearLayout tile = column(); tile.setPadding(dp(6), dp(6), dp(6), dp(6));
                tile.addView(art(album, MATCH_PARENT, dp(130)));
                TextView title = text(album.optString("name"), 15); title.setMaxLines(2); tile.addView(title);
                TextView artist = text(album.optString("artist"), 13); artist.setMaxLines(1); artist.setTextColor(0xffcccccc); tile.addView(artist);
                selectable(tile, () -> openAlbum(album, "")); tile.setOnLongClickListener(source -> { albumActions(album); return true; });
                tile.setContentDescription(album.optString("name") + ", " + album.optString("artist"));
                LinearLayout.LayoutParams tileParams = horizontal ? new LinearLayout.LayoutParams(dp(140), WRAP_CONTENT) : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                tileParams.setMargins(dp(4), dp(6), dp(4), dp(6)); line.addView(tile, tileParams);
            }
            if (!horizontal) {
                // Spacer views take the empty cells of a short last row, so its tiles keep a
                // quarter width instead of stretching.
                int filled = Math.min(4, end - index);
                for (int placeholder = filled; placeholder < 4; placeholder++) {
                    line.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
                }
                rows.addView(line);
            }
        }
        if (horizontal) { android.widget.HorizontalScrollView horizontalScroll = new android.widget.HorizontalScrollView(this); horizontalScroll.addView(rows); container.addView(horizontalScroll); }
        else container.addView(rows);
        // The pager appears only when there is more than one page; each button re-renders the same
        // container at a new offset.
        if (albumCount > pageSize) {
            LinearLayout pages = row();
            if (offset > 0) pages.addView(button("Previous albums", () -> renderAlbumGrid(container, data, count, horizontal, Math.max(0, offset - pageSize))));
            if (end < albumCount) pages.addView(button("Next albums", () -> renderAlbumGrid(container, data, count, horizontal, end)));
            container.addView(pages);
        }
    }

    // Picks a random index below count that differs from the previous one when possible.
    private int rotate(int count, int previous) { if (count < 2) return count - 1; int value = new Random().nextInt(count - 1); return value >= previous && previous >= 0 ? value + 1 : value; }
    /**
     * The artist list is fetched once per session and reused, because the Artists tab and
     * showArtists also fill it.
     */
    private void browse() {
        if (artists.length() == 0) job((client, screen, session) -> { JSONArray values = client.artists(); ui(session, screen, () -> { artists = values; renderBrowse(); }); });
        else renderBrowse();
    }
    /**
     * A new random preview is chosen on every visit. rotate returns -1 for an empty list, and
     * optJSONObject(-1) gives null, so photoTile shows its placeholder instead of artwork.
     */
    private void renderBrowse() {
        begin("Browse", "Dig deeper. New sounds. Timeless music.");
        previousPreview = rotate(library.length(), previousPreview); previousArtistPreview = rotate(artists.length(), previousArtistPreview);
        String[] titles = {"Artists", "Albums", "Genres", "Decades"}, subtitles = {"Explore by artist", "Complete catalog", "Find your sound", "Music through time"};
        for (int index = 0; index < 4; index += 2) {
            LinearLayout line = row();
            for (int column = 0; column < 2; column++) {
                int itemIndex = index + column;
                // Only the first two cards get live artwork (a random artist, then a random recent
                // album); Genres and Decades use bundled drawables.
                JSONObject preview = itemIndex == 0 ? artists.optJSONObject(previousArtistPreview) : itemIndex == 1 ? library.optJSONObject(previousPreview) : null;
                int fallback = itemIndex < 2 ? R.drawable.artworkplaceholder : itemIndex == 2 ? R.drawable.browsegenres : R.drawable.browsedecades;
                // The first two cards open the Artists and Albums tabs by name; the last two open
                // a list of genre or decade choices.
                View card = photoTile(titles[itemIndex], subtitles[itemIndex], preview, fallback, () -> { if (itemIndex < 2) navigate(titles[itemIndex]); else showChoices(titles[itemIndex]); });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(148), 1); params.setMargins(dp(5), dp(6), dp(5), dp(6)); line.addView(card, params);
            }
            body.addView(line);
        }
    }
    /**
     * The photo is always the tile's first child, and renderChoices relies on this to load artwork
     * into it later. The scrim darkens from transparent at the top to nearly black at the bottom,
     * under the labels.
     */
    private View photoTile(String title, String subtitle, JSONObject item, int placeholder, Runnable action) {
        FrameLayout tile = new FrameLayout(this); ImageView photo = item == null ? new ImageView(this) : art(item, MATCH_PARENT, MATCH_PARENT);
        if (item == null) photo.setImageResource(placeholder);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP); tile.addView(photo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View scrim = new View(this); scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x00000000, 0xe1000000}));
        tile.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout texts = column(); texts.setPadding(dp(12), 0, dp(12), dp(10));
        texts.addView(text(title + "  ›", 24)); texts.addView(text(subtitle, 14));
        tile.addView(texts, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        tile.setClipToOutline(true); selectable(tile, action); tile.setContentDescription(title + ", " + subtitle); return tile;
    }

    /**
     * Genres come from the server. Decades are generated from the current decade down to 1900; in
     * 2025 that gives 2020, 2010 … 1900, thirteen entries, each with value "2020" and name
     * "2020s".
     */
    private void showChoices(String category) {
        screenVersion++; detail = "Choices"; browseCategory = category; begin(category, "");
        job((client, screen, session) -> {
            JSONArray choices = new JSONArray();
            if (category.equals("Genres")) choices = Navidrome.array(client.get("getGenres", Collections.emptyMap()).optJSONObject("genres"), "genre");
            else for (int decade = (Calendar.getInstance().get(Calendar.YEAR) / 10) * 10; decade >= 1900; decade -= 10) choices.put(new JSONObject().put("value", String.valueOf(decade)).put("name", decade + "s"));
            JSONArray finalChoices = choices; ui(session, screen, () -> renderChoices(category, finalChoices));
        });
    }
    /**
     * Lays the choices out three per row. Each tile then runs its own one-album lookup on
     * artworkWorker and, if an album exists, loads that album's art into the tile's photo.
     */
    private void renderChoices(String category, JSONArray choices) {
        begin(category, ""); body.addView(button("Back to Browse", () -> navigate("Browse")));
        if (choices.length() == 0) body.addView(text("No genres found. Add genre tags to your library.", 18));
        for (int index = 0; index < choices.length(); index += 3) { LinearLayout line = row(); for (int column = 0; column < 3 && index + column < choices.length(); column++) {
            JSONObject choice = choices.optJSONObject(index + column); String value = choice.optString("value"), label = choice.optString("name", value);
            FrameLayout tile = (FrameLayout) photoTile(label, "Explore albums", null, category.equals("Genres") ? R.drawable.browsegenres : R.drawable.browsedecades, () -> { browseChoice = value; detail = "Filter"; albums(false); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(135), 1); params.setMargins(dp(4), dp(4), dp(4), dp(4)); line.addView(tile, params);
            ImageView photo = (ImageView) tile.getChildAt(0); Navidrome client = api; int session = sessionVersion;
            // The lookup uses the client and session current when the screen was drawn and checks
            // only the session, so art can still land on a tile whose screen was just replaced.
            artworkWorker.execute(() -> { try { JSONArray albums = client.albums("alphabeticalByName", 0, category, value, 1); if (albums.length() > 0) runOnUiThread(() -> { if (!destroyed && session == sessionVersion) loadArt(albums.optJSONObject(0), photo); }); } catch (Exception ignored) {} });
        } body.addView(line); }
    }

    /**
     * A fresh load resets the catalog and bumps screenVersion, while appending requests the next
     * 40 starting at the current length. A full page of 40 means more may exist. The filtered
     * title adds "s" for decades, so "1990" reads "1990s".
     */
    private void albums(boolean append) {
        int offset = append ? albumCatalog.length() : 0; if (!append) { albumCatalog = new JSONArray(); screenVersion++; }
        begin(detail.equals("Filter") ? browseChoice + (browseCategory.equals("Decades") ? "s" : "") : "Albums", "");
        job((client, screen, session) -> { JSONArray values = client.albums("alphabeticalByName", offset, browseCategory, browseChoice, 40); ui(session, screen, () -> { albumCatalog = append ? append(albumCatalog, values) : values; moreAlbums = values.length() == 40; renderAlbums(); }); });
    }
    /**
     * Filtered lists get a Back button to the choice grid, and "Load more" appears only while the
     * last page came back full.
     */
    private void renderAlbums() {
        begin(detail.equals("Filter") ? browseChoice + (browseCategory.equals("Decades") ? "s" : "") : "Albums", ""); if (detail.equals("Filter")) body.addView(button("Back", () -> showChoices(browseCategory)));
        albumGrid(albumCatalog, albumCatalog.length(), false); if (moreAlbums) body.addView(button("Load more albums", () -> albums(true)));
    }

    /**
     * songID is remembered in highlightedSong so renderSongRows can open the right page, highlight
     * that row and scroll to it.
     */
    private void openAlbum(JSONObject album, String songID) { screenVersion++; detail = "Album"; movingIndex = -1; highlightedSong = songID; job((client, screen, session) -> { JSONObject values = client.album(album.optString("id")); ui(session, screen, () -> { selectedAlbum = values; renderAlbum(); }); }); }
    private void renderAlbum() {
        // Back here goes through back(), which chooses between artist, browse filter or tab root
        // from detail and the selections.
        JSONObject album = selectedAlbum; JSONArray songs = Navidrome.array(album, "song"); begin(album.optString("name"), ""); body.addView(button("Back", this::back));
        LinearLayout header = row(); header.addView(art(album, dp(180), dp(180)));
        LinearLayout info = column(); info.setPadding(dp(20), 0, 0, 0);
        Button artist = button(album.optString("artist"), () -> openArtistFromSong(album));
        info.addView(artist);
        info.addView(text(album.optString("year") + " · " + album.optString("genre") + " · " + songs.length() + " songs", 16));
        LinearLayout actions = row(); actions.addView(primary("▶ Play Album", () -> startList(songs, 0, false))); actions.addView(button("Shuffle", () -> startList(songs, 0, true))); actions.addView(button("…", () -> albumActions(album)));
        info.addView(actions); header.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); body.addView(header); songRows(songs, body);
    }
    /**
     * Fetches the album's songs first, because a tile's JSON has no track list.
     */
    private void playAlbum(JSONObject album, boolean shuffle) { job((client, screen, session) -> { JSONArray songs = Navidrome.array(client.album(album.optString("id")), "song"); ui(session, screen, () -> startList(songs, 0, shuffle)); }); }
    /**
     * Menu indexes are 0 Play, 1 Shuffle, 2 Play Next, 3 Add to Playlist and 4 Favorite. Favorite
     * needs only the album id, so it is the only choice that skips the song fetch.
     */
    private void albumActions(JSONObject album) {
        menu("Album", new String[] {"Play Album", "Shuffle", "Play Next", "Add to Playlist", favoriteAlbumIDs.contains(album.optString("id")) ? "Remove Favorite" : "Favorite"}, index -> {
            if (index == 4) { favorite(album, "albumId"); return; }
            job((client, screen, session) -> { JSONArray songs = Navidrome.array(client.album(album.optString("id")), "song"); ui(session, screen, () -> { if (index < 2) startList(songs, 0, index == 1); else if (index == 2) enqueue(songs); else playlistPicker(songs); }); });
        });
    }

    private void showArtists() { begin("Artists", ""); job((client, screen, session) -> { JSONArray values = client.artists(); ui(session, screen, () -> { artists = values; artistGrid(values, body); }); }); }
    private void artistGrid(JSONArray data, LinearLayout parent) { LinearLayout grid = column(); parent.addView(grid); renderArtistGrid(data, grid, 0); }
    /**
     * Shows 40 artists per page in rows of four. The pager row is added even when it holds no
     * buttons, and on an empty list it follows the "No artists found." text.
     */
    private void renderArtistGrid(JSONArray data, LinearLayout parent, int offset) {
        parent.removeAllViews(); int end = Math.min(data.length(), offset + 40); if (data.length() == 0) parent.addView(text("No artists found.", 18));
        for (int index = offset; index < end; index += 4) { LinearLayout line = row(); for (int column = 0; column < 4 && index + column < end; column++) { JSONObject artist = data.optJSONObject(index + column); LinearLayout tile = column(); tile.setPadding(dp(6), dp(6), dp(6), dp(6)); tile.addView(art(artist, MATCH_PARENT, dp(130))); tile.addView(text(artist.optString("name"), 16)); selectable(tile, () -> openArtist(artist)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); params.setMargins(dp(4), dp(4), dp(4), dp(4)); line.addView(tile, params); } parent.addView(line); }
        LinearLayout pages = row(); if (offset > 0) pages.addView(button("Previous artists", () -> renderArtistGrid(data, parent, Math.max(0, offset - 40)))); if (end < data.length()) pages.addView(button("Next artists", () -> renderArtistGrid(data, parent, end))); parent.addView(pages);
    }
    /**
     * Loads the artist. It then tries the optional artist info, whose large image URL overrides
     * the artwork source. It also tries a profile lookup by name and MusicBrainz id. Each lookup
     * is attempted at most once per session and artist through profileAttempts, so a failed lookup
     * is not retried until sign-out.
     */
    private void openArtist(JSONObject artist) {
        screenVersion++; detail = "Artist"; movingIndex = -1; begin(artist.optString("name"), ""); job((client, screen, session) -> { JSONObject values = client.artist(artist.optString("id")); JSONObject info = null, profile = null; try { info = client.get("getArtistInfo2", Navidrome.params("id", artist.optString("id"))).optJSONObject("artistInfo2"); } catch (Exception ignored) {} if (info != null && !info.optString("largeImageUrl").isEmpty()) values.put("artistImageUrl", info.optString("largeImageUrl")); String cacheKey = session + ":" + values.optString("id"); if (profileAttempts.contains(cacheKey)) profile = artistProfiles.get(cacheKey); else { try { profile = Navidrome.databaseProfile(values.optString("name"), info == null ? "" : info.optString("musicBrainzId")); } catch (Exception ignored) {} profileAttempts.add(cacheKey); if (profile != null) artistProfiles.put(cacheKey, profile); } JSONObject finalProfile = profile; ui(session, screen, () -> { selectedArtist = values; renderArtist(finalProfile); }); });
    }
    private void renderArtist(JSONObject profile) {
        JSONObject artist = selectedArtist; String name = artist.optString("name"); begin(name, ""); body.addView(button("Back", this::back));
        LinearLayout header = row(); header.addView(art(artist, dp(205), dp(185))); LinearLayout content = column(); content.setPadding(dp(20), 0, 0, 0);
        // The one-line summary appears only when the profile has an English biography. It is built
        // from name, genre and country, and is dropped if it runs past 40 words.
        if (profile != null && !profile.optString("strBiographyEN").isEmpty()) {
            String genre = profile.optString("strGenre"), location = profile.optString("strCountry");
            String summary = artist.optString("name") + (genre.isEmpty() ? " makes music" : " makes " + genre + " music") + (location.isEmpty() ? "" : " from " + location) + ".";
            if (summary.trim().split("\\s+").length <= 40) content.addView(text(summary, 19));
        }
        LinearLayout actions = row(); actions.addView(primary("▶ Play All", () -> playArtist(artist, false))); actions.addView(button("Shuffle", () -> playArtist(artist, true))); content.addView(actions); header.addView(content, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); body.addView(header);
        body.addView(text("Albums", 24)); albumGrid(Navidrome.array(artist, "album"), Navidrome.array(artist, "album").length(), true);
    }
    /**
     * Uses artistId directly when the song has one. Otherwise it loads the full artist list and
     * opens the first case-insensitive name match, or reports the artist unavailable.
     */
    private void openArtistFromSong(JSONObject song) {
        String id = song.optString("artistId"); if (!id.isEmpty()) { try { openArtist(new JSONObject().put("id", id).put("name", song.optString("artist"))); } catch (Exception ignored) {} return; }
        String name = song.optString("artist");
        job((client, screen, session) -> { JSONArray values = client.artists(); JSONObject found = null; for (int index = 0; index < values.length(); index++) if (name.equalsIgnoreCase(values.optJSONObject(index).optString("name"))) { found = values.optJSONObject(index); break; } JSONObject finalFound = found; ui(session, screen, () -> { if (finalFound != null) openArtist(finalFound); else message("Artist is unavailable."); }); });
    }
    /**
     * Songs without albumId are looked up with getSong. If the album id is still missing, the
     * thrown IOException text becomes the status message through job().
     */
    private void openSongAlbum(JSONObject song) {
        job((client, screen, session) -> { JSONObject value = song; if (value.optString("albumId").isEmpty()) value = client.get("getSong", Navidrome.params("id", song.optString("id"))).getJSONObject("song"); String albumId = value.optString("albumId"); if (albumId.isEmpty()) throw new IOException("Album is unavailable."); JSONObject album = new JSONObject().put("id", albumId); ui(session, screen, () -> openAlbum(album, song.optString("id"))); });
    }
    /**
     * Fetches each album in turn and joins their songs. If the user leaves the screen midway it
     * stops silently, so no playback starts for a screen that is gone.
     */
    private void playArtist(JSONObject artist, boolean shuffle) {
        job((client, screen, session) -> { JSONArray all = new JSONArray(), albums = Navidrome.array(artist, "album"); for (int index = 0; index < albums.length(); index++) { if (session != sessionVersion || screen != screenVersion) return; all = append(all, Navidrome.array(client.album(albums.optJSONObject(index).optString("id")), "song")); } JSONArray finalAll = all; ui(session, screen, () -> startList(finalAll, 0, shuffle)); });
    }

    /**
     * Songs are listed with an empty search query, in pages of 100; a full page of 100 means more
     * may follow.
     */
    private void songs(boolean append) {
        if (!append) { catalog = new JSONArray(); screenVersion++; } begin("Songs", "");
        job((client, screen, session) -> { JSONArray values = Navidrome.array(client.search("", append ? catalog.length() : 0, 0, 0), "song"); ui(session, screen, () -> { catalog = append ? append(catalog, values) : values; moreSongs = values.length() == 100; renderSongs(); }); });
    }
    private void renderSongs() {
        begin("Songs", "Every track, ready to play."); body.addView(primary("Shuffle All", this::shuffleAll)); songRows(catalog, body); if (moreSongs) body.addView(button("Load more songs", () -> songs(true)));
    }
    /**
     * Fetches every page before playing: 250 songs arrive as 100, 100 and 50, and the short page
     * ends the loop. Leaving the screen stops the loop, and ui() then drops the result.
     */
    private void shuffleAll() {
        job((client, screen, session) -> { JSONArray all = new JSONArray(); while (session == sessionVersion && screen == screenVersion) { JSONArray page = Navidrome.array(client.search("", all.length(), 0, 0), "song"); all = append(all, page); if (page.length() < 100) break; } JSONArray finalAll = all; ui(session, screen, () -> startList(finalAll, 0, true)); });
    }
    /**
     * Opens on the 50-song page that holds the highlighted song; index 137 starts the list at 100.
     */
    private void songRows(JSONArray data, LinearLayout parent) {
        LinearLayout rows = column(); parent.addView(rows); int firstPage = 0; for (int index = 0; index < data.length(); index++) { if (data.optJSONObject(index).optString("id").equals(highlightedSong)) { firstPage = index / 50 * 50; break; } } renderSongRows(data, rows, firstPage);
    }
    private void renderSongRows(JSONArray data, LinearLayout parent, int offset) {
        // Removes only this list's rows from trackRows, so other song lists on the same screen
        // keep their highlight entries.
        trackRows.entrySet().removeIf(entry -> entry.getKey().getParent() == parent); parent.removeAllViews(); int end = Math.min(data.length(), offset + 50); if (data.length() == 0) parent.addView(text("No songs found.", 18));
        // A row is highlighted if it is the target of openAlbum or the song now playing. Scrolling
        // to the target is posted, so it runs after layout, when row.getTop() is known.
        for (int index = offset; index < end; index++) { int currentIndex = index; JSONObject song = data.optJSONObject(index); if (song == null) continue; LinearLayout row = row(); row.setPadding(dp(4), dp(3), dp(4), dp(3)); ImageView thumbnail = art(song, dp(40), dp(40)); selectable(thumbnail, () -> openSongAlbum(song)); row.addView(thumbnail); LinearLayout labels = column(); Button play = button((index + 1) + "  " + song.optString("title"), () -> startList(data, currentIndex, false)); play.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); labels.addView(play); Button artist = button(song.optString("artist"), () -> openArtistFromSong(song)); artist.setTextSize(13); artist.setMinHeight(dp(28)); artist.setMinimumHeight(dp(28)); labels.addView(artist); row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); row.addView(text(duration(song.optInt("duration")), 14)); row.addView(button("…", () -> songActions(song))); if (song.optString("id").equals(highlightedSong) || (currentSong != null && song.optString("id").equals(currentSong.optString("id")))) row.setBackground(panel(true)); trackRows.put(row, song); parent.addView(row); if (song.optString("id").equals(highlightedSong)) row.post(() -> { if (row.isAttachedToWindow()) { play.requestFocus(); scroll.smoothScrollTo(0, parent.getTop() + row.getTop()); } }); }
        LinearLayout pages = row(); if (offset > 0) pages.addView(button("Previous songs", () -> renderSongRows(data, parent, Math.max(0, offset - 50)))); if (end < data.length()) pages.addView(button("Next songs", () -> renderSongRows(data, parent, end))); parent.addView(pages);
    }
    private void songActions(JSONObject song) {
        // Indexes are 0 Play, 1 Play Next, 2 Add to Playlist, 3 Favorite, 4 Open Album and 5 Open
        // Artist. Play starts just this song and leaves the queue as it is.
        menu(song.optString("title"), new String[] {"Play", "Play Next", "Add to Playlist", favoriteSongIDs.contains(song.optString("id")) ? "Remove Favorite" : "Favorite", "Open Album", "Open Artist"}, index -> {
            switch (index) { case 0 -> startSong(song, null); case 1 -> enqueue(new JSONArray().put(song)); case 2 -> playlistPicker(new JSONArray().put(song)); case 3 -> favorite(song, "id"); case 4 -> openSongAlbum(song); case 5 -> openArtistFromSong(song); }
        });
    }

    /**
     * Rebuilds the whole screen, including the field, whenever results or the filter change; the
     * query survives because it is stored in query. The keyboard's action key runs the same code
     * as the Search button.
     */
    private void renderSearch() {
        begin("Search", "Find artists, albums, songs and more."); EditText field = input("Search your music", query, false, body); field.setBackground(panel(true));
        Button searchButton = button("Search", () -> { query = field.getText().toString().trim(); if (!query.isEmpty()) find(false); }); body.addView(searchButton); field.setOnEditorActionListener((view, action, event) -> { searchButton.performClick(); return true; });
        LinearLayout filters = row(); for (String value : new String[] {"All", "Songs", "Albums", "Artists"}) { JSONArray collection = value.equals("Songs") ? searchSongs : value.equals("Albums") ? searchAlbums : value.equals("Artists") ? searchArtists : new JSONArray(); Button filter = button(value + (value.equals("All") ? "" : " (" + collection.length() + ")"), () -> { searchFilter = value; renderSearch(); }); if (searchFilter.equals(value)) filter.setTextColor(accent); filters.addView(filter); } body.addView(filters);
        // Before the first search only the field and filters appear. Filter counts show the sizes
        // of the current result lists.
        if (query.isEmpty()) return;
        if (searchFilter.equals("All")) {
            LinearLayout columns = row(); columns.setGravity(Gravity.TOP); LinearLayout topPanel = column(), albumPanel = column(), songPanel = column(); topPanel.addView(text("Top Result", 20));
            // The top result prefers the first artist and falls back to the first album; with
            // neither, the column shows only its heading.
            if (searchArtists.length() > 0) { JSONObject artist = searchArtists.optJSONObject(0); LinearLayout topArtist = column(); topArtist.addView(art(artist, MATCH_PARENT, dp(160))); topArtist.addView(text(artist.optString("name"), 18)); topArtist.addView(text("Artist  ›", 14)); selectable(topArtist, () -> openArtist(artist)); topPanel.addView(topArtist); } else if (searchAlbums.length() > 0) { JSONObject album = searchAlbums.optJSONObject(0); LinearLayout topAlbum = column(); topAlbum.addView(art(album, MATCH_PARENT, dp(160))); topAlbum.addView(text(album.optString("name"), 18)); topAlbum.addView(text("Album  ›", 14)); selectable(topAlbum, () -> openAlbum(album, "")); topPanel.addView(topAlbum); }
            albumPanel.addView(text("Albums", 20)); for (int index = 0; index < searchAlbums.length(); index++) { JSONObject album = searchAlbums.optJSONObject(index); LinearLayout line = row(); line.addView(art(album, dp(40), dp(40))); LinearLayout labels = column(); TextView albumTitle = text(album.optString("name"), 15); albumTitle.setMaxLines(2); labels.addView(albumTitle); labels.addView(text(album.optString("artist") + " · " + album.optString("year"), 12)); line.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); selectable(line, () -> openAlbum(album, "")); line.setOnLongClickListener(source -> { albumActions(album); return true; }); albumPanel.addView(line); }
            songPanel.addView(text("Songs", 20)); for (int index = 0; index < searchSongs.length(); index++) { int currentIndex = index; JSONObject song = searchSongs.optJSONObject(index); LinearLayout line = row(); ImageView image = art(song, dp(32), dp(32)); selectable(image, () -> openSongAlbum(song)); line.addView(image); Button play = button(song.optString("title") + "\n" + song.optString("artist"), () -> startList(searchSongs, currentIndex, false)); play.setTextSize(13); play.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); line.addView(play, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); line.addView(button("…", () -> songActions(song))); songPanel.addView(line); }
            for (LinearLayout panelColumn : new LinearLayout[] {topPanel, albumPanel, songPanel}) { panelColumn.setPadding(dp(5), dp(4), dp(5), 0); columns.addView(panelColumn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); } body.addView(columns);
        } else if (searchFilter.equals("Artists")) artistGrid(searchArtists, body);
        else if (searchFilter.equals("Albums")) albumGrid(searchAlbums, searchAlbums.length(), false);
        else songRows(searchSongs, body);
        // The empty-results note covers all three types at once, so it can appear under any
        // filter.
        if (searchSongs.length() + searchAlbums.length() + searchArtists.length() == 0) body.addView(text("No matching music found.", 18));
        if (moreSearch) body.addView(button("Load more results", () -> find(true)));
    }
    /**
     * Appending asks each type for results past what is already held. More is offered when any
     * type filled its page: 100 songs, 40 albums or 40 artists.
     */
    private void find(boolean append) {
        screenVersion++;
        job((client, screen, session) -> { JSONObject values = client.search(query, append ? searchSongs.length() : 0, append ? searchAlbums.length() : 0, append ? searchArtists.length() : 0); JSONArray songs = Navidrome.array(values, "song"), albums = Navidrome.array(values, "album"), artists = Navidrome.array(values, "artist"); ui(session, screen, () -> { searchSongs = append ? append(searchSongs, songs) : songs; searchAlbums = append ? append(searchAlbums, albums) : albums; searchArtists = append ? append(searchArtists, artists) : artists; moreSearch = songs.length() == 100 || albums.length() == 40 || artists.length() == 40; renderSearch(); }); });
    }

    /**
     * Reloads everything and replaces the ID sets, so stars changed elsewhere show up here.
     */
    private void favorites() {
        begin("Favorites", "");
        job((client, screen, session) -> { JSONObject values = client.get("getStarred2", Collections.emptyMap()); ui(session, screen, () -> { favoriteSongs = Navidrome.array(values, "song"); favoriteAlbums = Navidrome.array(values, "album"); favoriteArtists = Navidrome.array(values, "artist"); favoriteSongIDs.clear(); favoriteAlbumIDs.clear(); favoriteArtistIDs.clear(); fillIDs(favoriteSongs, favoriteSongIDs); fillIDs(favoriteAlbums, favoriteAlbumIDs); fillIDs(favoriteArtists, favoriteArtistIDs); favoritesLoaded = true; renderFavorites(); }); });
    }
    private void fillIDs(JSONArray items, java.util.Set<String> ids) { for (int index = 0; index < items.length(); index++) ids.add(items.optJSONObject(index).optString("id")); }
    private void renderFavorites() {
        begin("Favorites", "Saved to your Navidrome account."); if (favoriteArtists.length() > 0) { body.addView(text("Artists", 22)); artistGrid(favoriteArtists, body); } if (favoriteAlbums.length() > 0) { body.addView(text("Albums", 22)); albumGrid(favoriteAlbums, favoriteAlbums.length(), false); } songRows(favoriteSongs, body);
    }
    /**
     * If favorites were never loaded, it loads them and then calls itself again. typeName
     * "albumId" selects the album set, and any other value selects the song set. Star or unstar is
     * decided from membership before the request, and the set is updated only after the server
     * accepts it.
     */
    private void favorite(JSONObject item, String typeName) {
        if (!favoritesLoaded) { job((client, screen, session) -> { JSONObject values = client.get("getStarred2", Collections.emptyMap()); ui(session, screen, () -> { favoriteSongs = Navidrome.array(values, "song"); favoriteAlbums = Navidrome.array(values, "album"); fillIDs(favoriteSongs, favoriteSongIDs); fillIDs(favoriteAlbums, favoriteAlbumIDs); favoritesLoaded = true; favorite(item, typeName); }); }); return; }
        java.util.Set<String> set = typeName.equals("albumId") ? favoriteAlbumIDs : favoriteSongIDs; String id = item.optString("id"); boolean remove = set.contains(id);
        job((client, screen, session) -> { client.get(remove ? "unstar" : "star", Navidrome.params(typeName, id)); ui(session, screen, () -> { if (remove) set.remove(id); else set.add(id); message(remove ? "Removed from favorites" : "Added to favorites"); if (section.equals("Favorites")) favorites(); }); });
    }

    /**
     * Playlists without coverArt ask the server for "pl-" plus their id, so each row still gets a
     * cover request.
     */
    private void showPlaylists() {
        begin("Playlists", ""); body.addView(button("New Playlist", () -> editPlaylist(null, new JSONArray())));
        job((client, screen, session) -> { JSONArray values = client.playlists(); ui(session, screen, () -> { playlists = values; for (int index = 0; index < values.length(); index++) { JSONObject playlist = values.optJSONObject(index); JSONObject preview = new JSONObject(); try { preview.put("id", playlist.optString("id")).put("coverArt", playlist.optString("coverArt", "pl-" + playlist.optString("id"))); } catch (Exception ignored) {} LinearLayout line = row(); line.addView(art(preview, dp(75), dp(75))); line.addView(button(playlist.optString("name") + " · " + playlist.optInt("songCount") + " songs", () -> openPlaylist(playlist))); body.addView(line); } if (values.length() == 0) body.addView(text("Create a playlist, then add songs using their … menu.", 18)); }); });
    }
    /**
     * Replaces the row's summary object with the full playlist, whose "entry" array holds its
     * tracks.
     */
    private void openPlaylist(JSONObject playlist) { screenVersion++; detail = "Playlist"; job((client, screen, session) -> { JSONObject values = client.playlist(playlist.optString("id")); ui(session, screen, () -> { selectedPlaylist = values; renderPlaylist(); }); }); }
    private void renderPlaylist() {
        JSONObject playlist = selectedPlaylist; JSONArray songs = Navidrome.array(playlist, "entry"); begin(playlist.optString("name"), playlist.optString("comment")); body.addView(button("Back", this::back));
        body.addView(playlistArt(playlist, songs, null, 180)); LinearLayout actions = row(); actions.addView(primary("▶ Play", () -> startList(songs, 0, false))); actions.addView(button("Shuffle", () -> startList(songs, 0, true))); if (owned(playlist)) actions.addView(button("Edit", () -> editPlaylist(playlist, new JSONArray()))); body.addView(actions); songRows(songs, body);
    }
    /**
     * A playlist with no owner field counts as the user's own, and so does one whose owner equals
     * the signed-in username.
     */
    private boolean owned(JSONObject playlist) { return playlist.optString("owner").isEmpty() || (api != null && api.username.equals(playlist.optString("owner"))); }
    /**
     * Only playlists the user owns are offered. Menu index 0 creates a new playlist, and index n
     * adds to the (n-1)th owned playlist.
     */
    private void playlistPicker(JSONArray songs) {
        job((client, screen, session) -> { JSONArray values = client.playlists(); ui(session, screen, () -> { ArrayList<JSONObject> writable = new ArrayList<>(); for (int index = 0; index < values.length(); index++) if (owned(values.optJSONObject(index))) writable.add(values.optJSONObject(index)); String[] labels = new String[writable.size() + 1]; labels[0] = "New Playlist"; for (int index = 0; index < writable.size(); index++) labels[index + 1] = writable.get(index).optString("name"); menu("Add to Playlist", labels, index -> { if (index == 0) editPlaylist(null, songs); else job((service, currentScreen, currentSession) -> { service.post("updatePlaylist", Navidrome.params("playlistId", writable.get(index - 1).optString("id")), service.songFields("songIdToAdd", songs)); ui(currentSession, currentScreen, () -> message("Added to playlist")); }); }); }); });
    }
    /**
     * Picks artwork in order: freshly picked bytes, then the server cover of an existing playlist,
     * then a 2×2 collage of up to four distinct covers. With two distinct covers the grid cycles
     * 0,1,0,1. At size 140, cell 3 sits at left dp(70) and top dp(70).
     */
    private View playlistArt(JSONObject playlist, JSONArray songs, byte[] customArtwork, int size) {
        if (customArtwork != null) { ImageView image = new ImageView(this); image.setImageBitmap(BitmapFactory.decodeByteArray(customArtwork, 0, customArtwork.length)); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size))); return image; }
        if (playlist != null) { JSONObject preview = new JSONObject(); try { preview.put("coverArt", playlist.optString("coverArt", "pl-" + playlist.optString("id"))).put("name", playlist.optString("name")); } catch (JSONException ignored) {} return art(preview, dp(size), dp(size)); }
        ArrayList<JSONObject> artwork = new ArrayList<>(); java.util.Set<String> seen = new java.util.HashSet<>(); for (int index = 0; index < songs.length() && artwork.size() < 4; index++) { JSONObject song = songs.optJSONObject(index); String cover = song.optString("coverArt", song.optString("albumId", song.optString("id"))); if (seen.add(cover)) artwork.add(song); }
        if (artwork.isEmpty()) return art(new JSONObject(), dp(size), dp(size));
        FrameLayout collage = new FrameLayout(this); collage.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size))); collage.setBackground(panel(false)); collage.setClipToOutline(true);
        for (int index = 0; index < 4; index++) { ImageView image = art(artwork.get(index % artwork.size()), dp(size / 2), dp(size / 2)); FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(size / 2), dp(size / 2)); params.leftMargin = dp(index % 2 * size / 2); params.topMargin = dp(index / 2 * size / 2); collage.addView(image, params); }
        return collage;
    }
    /**
     * An existing playlist starts with its own tracks; a new one starts with the songs being
     * added.
     */
    private void editPlaylist(JSONObject existing, JSONArray additions) { detail = "Editor"; draft = new PlaylistDraft(existing, additions); renderEditor(); }
    /**
     * Every button copies the two fields into draft before acting, because any re-render recreates
     * the fields from draft and would lose unsaved typing.
     */
    private void renderEditor() {
        begin(draft.id == null ? "New Playlist" : "Edit Playlist", ""); EditText title = input("Playlist name", draft.name, false, body), description = input("Description", draft.description, false, body); description.setSingleLine(false); description.setMaxLines(3);
        // The result comes back in onActivityResult under request code 41; a device with no
        // document picker gets a status message instead.
        body.addView(button("Choose Artwork", () -> { draft.name = title.getText().toString(); draft.description = description.getText().toString(); Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE); picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/png", "image/jpeg"}); try { startActivityForResult(picker, 41); } catch (ActivityNotFoundException error) { message("This TV has no file picker. Upload artwork using Needle Play on Mac or iOS."); } }));
        JSONObject preview = null; try { if (draft.id != null) preview = new JSONObject().put("id", draft.id); } catch (JSONException ignored) {}
        body.addView(playlistArt(preview, draft.songs, draft.artwork, 140));
        // Removing or reordering marks tracksSaved false, so the next save rewrites the track
        // list.
        for (int index = 0; index < draft.songs.length(); index++) { int currentIndex = index; JSONObject song = draft.songs.optJSONObject(index); LinearLayout line = row(); line.addView(text((index + 1) + "  " + song.optString("title"), 16), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); Button grip = button("≡", () -> { draft.name = title.getText().toString(); draft.description = description.getText().toString(); movingIndex = currentIndex; movingPlaylist = true; message("Move with Up/Down, then press Select to finish."); }); grip.setContentDescription("Reorder " + song.optString("title")); line.addView(grip); if (movingPlaylist && movingIndex == currentIndex) grip.post(grip::requestFocus); line.addView(button("Remove", () -> { draft.name = title.getText().toString(); draft.description = description.getText().toString(); draft.songs.remove(currentIndex); draft.tracksSaved = false; renderEditor(); })); body.addView(line); }
        LinearLayout actions = row(); actions.addView(button("Cancel", () -> { draft = null; detail = ""; navigate("Playlists"); })); Button save = primary("Save", () -> { draft.name = title.getText().toString().trim(); draft.description = description.getText().toString(); savePlaylist(); }); save.setEnabled(!savingPlaylist); actions.addView(save); body.addView(actions);
    }
    /**
     * Rejects an empty name, a name over 200 characters or a description over 2,000. It then
     * creates the playlist or rewrites changed tracks, updates name and comment, uploads any
     * artwork and reloads.
     */
    private void savePlaylist() {
        if (savingPlaylist) return; if (draft.name.isEmpty() || draft.name.length() > 200 || draft.description.length() > 2000) { message("Use a name under 200 characters and description under 2,000 characters."); return; }
        savingPlaylist = true; PlaylistDraft saved = draft; setEnabledTree(body, false);
        job((client, screen, session) -> { try {
            // id, tracksSaved and original are written to the draft before the later steps. If a
            // later step fails, Save retries from the same draft and does not create a second
            // playlist.
            if (saved.id == null) { saved.id = client.createPlaylist(saved.name, "", saved.songs); saved.tracksSaved = true; saved.original = append(new JSONArray(), saved.songs); }
            else if (!saved.tracksSaved) { client.savePlaylist(saved.id, saved.name, saved.description, saved.original, saved.songs); saved.tracksSaved = true; saved.original = append(new JSONArray(), saved.songs); }
            client.post("updatePlaylist", Navidrome.params("playlistId", saved.id, "name", saved.name, "comment", saved.description), Collections.emptyList());
            if (saved.artwork != null) client.uploadArtwork(saved.id, saved.artwork); JSONObject values = client.playlist(saved.id);
            // Evicts all cached art, so the playlist's new cover is downloaded fresh instead of
            // the stale cached one.
            ui(session, screen, () -> { draft = null; movingIndex = -1; synchronized (artCache) { artCache.evictAll(); } selectedPlaylist = values; detail = "Playlist"; renderPlaylist(); });
        } catch (Exception error) { ui(session, screen, () -> message(saved.tracksSaved ? "Playlist saved; remaining changes failed. Retry Save to finish without creating a duplicate." : "Playlist could not save. It may have changed elsewhere; reopen before editing.")); } finally { runOnUiThread(() -> { if (session == sessionVersion) { savingPlaylist = false; setEnabledTree(body, true); } }); } });
    }
    /**
     * Reads at most 10,000,000 bytes and accepts only PNG or JPEG up to 40 megapixels. It decodes
     * with sample size max/1024, then scales so the longer side is at most 1024. A 3000 px image
     * decodes at 1500 px and is scaled to 1024 px. The result is stored as PNG only if the same
     * draft is still open.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 41 && result == RESULT_OK && data != null && draft != null) {
            android.net.Uri uri = data.getData(); PlaylistDraft targetDraft = draft; int session = sessionVersion;
            worker.execute(() -> { try (java.io.InputStream input = getContentResolver().openInputStream(uri); java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream()) {
                // The size check runs before each write, so an oversized file is rejected without
                // buffering all of it.
                if (input == null) throw new IOException(); byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) { if (received.size() + count > 10_000_000) throw new IOException(); received.write(buffer, 0, count); }
                byte[] bytes = received.toByteArray(); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 40_000_000L || (!"image/png".equals(bounds.outMimeType) && !"image/jpeg".equals(bounds.outMimeType))) throw new IOException();
                BitmapFactory.Options decode = new BitmapFactory.Options(); decode.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 1024); Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode); if (bitmap == null) throw new IOException();
                float scale = Math.min(1, 1024f / Math.max(bitmap.getWidth(), bitmap.getHeight())); bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.PNG, 100, png); byte[] artwork = png.toByteArray(); runOnUiThread(() -> { if (!destroyed && session == sessionVersion && draft == targetDraft) { draft.artwork = artwork; renderEditor(); } });
            } catch (Exception ignored) { runOnUiThread(() -> { if (session == sessionVersion) message("Choose a PNG/JPEG under 10 MB and 40 megapixels."); }); } });
        }
    }

    private void settings() {
        // Each swatch applies its color at once through setAccent, which also redraws this screen.
        begin(api.username, "User settings"); body.addView(text("Accent color", 22)); LinearLayout swatches = row(); for (int color : new int[] {0xffff5c26, 0xff2891f0, 0xffa546dc, 0xff3cb973, 0xfff564a5}) { Button swatch = button("●", () -> setAccent(color)); swatch.setTextColor(color); swatch.setContentDescription("Accent " + String.format("#%06X", 0xffffff & color)); swatches.addView(swatch); } body.addView(swatches);
        body.addView(button("Custom color…", this::customColor)); TextView fadeLabel = text("Crossfade: " + (crossfadeSeconds == 0 ? "Off" : (int) crossfadeSeconds + " seconds"), 20); body.addView(fadeLabel);
        SeekBar fade = new SeekBar(this); fade.setMax(10); fade.setProgress((int) crossfadeSeconds); fade.setContentDescription("Crossfade duration, zero is off");
        fade.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Any change drops a preloaded next track, so it is prepared again under the new
            // window. Setting 0 also ends a fade in progress. The label follows each change, keys
            // included.
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) { if (user) { crossfadeSeconds = value; fadeLabel.setText("Crossfade: " + (value == 0 ? "Off" : value + " seconds")); preferences.edit().putInt("crossfade", value).apply(); clearIncoming(); if (value == 0) finishFade(); } }
            // The screen is rebuilt only when dragging ends, not on every step.
            @Override public void onStartTrackingTouch(SeekBar bar) {} @Override public void onStopTrackingTouch(SeekBar bar) { settings(); }
        });
        body.addView(fade); body.addView(button("Sign out", this::signOut));
    }
    /**
     * The sliders change only the local rgb array and the preview swatch; the accent changes only
     * when Apply is pressed.
     */
    private void customColor() {
        int[] rgb = {android.graphics.Color.red(accent), android.graphics.Color.green(accent), android.graphics.Color.blue(accent)}; LinearLayout layout = column(); layout.setPadding(dp(20), dp(12), dp(20), dp(12));
        TextView preview = text(String.format(Locale.ROOT, "#%06X", 0xffffff & accent), 20); preview.setBackgroundColor(accent); layout.addView(preview);
        String[] names = {"Red", "Green", "Blue"};
        for (int channel = 0; channel < 3; channel++) { int source = channel; layout.addView(text(names[channel], 16)); SeekBar slider = new SeekBar(this); slider.setMax(255); slider.setProgress(rgb[channel]); slider.setContentDescription(names[channel] + " color channel");
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar bar, int progress, boolean user) { rgb[source] = progress; preview.setBackgroundColor(android.graphics.Color.rgb(rgb[0], rgb[1], rgb[2])); preview.setText(String.format(Locale.ROOT, "#%06X", 0xffffff & android.graphics.Color.rgb(rgb[0], rgb[1], rgb[2]))); } public void onStartTrackingTouch(SeekBar bar) {} public void onStopTrackingTouch(SeekBar bar) {} });
            layout.addView(slider); }
        new AlertDialog.Builder(this).setTitle("Custom accent color").setView(layout).setPositiveButton("Apply", (dialog, which) -> setAccent(android.graphics.Color.rgb(rgb[0], rgb[1], rgb[2]))).setNegativeButton("Cancel", null).show();
    }
    /**
     * Stores the color, repaints the background and timeline, and redraws Settings. Other views
     * pick up the new accent as their screens are next rebuilt.
     */
    private void setAccent(int value) { accent = value; preferences.edit().putInt("accent", value).apply(); ambient.invalidateSelf(); timeline.setProgressTintList(android.content.res.ColorStateList.valueOf(accent)); settings(); }
    /**
     * Stays hidden until startSong first reveals it.
     */
    private void buildFooter() {
        footer = column(); footer.setVisibility(View.GONE);
        LinearLayout row = row(); playerArt = art(new JSONObject(), dp(48), dp(48)); selectable(playerArt, () -> { if (currentSong != null) openSongAlbum(currentSong); }); row.addView(playerArt);
        LinearLayout labels = column(); songTitle = text("", 17); songArtist = text("", 14); selectable(songTitle, () -> { if (currentSong != null) openSongAlbum(currentSong); }); selectable(songArtist, () -> { if (currentSong != null) openArtistFromSong(currentSong); }); labels.addView(songTitle); labels.addView(songArtist); row.addView(labels, new LinearLayout.LayoutParams(dp(190), WRAP_CONTENT));
        row.addView(button("⏮", this::previous));
        playPause = button("▶", this::toggle); playPause.setContentDescription("Play or pause"); playPause.setTextSize(22); playPause.setGravity(Gravity.CENTER); playPause.setPadding(0, 0, 0, 0); playPause.setBackground(playCircle(false)); playPause.setOnFocusChangeListener((view, focused) -> view.setBackground(playCircle(focused))); playPause.setOnHoverListener((view, event) -> { view.setBackground(playCircle(event.getAction() != MotionEvent.ACTION_HOVER_EXIT)); return false; }); row.addView(playPause, new LinearLayout.LayoutParams(dp(48), dp(48)));
        row.addView(button("⏭", this::next));
        timeline = new SeekBar(this); timeline.setMax(1000); timeline.setProgressTintList(android.content.res.ColorStateList.valueOf(accent));
        GradientDrawable record = new GradientDrawable(); record.setShape(GradientDrawable.OVAL); record.setColor(0xff000000); record.setStroke(dp(2), 0xffffffff); record.setSize(dp(22), dp(22));
        GradientDrawable centerDot = new GradientDrawable(); centerDot.setShape(GradientDrawable.OVAL); centerDot.setColor(accent);
        LayerDrawable thumb = new LayerDrawable(new Drawable[] {record, centerDot}); thumb.setLayerInset(1, dp(7), dp(7), dp(7), dp(7)); timeline.setThumb(thumb);
        timeline.setContentDescription("Playback position");
        // While seeking is true the tick stops moving the bar. On release, progress 250 of a
        // 200,000 ms track seeks to 50,000 ms.
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar bar, int value, boolean user) {} public void onStartTrackingTouch(SeekBar bar) { seeking = true; } public void onStopTrackingTouch(SeekBar bar) { if (player != null && prepared) seek((int) ((long) player.getDuration() * bar.getProgress() / 1000)); seeking = false; } });
        // D-pad left and right on the timeline jump 10 seconds, and seek() clamps the result to
        // the track bounds.
        timeline.setOnKeyListener((view, keyCode, event) -> { if (event.getAction() == KeyEvent.ACTION_DOWN && player != null && prepared && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) { seek(player.getCurrentPosition() + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -10_000 : 10_000)); return true; } return false; });
        row.addView(timeline, new LinearLayout.LayoutParams(0, dp(44), 1)); time = text("0:00 / 0:00", 12); row.addView(time); row.addView(button("≡", this::showQueue)); footer.addView(row); root.addView(footer);
    }
    private GradientDrawable playCircle(boolean focused) { GradientDrawable drawable = new GradientDrawable(); drawable.setShape(GradientDrawable.OVAL); drawable.setColor(focused ? blend(accent, 0xff000000, .8f) : 0x0cffffff); drawable.setStroke(dp(2), focused ? accent : 0xfffff6e6); return drawable; }

    /**
     * When shuffled, selectedIndex applies to the shuffled order, so index 0 starts from a random
     * song. The queue keeps only the songs after the chosen one; choosing the fourth of ten plays
     * it and queues six. An out-of-range index does nothing.
     */
    private void startList(JSONArray data, int selectedIndex, boolean shuffle) {
        ArrayList<JSONObject> songs = list(data); if (shuffle) Collections.shuffle(songs); if (selectedIndex < 0 || selectedIndex >= songs.size()) return; queue.clear(); queue.addAll(songs.subList(selectedIndex + 1, songs.size())); queueRevision = UUID.randomUUID(); startSong(songs.get(selectedIndex), null);
    }
    /**
     * Inserts the songs in order at the front of the queue and drops any preload, because the next
     * track has changed.
     */
    private void enqueue(JSONArray songs) { queue.addAll(0, list(songs)); queueRevision = UUID.randomUUID(); clearIncoming(); message("Added to play next"); refreshQueue(); }
    /**
     * With an empty queue it only pauses, leaving the current song loaded.
     */
    private void next() { if (queue.isEmpty()) { pause(); return; } JSONObject song = QueueOrder.consume(queue, 0); queueRevision = UUID.randomUUID(); startSong(song, null); refreshQueue(); }
    /**
     * Past 3 seconds, or with no history, this restarts the song. Otherwise it goes back one song.
     * The song being left goes back to the front of the queue, and currentSong is cleared first so
     * startSong doesn't push it into history.
     */
    private void previous() { if (player != null && prepared && (player.getCurrentPosition() > 3_000 || history.isEmpty())) { seek(0); return; } if (!history.isEmpty()) { JSONObject previous = history.remove(history.size() - 1); if (currentSong != null) queue.add(0, currentSong); queueRevision = UUID.randomUUID(); currentSong = null; startSong(previous, null); } }
    /**
     * Always requests MP3 at up to 320 kbps. The player is released if setup throws, so no
     * half-built player is left behind.
     */
    private MediaPlayer stream(JSONObject song) throws Exception { MediaPlayer result = new MediaPlayer(); try { result.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()); result.setDataSource(api.url("stream", Navidrome.params("id", song.optString("id"), "format", "mp3", "maxBitRate", "320"))); return result; } catch (Exception error) { result.release(); throw error; } }
    /**
     * Two modes. With started null it releases the old player and prepares a new stream
     * asynchronously. With a started player from updateCrossfade, the old player becomes outgoing
     * and the new one, already prepared, starts at once. If focus is denied, a handed-over player
     * is released and nothing changes.
     */
    private void startSong(JSONObject song, MediaPlayer started) {
        if (api == null) return; if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { message("Audio is unavailable."); if (started != null) started.release(); return; }
        wantsPlayback = true; try { if (currentSong != null) history.add(currentSong);
        if (started == null) { finishFade(); clearIncoming(); if (player != null) player.release(); player = stream(song); prepared = false; }
        else { outgoing = player; player = started; prepared = true; }
        // Repaints only the rows on screen; rows built later check currentSong themselves.
        currentSong = song; for (Map.Entry<LinearLayout, JSONObject> entry : trackRows.entrySet()) entry.getKey().setBackground(entry.getValue().optString("id").equals(song.optString("id")) ? panel(true) : null);
        MediaPlayer current = player; int session = sessionVersion;
        // Both listeners act only for the current player, so errors or completion from a replaced
        // or fading player are ignored.
        current.setOnErrorListener((source, whatError, whatExtra) -> { if (source == player) { pause(); message("Playback failed. Check connection and server codec support."); } return true; });
        current.setOnCompletionListener(source -> { if (source == player) next(); });
        // On prepare, playback starts only if wantsPlayback is still true, so pressing play/pause
        // during loading decides whether the track autoplays.
        if (started == null) { current.setOnPreparedListener(source -> { if (source == player && session == sessionVersion && !destroyed) { prepared = true; if (wantsPlayback) { source.start(); playbackState(true); } message(""); } }); current.prepareAsync(); message("Loading track…"); }
        else { current.start(); playbackState(true); }
        songTitle.setText(song.optString("title")); songArtist.setText(song.optString("artist")); playerArt.setImageResource(R.drawable.artworkplaceholder); loadArt(song, playerArt);
        // The first song slides the footer in. Afterwards only the title, artist and art fade in
        // again.
        if (footer.getVisibility() != View.VISIBLE) { if (ValueAnimator.areAnimatorsEnabled()) TransitionManager.beginDelayedTransition(root, new ChangeBounds().setDuration(320)); footer.setVisibility(View.VISIBLE); if (ValueAnimator.areAnimatorsEnabled()) { footer.setTranslationY(dp(60)); footer.setAlpha(0); footer.animate().translationY(0).alpha(1).setDuration(320).start(); } }
        if (ValueAnimator.areAnimatorsEnabled()) { songTitle.setAlpha(0); songArtist.setAlpha(0); playerArt.setAlpha(0f); songTitle.animate().alpha(1).setDuration(280).start(); songArtist.animate().alpha(1).setDuration(280).start(); playerArt.animate().alpha(1).setDuration(280).start(); }
        // The song's duration is in seconds, and the session wants milliseconds; 245 becomes
        // 245,000.
        mediaSession.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, song.optString("title")).putString(MediaMetadata.METADATA_KEY_ARTIST, song.optString("artist")).putLong(MediaMetadata.METADATA_KEY_DURATION, song.optInt("duration") * 1000L).build());
        // Any failure during setup leaves prepared false, so the controls treat the player as not
        // ready.
        refreshQueue(); } catch (Exception error) { prepared = false; message("Unable to start playback."); }
    }
    private void playbackState(boolean playing) {
        // Reports position only for a prepared player. Playback speed is 1 while playing and 0
        // while paused.
        mediaSession.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO).setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, player != null && prepared ? player.getCurrentPosition() : 0, playing ? 1 : 0).build());
    }
    /**
     * Pauses the outgoing player too, so a paused crossfade holds its mix.
     */
    private void pause() { wantsPlayback = false; try { if (player != null && prepared) player.pause(); if (outgoing != null) outgoing.pause(); playbackState(false); } catch (IllegalStateException ignored) {} }
    /**
     * Resumes only a prepared player and only with audio focus granted; the outgoing player
     * continues alongside it.
     */
    private void resume() { wantsPlayback = true; try { if (player != null && prepared && audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { player.start(); if (outgoing != null) outgoing.start(); playbackState(true); } } catch (IllegalStateException ignored) {} }
    /**
     * While a track is still preparing, pressing only flips whether it will start, because the
     * player cannot yet be paused.
     */
    private void toggle() { if (player != null && !prepared) { wantsPlayback = !wantsPlayback; return; } if (player != null && prepared) { if (player.isPlaying()) pause(); else resume(); } }
    /**
     * Ends any fade and drops the preload before seeking, because the remaining time will change.
     * The target is clamped to 0 through the track length.
     */
    private void seek(int milliseconds) { finishFade(); clearIncoming(); if (player != null && prepared) player.seekTo(Math.max(0, Math.min(player.getDuration(), milliseconds))); }
    /**
     * Releases the preloaded player and clears its ready flag and revision.
     */
    private void clearIncoming() { if (incoming != null) incoming.release(); incoming = null; incomingReady = false; incomingRevision = null; }
    /**
     * Releases the fading-out player and restores full volume on the prepared current one.
     */
    private void finishFade() { if (outgoing != null) outgoing.release(); outgoing = null; fadeDuration = 0; if (player != null && prepared) player.setVolume(1, 1); }
    /**
     * During a fade, the new player's position sets both volumes. At 3,000 ms into a 6-second fade
     * each side plays at 0.5. The fade ends when the ratio reaches 1.
     */
    private void updateCrossfade(int position, int length) {
        if (outgoing != null) {
            float ratio = fadeDuration > 0 ? Math.min(1, position / (fadeDuration * 1000)) : 1;
            player.setVolume(ratio, ratio); outgoing.setVolume(1 - ratio, 1 - ratio); if (ratio >= 1) finishFade(); return;
        }
        // Preloading needs crossfade on, a next song, a playing player and a known length;
        // otherwise any preload is dropped.
        if (crossfadeSeconds == 0 || queue.isEmpty() || !player.isPlaying() || length <= 0) { clearIncoming(); return; }
        if (!queueRevision.equals(incomingRevision)) clearIncoming();
        JSONObject song = queue.get(0); float nextDuration = song.optInt("duration");
        // The window is the setting capped at half of each track's length. A 6-second setting with
        // a 200-second track and a 240-second next song gives 6, while an 8-second track gives 4.
        // Nothing happens until at most 8 seconds plus the window remain.
        float window = Math.min(crossfadeSeconds, Math.min(length / 2000f, nextDuration > 0 ? nextDuration / 2f : crossfadeSeconds)); float remaining = (length - position) / 1000f; if (remaining <= 0 || remaining > 8 + window) return;
        // With 6-second windows, preloading starts once 14 seconds remain. The next track prepares
        // silently, and a failure or error just leaves it not ready.
        if (incoming == null) { try { incoming = stream(song); incomingRevision = queueRevision; incoming.setVolume(0, 0); incoming.setOnPreparedListener(source -> { if (source == incoming) incomingReady = true; }); incoming.setOnErrorListener((source, whatError, whatExtra) -> { if (source == incoming) incomingReady = false; return true; }); incoming.prepareAsync(); } catch (Exception error) { clearIncoming(); return; } }
        // The handoff happens only once the preload is ready and the window is reached; otherwise
        // the current track plays on. The queue head is taken here, a new revision is issued, and
        // startSong receives the running player.
        if (remaining <= window && incomingReady) { MediaPlayer overlap = incoming; incoming = null; incomingReady = false; incomingRevision = null; fadeDuration = Math.min(window, remaining); queue.remove(0); queueRevision = UUID.randomUUID(); startSong(song, overlap); }
    }
    private void showQueue() {
        // The panel reuses the same AmbientDrawable class as the main background, with its own
        // phase.
        queueDialog = new Dialog(this); queueDialog.setTitle("Up Next"); LinearLayout panel = column(); panel.setPadding(dp(16), dp(12), dp(16), dp(12)); panel.setBackground(new AmbientDrawable()); panel.addView(text("Up Next", 24)); panel.addView(text("Select ≡, move with Up/Down, then press Select. Long-press to drag with a pointer.", 13));
        ScrollView queueScroll = new ScrollView(this); queueRows = column(); queueScroll.addView(queueRows); panel.addView(queueScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        panel.addView(button("Done", () -> queueDialog.dismiss())); queueDialog.setContentView(panel);
        // Dismissing resets reorder state and clears queueRows, which refreshQueue checks before
        // drawing. Keys in the dialog go to handleReorderKey first.
        queueDialog.setOnDismissListener(dialog -> { movingIndex = -1; movingPlaylist = false; queueDialog = null; queueRows = null; }); queueDialog.setOnKeyListener((dialog, keyCode, event) -> handleReorderKey(keyCode, event)); queueDialog.show(); queueDialog.getWindow().setLayout(dp(620), dp(410)); refreshQueue();
    }
    private void refreshQueue() {
        // Does nothing while the queue dialog is closed, so queue edits elsewhere can call it
        // freely.
        if (queueRows == null) return; queueRows.removeAllViews(); if (queue.isEmpty()) queueRows.addView(text("Queue is empty.", 18));
        for (int index = 0; index < queue.size(); index++) {
            int currentIndex = index; JSONObject song = queue.get(index); LinearLayout row = row();
            // Choosing a row plays that song now through QueueOrder.consume and redraws the list.
            row.addView(button((index + 1) + "  " + song.optString("title"), () -> { JSONObject selected = QueueOrder.consume(queue, currentIndex); queueRevision = UUID.randomUUID(); startSong(selected, null); refreshQueue(); }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // The drag payload carries the queue revision so drops from a stale queue are rejected.
            String payload = queueRevision + ":" + index; Button grip = button("≡", () -> { movingIndex = currentIndex; movingPlaylist = false; }); grip.setContentDescription("Reorder " + song.optString("title")); grip.setOnLongClickListener(source -> { source.startDragAndDrop(ClipData.newPlainText("Needle Play queue", payload), new View.DragShadowBuilder(source), null, 0); return true; }); row.addView(grip); row.addView(button("…", () -> songActions(song)));
            // Accepts only plain-text drags. A drop must carry the current revision and a valid
            // source index, and only a successful move bumps the revision, drops the preload and
            // redraws.
            row.setOnDragListener((target, event) -> { if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) return event.getClipDescription() != null && event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN); if (event.getAction() != DragEvent.ACTION_DROP) return true; try { String[] parts = event.getClipData().getItemAt(0).getText().toString().split(":"); if (parts.length != 2 || !parts[0].equals(queueRevision.toString())) return false; int source = Integer.parseInt(parts[1]); if (source < 0 || source >= queue.size() || !QueueOrder.move(queue, source, currentIndex)) return false; queueRevision = UUID.randomUUID(); clearIncoming(); refreshQueue(); return true; } catch (Exception ignored) { return false; } });
            // Redrawing would lose focus, so the grip of the row being moved takes focus again.
            queueRows.addView(row); if (movingIndex == index) grip.requestFocus();
        }
    }
    /**
     * Called from dispatchKeyEvent, onKeyDown and the queue dialog, and acts only during a move.
     * Select, Enter or Back ends the move. Up and down move one step, and a step past either end
     * is consumed without moving anything.
     */
    private boolean handleReorderKey(int keyCode, KeyEvent event) {
        if (movingIndex < 0 || event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) { movingIndex = -1; message(""); return true; }
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
        int target = movingIndex + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1); int targetCount = movingPlaylist && draft != null ? draft.songs.length() : queue.size(); if (target < 0 || target >= targetCount) return true;
        // In the editor the draft list is swapped and redrawn; in the queue the move goes through
        // QueueOrder.move with a new revision and a dropped preload.
        if (movingPlaylist) { ArrayList<JSONObject> songs = list(draft.songs); Collections.swap(songs, movingIndex, target); draft.songs = json(songs); draft.tracksSaved = false; movingIndex = target; renderEditor(); }
        else { QueueOrder.move(queue, movingIndex, target); queueRevision = UUID.randomUUID(); movingIndex = target; clearIncoming(); refreshQueue(); }
        return true;
    }
    private void menu(String title, String[] labels, IntConsumer choice) { new AlertDialog.Builder(this).setTitle(title).setItems(labels, (dialog, which) -> choice.accept(which)).setNegativeButton("Cancel", null).show(); }
    /**
     * Blocked while saving. Otherwise the first matching case wins: album reached from an artist
     * returns to the artist, artist reached from an album returns to the album, and a filtered
     * album returns to its album list. Any other sub-screen returns to its tab, and any tab but
     * Home returns to Home. Only Home passes Back to the system.
     */
    private void back() { if (savingPlaylist) { message("Saving playlist…"); return; } movingIndex = -1; if (detail.equals("Album") && selectedArtist != null) { selectedAlbum = null; detail = "Artist"; renderArtist(artistProfiles.get(sessionVersion + ":" + selectedArtist.optString("id"))); } else if (detail.equals("Artist") && selectedAlbum != null) { selectedArtist = null; detail = "Album"; renderAlbum(); } else if (detail.equals("Album") && !browseCategory.isEmpty() && !browseChoice.isEmpty()) { selectedAlbum = null; detail = "Filter"; renderAlbums(); } else if (detail.equals("Filter")) showChoices(browseCategory); else if (!detail.isEmpty()) navigate(section); else if (!section.equals("Home")) navigate("Home"); else super.onBackPressed(); }
    private void signOut() {
        // Both counters move first, so every pending job and artwork result from this account is
        // dropped. Then playback stops and the queue and history are cleared.
        sessionVersion++; screenVersion++; pause(); clearIncoming(); finishFade(); if (player != null) player.release(); player = null; prepared = false; currentSong = null; queue.clear(); history.clear();
        api = null; draft = null; section = "Home"; selectedAlbum = selectedArtist = selectedPlaylist = null; library = new JSONArray(); artists = new JSONArray(); albumCatalog = new JSONArray(); catalog = new JSONArray();
        searchSongs = new JSONArray(); searchAlbums = new JSONArray(); searchArtists = new JSONArray(); favoriteSongs = new JSONArray(); favoriteAlbums = new JSONArray(); favoriteArtists = new JSONArray(); favoriteSongIDs.clear(); favoriteAlbumIDs.clear(); favoriteArtistIDs.clear(); favoritesLoaded = false;
        // Cached art and artist profiles are cleared too, so the next account never sees this
        // one's images. Audio focus is released before the login screen returns.
        query = ""; synchronized (artCache) { artCache.evictAll(); } artistProfiles.clear(); profileAttempts.clear(); audio.abandonAudioFocusRequest(focus); message(""); login();
    }

    /**
     * While a track is being moved, keys go to handleReorderKey before the focused view or the
     * scrolling body can take them.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) { return handleReorderKey(event.getKeyCode(), event) || super.dispatchKeyEvent(event); }
    /**
     * Media keys work on any screen; other keys fall through to the default handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) { if (handleReorderKey(keyCode, event)) return true; if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { toggle(); return true; } if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) { next(); return true; } if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) { previous(); return true; } return super.onKeyDown(keyCode, event); }
    @Override public void onBackPressed() { back(); }
    /**
     * Leaving the screen pauses playback, drops the preload, releases audio focus and pauses the
     * background animation.
     */
    @Override protected void onStop() { super.onStop(); pause(); clearIncoming(); audio.abandonAudioFocusRequest(focus); if (ambientAnimation != null) ambientAnimation.pause(); }
    @Override protected void onStart() { super.onStart(); if (ambientAnimation != null) ambientAnimation.resume(); }
    /**
     * destroyed is set first, so queued callbacks and late results stop. Pending thread work is
     * interrupted only after the players and media session are released.
     */
    @Override protected void onDestroy() { destroyed = true; clock.removeCallbacksAndMessages(null); if (ambientAnimation != null) ambientAnimation.cancel(); clearIncoming(); finishFade(); if (player != null) player.release(); mediaSession.release(); worker.shutdownNow(); artworkWorker.shutdownNow(); super.onDestroy(); }

    /**
     * Recurses through the whole tree, so every control in the body is disabled or enabled
     * together.
     */
    private void setEnabledTree(View view, boolean enabled) { view.setEnabled(enabled); if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) setEnabledTree(group.getChildAt(index), enabled); }
    /**
     * Entries that are not JSON objects are skipped, so later index math works on objects only.
     */
    private static ArrayList<JSONObject> list(JSONArray source) { ArrayList<JSONObject> target = new ArrayList<>(); for (int index = 0; index < source.length(); index++) { JSONObject item = source.optJSONObject(index); if (item != null) target.add(item); } return target; }
    private static JSONArray json(List<JSONObject> source) { JSONArray array = new JSONArray(); for (JSONObject object : source) array.put(object); return array; }
    /**
     * Returns a new array and leaves both inputs unchanged.
     */
    private static JSONArray append(JSONArray first, JSONArray second) { ArrayList<JSONObject> value = list(first); value.addAll(list(second)); return json(value); }
    /**
     * Formats seconds as minutes and seconds; 125 gives "2:05", and any negative value gives
     * "0:00".
     */
    private static String duration(int seconds) { return String.format(Locale.ROOT, "%d:%02d", Math.max(0, seconds) / 60, Math.max(0, seconds) % 60); }
    /**
     * Mixes each channel linearly. With amount 0.8 toward black, a red channel of 255 becomes 51.
     */
    private static int blend(int first, int second, float amount) { return android.graphics.Color.rgb((int) (android.graphics.Color.red(first) * (1 - amount) + android.graphics.Color.red(second) * amount), (int) (android.graphics.Color.green(first) * (1 - amount) + android.graphics.Color.green(second) * amount), (int) (android.graphics.Color.blue(first) * (1 - amount) + android.graphics.Color.blue(second) * amount)); }

    /**
     * Edited playlist state. original holds the tracks as last saved, and savePlaylist sends it
     * alongside songs when rewriting. artwork is PNG bytes, and tracksSaved is false while songs
     * differ from the server.
     */
    private static final class PlaylistDraft {
        String id, name, description; JSONArray original, songs; byte[] artwork; boolean tracksSaved;
        PlaylistDraft(JSONObject playlist, JSONArray additions) {
            id = playlist == null ? null : playlist.optString("id"); name = playlist == null ? "" : playlist.optString("name"); description = playlist == null ? "" : playlist.optString("comment");
            // For an existing playlist, songs starts as a copy of its entries and additions are
            // not used. For a new one, songs copies the additions.
            original = playlist == null ? new JSONArray() : Navidrome.array(playlist, "entry"); songs = playlist == null ? append(new JSONArray(), additions) : append(new JSONArray(), original);
        }
    }

    /**
     * Fills its bounds with near-black, two accent-tinted radial glows that drift with phase
     * (0–1), and a tiled grain. The fixed seed gives the same 160-dot grain every time.
     */
    private final class AmbientDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Bitmap grain = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888); private final Shader noise;
        float phase;
        AmbientDrawable() {
            Canvas canvas = new Canvas(grain); Paint dot = new Paint(); dot.setColor(0x09ffffff); Random random = new Random(42);
            for (int index = 0; index < 160; index++) canvas.drawPoint(random.nextInt(144), random.nextInt(144), dot); noise = new BitmapShader(grain, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        @Override public void draw(Canvas canvas) {
            // A zero-sized bound would give an invalid gradient radius, so only the base fill is
            // drawn.
            Rect bounds = getBounds(); int width = bounds.width(), height = bounds.height(); canvas.drawColor(0xff090c0f); if (width == 0 || height == 0) return;
            // The upper glow's center drifts from 43% to 48% of the width and from 25% to 31% of
            // the height as phase goes 0 to 1. Its alpha is 40 of 255.
            paint.setShader(new RadialGradient(width * (.43f + .05f * phase), height * (.25f + .06f * phase), Math.max(width, height) * .65f,
                new int[] {android.graphics.Color.argb(40, android.graphics.Color.red(accent), android.graphics.Color.green(accent), android.graphics.Color.blue(accent)), 0}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
            // The second glow is centered below the bottom edge at 110% of the height and drifts
            // left as phase rises, so only its upper rim shows.
            paint.setShader(new RadialGradient(width * (.72f - .08f * phase), height * 1.1f, width, new int[] {android.graphics.Color.argb(27, android.graphics.Color.red(accent), android.graphics.Color.green(accent), android.graphics.Color.blue(accent)), 0}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint); paint.setShader(noise); canvas.drawRect(bounds, paint); paint.setShader(null);
        }
        /**
         * Reports OPAQUE because the base fill covers every pixel; alpha and color filters are
         * ignored.
         */
        @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter color) {} @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
