/*
 * Tests the incoming invitation dialog. It checks the texts and downloaded head, that accept and
 * reject pass true and false to the listener and close the dialog, and that with no head URL it
 * shows the default image and rejects itself when its 30-second countdown ends.
 */
package com.calvario.live.dialog;

import static com.calvario.live.dialog.DialogTestSupport.idleUntil;
import static com.calvario.live.dialog.DialogTestSupport.isShown;
import static com.calvario.live.dialog.DialogTestSupport.showsServedHead;
import static com.calvario.live.dialog.DialogTestSupport.signedIn;
import static com.calvario.live.dialog.DialogTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.calvario.live.R;
import com.calvario.live.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkComingDialogTest {
    /**
     * Fresh for every test, since JUnit makes a new instance per test method.
     */
    private final List<Object> answers = new ArrayList<>();

    private LinkComingDialog open(BaseActivity activity, String head) {
        LinkComingDialog dialog = LinkComingDialog.newInstance(activity, "小鹿", head);
        // Keeps only each callback's first argument, the answer.
        dialog.setListener(objs -> answers.add(objs[0]));
        // Runs the pending fragment transaction so the dialog's view exists before its texts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void showsTheRequestAndAnswersAcceptOrReject() throws Exception {
        BaseActivity activity = signedIn("20001");
        String headUrl = DialogTestSupport.SERVER.appBaseUrl().replace("/app/", "/img/head.png");
        LinkComingDialog dialog = open(activity, headUrl);
        assertEquals("小鹿 邀请你连麦", text(dialog, R.id.coming_from_tv));
        assertEquals("小鹿", text(dialog, R.id.nick_tv));
        assertEquals("拒绝(30)", text(dialog, R.id.reject_tv));
        // The head comes from a download thread, so this polls instead of idling once.
        idleUntil(() -> showsServedHead(dialog));

        dialog.getView().findViewById(R.id.accept_tv).performClick();
        // A second dialog on the same activity, so the reject path is checked after the accept
        // path.
        LinkComingDialog second = open(activity, headUrl);
        second.getView().findViewById(R.id.reject_tv).performClick();
        // Lets the dismissal transaction run before isShown is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, false), answers);
        assertFalse(isShown(activity, "LinkComingDialog"));
    }

    @Test
    public void withoutHeadShowsDefaultAndRejectsItselfAtZero() {
        BaseActivity activity = signedIn("20001");
        LinkComingDialog dialog = open(activity, null);
        assertEquals(R.drawable.default_head_img, shadowOf(((ImageView) dialog.getView().findViewById(R.id.head_iv)).getDrawable())
                .getCreatedFromResId());

        // This idleFor advances the looper's fake clock, so 29 countdown seconds pass at once: 30
        // − 29 leaves 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("拒绝(1)", text(dialog, R.id.reject_tv));
        assertTrue(isShown(activity, "LinkComingDialog"));
        assertTrue(answers.isEmpty());
        // The last second brings the countdown to zero, where the dialog is expected to close and
        // report false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(isShown(activity, "LinkComingDialog"));
        assertEquals(List.of(false), answers);
    }
}
