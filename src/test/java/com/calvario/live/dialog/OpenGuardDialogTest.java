/*
 * Tests the guard purchase dialog against ChatServer. It checks that the three packages load and
 * that a tap selects one and updates the total. It also checks that buying reports the new end
 * time and closes the dialog, that a refusal shows the server's message and keeps the dialog, and
 * that buying with nothing selected asks for a package. ChatServer gives user 20001 5000 gold and
 * user 20002 only 100, which decides success or refusal.
 */
package com.calvario.live.dialog;

import static com.calvario.live.dialog.DialogTestSupport.idleUntil;
import static com.calvario.live.dialog.DialogTestSupport.isShown;
import static com.calvario.live.dialog.DialogTestSupport.signedIn;
import static com.calvario.live.dialog.DialogTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calvario.live.R;
import com.calvario.live.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenGuardDialogTest {
    /**
     * Each listener call adds its first argument, the end time text.
     */
    private final List<Object> endTimes = new ArrayList<>();

    private OpenGuardDialog openLoaded(BaseActivity activity, String guardEndTime) throws Exception {
        OpenGuardDialog dialog = OpenGuardDialog.newInstance(activity, "小鹿", 1, guardEndTime);
        dialog.setListener(objs -> endTimes.add(objs[0]));
        // The view must exist before list() is read; three children means all of ChatServer's
        // packages are bound.
        idleUntil(() -> dialog.getView() != null && list(dialog).getChildCount() == 3);
        return dialog;
    }

    private static RecyclerView list(OpenGuardDialog dialog) {
        return (RecyclerView) dialog.getView().findViewById(R.id.guard_list_rv);
    }

    private static int colourOf(View item) {
        // The cast holds because the adapter's setBackgroundColor leaves a ColorDrawable as each
        // row's background.
        return ((ColorDrawable) item.getBackground()).getColor();
    }

    @Test
    public void buysTheSelectedPackage() throws Exception {
        BaseActivity activity = signedIn("20001");
        OpenGuardDialog dialog = openLoaded(activity, "2027-01-01 00:00:00");
        assertEquals("守护 小鹿（已开通，2027-01-01 00:00:00 到期）", text(dialog, R.id.actor_name_tv));
        // Before any tap the total is expected to show 1000 gold.
        assertEquals("合计：1000 金币", text(dialog, R.id.total_money_tv));

        // Each row's child is the TextView itself, so this click reaches the adapter's listener.
        list(dialog).getChildAt(0).performClick();
        // Row colours change only when the rows are rebound after notifyDataSetChanged, so this
        // polls.
        idleUntil(() -> colourOf(list(dialog).getChildAt(0)) != colourOf(list(dialog).getChildAt(1)));
        assertEquals("300", ((TextView) list(dialog).getChildAt(0)).getText().toString());
        assertEquals(colourOf(list(dialog).getChildAt(1)), colourOf(list(dialog).getChildAt(2)));
        assertEquals("合计：300 金币", text(dialog, R.id.total_money_tv));

        // User 20001 holds 5000 gold, so the 300-gold package is affordable and leaves 4700.
        dialog.getView().findViewById(R.id.become_now_tv).performClick();
        idleUntil(() -> !endTimes.isEmpty());
        // The server reads only userId, AnchorId and shId, so the caller's 2027 end time plays no
        // part. With no earlier guard for this user, the end is now plus the package's 7 days.
        // LocalDate's yyyy-MM-dd is the prefix of the server's yyyy-MM-dd HH:mm:ss.
        assertTrue(((String) endTimes.get(0)).startsWith(LocalDate.now().plusDays(7).toString()));
        assertEquals("开通守护成功", ShadowToast.getTextOfLatestToast());
        // The latest dialog being a ProgressDialog shows the loading dialog was used, and it must
        // be hidden again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(isShown(activity, "OpenGuardDialog"));
    }

    @Test
    public void refusalShowsTheServersMessageAndCloseIconCloses() throws Exception {
        BaseActivity activity = signedIn("20002");
        OpenGuardDialog dialog = openLoaded(activity, null);
        assertEquals("守护 小鹿", text(dialog, R.id.actor_name_tv));
        // User 20002's 100 gold is below even the cheapest package's 300, so the server refuses
        // and takes nothing.
        dialog.getView().findViewById(R.id.become_now_tv).performClick();
        // The toast text is the server's m_strMessage, not a client-side string.
        idleUntil(() -> "金币不足".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(endTimes.isEmpty());
        assertTrue(isShown(activity, "OpenGuardDialog"));

        dialog.getView().findViewById(R.id.close_iv).performClick();
        // Dismissal is a fragment transaction and runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(isShown(activity, "OpenGuardDialog"));
    }

    @Test
    public void nothingSelectedAsksForAPackageAndTapOutsideCloses() {
        BaseActivity activity = signedIn("20001");
        // No wait here: the list answer is posted to the main looper and only runs on idle, so
        // nothing is selected when buy is tapped.
        OpenGuardDialog dialog = OpenGuardDialog.newInstance(activity, "小鹿", 1, null);
        // Creates the view without idling the looper, which would let the list answer in.
        activity.getSupportFragmentManager().executePendingTransactions();
        dialog.getView().findViewById(R.id.become_now_tv).performClick();
        assertEquals("请选择要开通的守护", ShadowToast.getTextOfLatestToast());

        dialog.getView().findViewById(R.id.content_rl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(isShown(activity, "OpenGuardDialog"));
    }
}
