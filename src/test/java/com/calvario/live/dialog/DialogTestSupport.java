/*
 * Starts one ChatServer the first time the class is used, then provides helpers for the dialog
 * tests. signedIn makes a resumed activity with a stored user id, and text, showsServedHead and
 * isShown read a dialog's state. Network and download threads post their results to the main
 * looper, which runs them only when a helper idles it. So any check that depends on an answer must
 * come after idleUntil or idleFor.
 */
package com.calvario.live.dialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvario.live.R;
import com.calvario.live.base.BaseActivity;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

/** The app server's stand-in on a free local port, pointed at by chat.app.url, and test helpers. */
final class DialogTestSupport {
    /**
     * Initialised when the class is first used. Every test here calls signedIn before making a
     * dialog, so the URL property is set before any request is built.
     */
    static final ChatServer SERVER = startServer();

    private static ChatServer startServer() {
        try {
            // Port 0 lets the OS choose the port; appBaseUrl then reports the one actually bound.
            ChatServer server = new ChatServer(0);
            System.setProperty("chat.app.url", server.appBaseUrl());
            return server;
        } catch (IOException e) {
            // Static initialisers cannot throw checked exceptions, so a start failure surfaces as
            // an initialiser error in the first test.
            throw new UncheckedIOException(e);
        }
    }

    /** A screen of the app with this user signed in. */
    static BaseActivity signedIn(String userId) {
        // setup() takes the activity through create, start and resume so dialogs can be added to
        // it.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // commit writes before returning, so getUserId sees the id straight away.
        activity.getSharedPreferences(BaseActivity.PREFERENCES_NAME, BaseActivity.MODE_PRIVATE).edit()
                .putString(BaseActivity.USER_ID_KEY, userId).commit();
        return activity;
    }

    /** Runs the main looper, while background work posts to it, until the condition holds (5 s at most). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Measured in wall-clock time because the answers come from real threads, not from the
        // looper's clock.
        long end = System.currentTimeMillis() + 5000;
        do {
            // Runs whatever background threads have posted by now; without this their callbacks
            // never run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Gives the server and download threads time to post before the next pass.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // One last check after the deadline, so a late success still passes and a failure carries
        // this message.
        assertTrue("condition not met in 5 s", condition.getAsBoolean());
    }

    /** Runs the main looper for a while, for answers that should change nothing. */
    static void idleFor(long millis) throws InterruptedException {
        // Also wall-clock time: idle() runs only tasks already due and leaves the looper clock
        // where it is, so countdowns do not move during this wait.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static String text(DialogFragment dialog, int id) {
        // The fragment's view must already exist; before its transaction runs, getView() is null
        // and this throws.
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /** Whether head_iv shows the stand-in's head image (48 px; default_head_img is 64). */
    static boolean showsServedHead(DialogFragment dialog) {
        Drawable head = ((ImageView) dialog.getView().findViewById(R.id.head_iv)).getDrawable();
        // A missing drawable, or one that is not a bitmap, counts as not served.
        return head instanceof BitmapDrawable && ((BitmapDrawable) head).getBitmap().getWidth() == 48;
    }

    static boolean isShown(BaseActivity activity, String tag) {
        // A dismissed fragment is no longer found under its tag, so this turns false once the
        // dismissal has run.
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }
}
