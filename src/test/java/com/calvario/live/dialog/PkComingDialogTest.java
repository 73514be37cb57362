/*
 * Tests the incoming PK dialog. Host details from ChatServer fill its fields, and accept reports
 * true and closes it. An unknown or non-numeric id leaves the fields empty, while the 60-second
 * countdown still ends in a self-reject that reports false.
 */
package com.calvario.live.dialog;

import static com.calvario.live.dialog.DialogTestSupport.idleFor;
import static com.calvario.live.dialog.DialogTestSupport.idleUntil;
import static com.calvario.live.dialog.DialogTestSupport.isShown;
import static com.calvario.live.dialog.DialogTestSupport.showsServedHead;
import static com.calvario.live.dialog.DialogTestSupport.signedIn;
import static com.calvario.live.dialog.DialogTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvario.live.R;
import com.calvario.live.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PkComingDialogTest {

    /**
     * One idle creates the view; the server's answer arrives later from a network thread.
     */
    private static PkComingDialog open(BaseActivity activity, String otherUserId) {
        PkComingDialog dialog = PkComingDialog.newInstance(activity, otherUserId);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void showsTheHostFromTheServerAndAnswersAccept() throws Exception {
        BaseActivity activity = signedIn("20001");
        // The expected texts match ChatServer's host 小鹿: 128 viewers in 杭州.
        PkComingDialog dialog = open(activity, "10001");
        List<Object> answers = new ArrayList<>();
        dialog.setListener(objs -> answers.add(objs[0]));
        assertEquals("拒绝(60)", text(dialog, R.id.reject_tv));
        // The head comes from a download thread, so this polls until it shows.
        idleUntil(() -> showsServedHead(dialog));
        assertEquals("小鹿 邀请你PK", text(dialog, R.id.coming_from_tv));
        assertEquals("小鹿", text(dialog, R.id.nick_tv));
        assertEquals("128人在看", text(dialog, R.id.see_number_tv));
        assertEquals("杭州", text(dialog, R.id.location_tv));

        dialog.getView().findViewById(R.id.accept_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), answers);
        assertFalse(isShown(activity, "PkComingDialog"));
    }

    @Test
    public void unknownHostOrNonNumericIdLeavesTheFieldsEmptyAndRejectsAtZero() throws Exception {
        // This dialog sits on its own activity; only the second dialog's listener and closing are
        // checked.
        PkComingDialog unknown = open(signedIn("20001"), "10099");
        BaseActivity activity = signedIn("20001");
        PkComingDialog nonNumeric = open(activity, "abc");
        List<Object> answers = new ArrayList<>();
        nonNumeric.setListener(objs -> answers.add(objs[0]));
        // A wall-clock wait lets the server's answers arrive without moving the countdown, so the
        // label must still read 60.
        idleFor(500);
        for (PkComingDialog dialog : List.of(unknown, nonNumeric)) {
            assertEquals("", text(dialog, R.id.coming_from_tv));
            assertEquals("", text(dialog, R.id.nick_tv));
            assertEquals("", text(dialog, R.id.location_tv));
            assertEquals("拒绝(60)", text(dialog, R.id.reject_tv));
        }
        // Advances the fake clock by the full 60 seconds, bringing the countdown to zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(isShown(activity, "PkComingDialog"));
        // Only nonNumeric has a listener, so exactly one false is recorded.
        assertEquals(List.of(false), answers);
    }
}
