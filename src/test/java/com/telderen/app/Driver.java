package com.telderen.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives MainActivity as a person would, against the stand-in server: finds views by their text, clicks, types and waits. */
final class Driver {
    static final String USER = "ada", PASSWORD = "spin-ada-1";
    final StandInServer standIn;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Driver() throws Exception {
        // This is set before the activity is built, so every profile lookup reaches StandInServer.
        standIn = new StandInServer(); Navidrome.audioDatabase = standIn.address + "/api/v1/json/2/";
        // Every track reports 60,000 ms, which is why the test clocks read "/ 1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get();
    }
    /** Fills the sign-in form and presses Sign in. */
    Driver signIn(String user, String password) { type("HTTPS server", standIn.address); type("Username", user); type("Password", password); click("Sign in"); return this; }
    Driver home() { signIn(USER, PASSWORD); find("Recently added"); return this; }
    void close() { controller.pause().stop().destroy(); standIn.stop(); }

    /** Every view of the activity and of the dialogs showing, dialogs first. */
    List<View> views() {
        List<View> roots = new ArrayList<>();
        // add(0) puts each later dialog in front, so the newest showing dialog is searched first.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView()); return views(roots);
    }
    static List<View> views(List<View> roots) {
        List<View> all = new ArrayList<>();
        // Children are inserted at the front in their own order, which makes this a depth-first
        // walk in pre-order.
        while (!roots.isEmpty()) { View view = roots.remove(0); all.add(view); if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) roots.add(index, group.getChildAt(index)); }
        return all;
    }
    List<String> texts() { List<String> texts = new ArrayList<>(); for (View view : views()) if (view.isShown() && view instanceof TextView text) texts.add(text.getText().toString()); return texts; }
    View lookup(String label) {
        // This needs an exact match of text or description. The first match in views() order wins,
        // so dialogs come before the activity.
        for (View view : views()) if (view.isShown() && (view instanceof TextView text && label.contentEquals(text.getText()) || label.contentEquals(String.valueOf(view.getContentDescription())))) return view;
        return null;
    }
    boolean shows(String label) { idle(); return lookup(label) != null; }
    /** Waits for the view with this text or description. */
    View find(String label) { waitFor(() -> lookup(label) != null, label); return lookup(label); }
    /** Clicks the view with this text, or the clickable view that holds it. */
    void click(String label) { View view = find(label); while (!view.isClickable() && view.getParent() instanceof View parent) view = parent; view.performClick(); idle(); }
    /**
     * This takes the first field with the hint, whether or not it is shown.
     */
    void type(String hint, String value) { for (View view : views()) if (view instanceof EditText field && hint.contentEquals(field.getHint())) { field.setText(value); return; } throw new AssertionError("No field " + hint); }
    /** Waits for a menu that offers the item, and picks it. */
    void choose(String item) {
        // Waits until the latest alert dialog is both showing and listing the item, since menus
        // open after loading.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing() && Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains(item), "a menu with " + item);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog(); shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(item)); idle();
    }
    void waitFor(BooleanSupplier condition, String what) {
        // There is a 10-second wall-clock limit. Each turn advances the looper 50 ms and sleeps 10
        // ms, so background threads can finish.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what + " on " + texts());
            idle(); try { Thread.sleep(10); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }
    /** Runs the main looper 50 ms on, so posted results, animations and the player's clock advance. */
    void idle() { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50)); }
}
