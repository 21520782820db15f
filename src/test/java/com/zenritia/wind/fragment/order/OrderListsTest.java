/*
 * Exercises the order tabs of MyOrderActivity against BackendServer under Robolectric. open()
 * starts the activity with the seeded user and waits until the four tab fragments hold their first
 * pages of 10, 3, 3 and 3 rows. The static helpers find a tab by class, unwrap its ListView's
 * HeaderViewListAdapter, and search rows by soid or processStatus. Tests click row buttons,
 * confirm dialogs, and call the fragments' onLoad and onRefresh directly. Tests that stop
 * BackendServer to force failures restart it in a finally block.
 */
package com.zenritia.wind.fragment.order;

import static com.zenritia.wind.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import com.demievil.library.RefreshLayout;
import com.elyb2018.aleka.R;
import com.zenritia.wind.TestUtil;
import com.zenritia.wind.activity.ApplyCashBackActivity;
import com.zenritia.wind.activity.CashBackActivity;
import com.zenritia.wind.activity.MyMainOrderActivity;
import com.zenritia.wind.activity.MyOrderActivity;
import com.zenritia.wind.activity.OrderCommentActivity;
import com.zenritia.wind.activity.OrderDetailActivity;
import com.zenritia.wind.activity.OrderOkActivity;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.TestLogin;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The ordinary-order tabs of MyOrderActivity against the backend stand-in (student 1's seeded orders). */
@RunWith(RobolectricTestRunner.class)
public class OrderListsTest {

    /**
     * Assigned by each test; JUnit builds a new instance per test, so no value carries over.
     */
    MyOrderActivity activity;

    @Before
    public void setUp() throws Exception {
        // Here start runs before every test, unlike the once-per-class start in
        // PhoneRegsterActivityTest.
        BackendServer.start();
        BackendServer.reset();
        TestUtil.resetLocalBroadcasts();
        TestUtil.resetPicasso();
    }


    public static MyOrderActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOrderActivity.class).putExtra("user", TestLogin.seededUser());
        MyOrderActivity activity = Robolectric.buildActivity(MyOrderActivity.class, intent).setup().get();
        // rows() is -1 while a tab has no adapter, so this wait holds until every tab has an
        // adapter and its expected count.
        waitFor(() -> rows(tab(activity, AllOrderFragment.class)) == 10 && rows(tab(activity, NeedPayOrderFragment.class)) == 3
                && rows(tab(activity, NeedUseOrderFragment.class)) == 3 && rows(tab(activity, NeedCommentOrderFragment.class)) == 3);
        return activity;
    }

    public static <T extends Fragment> T tab(MyOrderActivity activity, Class<T> type) {
        // The search uses the fragment manager's list rather than pager positions, and the first
        // fragment of the class wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no tab " + type);
    }

    public static ListView list(Fragment tab) {
        return (ListView) tab.getView().findViewById(R.id.fragment_content_listview);
    }

    public static BaseAdapter adapter(Fragment tab) {
        // The list's adapter is a HeaderViewListAdapter because of the load-more footer, and
        // unwrapping it gives the fragment's own adapter, whose count excludes the footer.
        HeaderViewListAdapter a = (HeaderViewListAdapter) list(tab).getAdapter();
        return a == null ? null : (BaseAdapter) a.getWrappedAdapter();
    }

    public static int rows(Fragment tab) {
        // -1 marks a tab whose list has no adapter yet, so it can never equal an expected row
        // count.
        return adapter(tab) == null ? -1 : adapter(tab).getCount();
    }

    /** A fresh row of the tab's list for the order soid, its buttons wired as the list shows them. */
    public static View row(Fragment tab, int soid) {
        BaseAdapter a = adapter(tab);
        for (int i = 0; i < a.getCount(); i++) {
            // The scan is linear and takes the first match, and getView with a null convertView
            // inflates a new row each call.
            if (((AllStudentOrder) a.getItem(i)).getSoid() == soid) return a.getView(i, null, list(tab));
        }
        throw new AssertionError("no order " + soid);
    }

    /** The first listed order of the tab in that processStatus. */
    public static int soid(Fragment tab, int status) {
        BaseAdapter a = adapter(tab);
        for (int i = 0; i < a.getCount(); i++) {
            // Adapter order decides which order is returned; status 4 rows show 已完成 in the first
            // test.
            if (((AllStudentOrder) a.getItem(i)).getProcessStatus() == status) return ((AllStudentOrder) a.getItem(i)).getSoid();
        }
        throw new AssertionError("no order in state " + status);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    public static void confirmDialog() {
        // The latest alert dialog is the confirmation opened by the previous click, and pressing
        // its positive button runs the app's confirm handler.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void eachTabListsItsStateAndTheLoadingDialogCloses() {
        activity = open();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.my_order_viewpager);
        assertEquals("待付款", pager.getAdapter().getPageTitle(1));
        View unpaid = row(tab(activity, NeedPayOrderFragment.class), 110);
        assertEquals("待付款", text(unpaid, R.id.tv_my_order_status));
        assertTrue(text(unpaid, R.id.tv_order_list_item_order_price).startsWith("¥"));
        // An unpaid row offers the buy button and hides delete.
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.tv_confirm_buy).getVisibility());
        assertEquals(View.GONE, unpaid.findViewById(R.id.tv_order_delete).getVisibility());
        assertEquals("待使用", text(row(tab(activity, NeedUseOrderFragment.class), 106), R.id.tv_my_order_status));
        assertEquals("待评价", text(row(tab(activity, NeedCommentOrderFragment.class), 103), R.id.tv_my_order_status));
        assertEquals("已完成", text(row(tab(activity, AllOrderFragment.class), soid(tab(activity, AllOrderFragment.class), 4)), R.id.tv_my_order_status));
        // The loading dialog is closed once all tabs have loaded, and the local broadcast below
        // reopens it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.MyOrderActivity.ShowDialogReceiver"));
        // LocalBroadcastManager.sendBroadcast delivers through a main-looper handler, so idling
        // the looper runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadMoreToTheEndThenPullToRefresh() {
        activity = open();
        AllOrderFragment all = tab(activity, AllOrderFragment.class);
        TextView more = (TextView) list(all).findViewById(R.id.text_more);
        more.performClick();
        // The second page adds one order, so the all tab goes from 10 to 11 rows.
        waitFor(() -> rows(all) == 11);
        all.onLoad();
        // Another load returns nothing more and sets noMoreData.
        waitFor(() -> all.noMoreData);
        // A load after the end leaves the footer disabled with its end text, as the asserts check.
        all.onLoad();
        assertEquals("数据已加载完毕", more.getText().toString());
        assertEquals(View.VISIBLE, more.getVisibility());
        assertFalse(more.isEnabled());
        all.onRefresh();
        // Refreshing goes back to page 1 with 10 rows and re-enables the footer.
        waitFor(() -> rows(all) == 10);
        assertEquals("加载更多", more.getText().toString());
        assertTrue(more.isEnabled());
    }

    @Test
    public void cancelAnUnpaidOrderClosesItOnTheServer() {
        activity = open();
        NeedPayOrderFragment needPay = tab(activity, NeedPayOrderFragment.class);
        AllOrderFragment all = tab(activity, AllOrderFragment.class);
        row(needPay, 110).findViewById(R.id.tv_order_cancel).performClick();
        confirmDialog();
        // Cancelling order 110 drops it from the unpaid tab (3 to 2) and from the all tab (10 to
        // 9), and the refresh confirms that the server agrees.
        waitFor(() -> rows(needPay) == 2 && rows(all) == 9);
        needPay.onRefresh();
        waitFor(() -> rows(needPay) == 2);
    }

    @Test
    public void anotherAppsBroadcastsCloseNoOrder() throws Exception {
        activity = open();
        for (String action : new String[] {"com.all.DeleteReceiver", "com.needpay.DeleteReceiver", "com.needuse.DeleteReceiver",
                "com.needcomment.DeleteReceiver"}) {
            // These use the global broadcast path, not LocalBroadcastManager, with the receivers'
            // action names and order 110.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra("soid", 110));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The pause gives any request that was triggered time to reach the server before it is
        // queried directly.
        Thread.sleep(500);
        assertTrue(TestUtil.post("http://service.example/x/DoGetStudentOrder",
                "action=get_myorder&sid=1&type=needPay&limit=1&perPageNo=50").contains("\"soid\":110"));
    }

    @Test
    public void deleteAFinishedOrder() {
        activity = open();
        AllOrderFragment all = tab(activity, AllOrderFragment.class);
        row(all, soid(all, 4)).findViewById(R.id.tv_order_delete).performClick();
        confirmDialog();
        waitFor(() -> rows(all) == 9);
        all.onRefresh();
        waitFor(() -> rows(all) == 10); // page 1 first: a load-more sent beside the refresh races it
        // After the delete the all tab holds 10 orders in total, so loading more reaches the end
        // without adding rows.
        all.onLoad();
        waitFor(() -> all.noMoreData);
        assertEquals(10, rows(all));
    }

    @Test
    public void rowButtonsOpenTheirScreens() {
        activity = open();
        row(tab(activity, NeedPayOrderFragment.class), 111).findViewById(R.id.lay_enter_order_detail).performClick();
        // The detail screen is started for a result, so it is read with
        // getNextStartedActivityForResult, and it carries the tapped order.
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(111, ((AllStudentOrder) detail.getSerializableExtra("ALL_STUDENT_ORDER")).getSoid());

        View toUse = row(tab(activity, NeedUseOrderFragment.class), 106);
        toUse.findViewById(R.id.tv_apply_refund).performClick();
        // On a to-use row, the refund button and the detail area open different screens,
        // CashBackActivity and ApplyCashBackActivity.
        assertEquals(CashBackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        toUse.findViewById(R.id.lay_enter_order_detail).performClick();
        assertEquals(ApplyCashBackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View toComment = row(tab(activity, NeedCommentOrderFragment.class), 103);
        toComment.findViewById(R.id.tv_order_comment).performClick();
        Intent comment = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderCommentActivity.class.getName(), comment.getComponent().getClassName());
        // The -1 default shows that the "type" extra is really set to 0.
        assertEquals(0, comment.getIntExtra("type", -1));
        toComment.findViewById(R.id.lay_enter_order_detail).performClick();
        assertEquals(4, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("ORDER_STATUS", 0));

        AllOrderFragment all = tab(activity, AllOrderFragment.class);
        row(all, soid(all, 4)).findViewById(R.id.lay_enter_order_detail).performClick();
        Intent ok = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(OrderOkActivity.class.getName(), ok.getComponent().getClassName());
        // A finished order's detail opens OrderOkActivity with ORDER_STATUS 5, not the detail
        // screen.
        assertEquals(5, ok.getIntExtra("ORDER_STATUS", 0));
    }

    @Test
    public void bookAgainClosesTheOrdersWithResult300() {
        MyMainOrderActivity hub = Robolectric.buildActivity(MyMainOrderActivity.class,
                new Intent().putExtra("user", TestLogin.seededUser())).setup().get();
        hub.findViewById(R.id.myself_layout_my_main_order).performClick();
        // The hub starts MyOrderActivity for a result, and that intent is reused so the order
        // screen is built as the app builds it.
        Intent started = shadowOf(hub).getNextStartedActivityForResult().intent;
        assertEquals(MyOrderActivity.class.getName(), started.getComponent().getClassName());
        activity = Robolectric.buildActivity(MyOrderActivity.class, started).setup().get();
        waitFor(() -> rows(tab(activity, NeedCommentOrderFragment.class)) == 3);
        row(tab(activity, NeedCommentOrderFragment.class), 104).findViewById(R.id.tv_apply_again).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(300, shadowOf(activity).getResultCode());
        // Feeding result 300 back to the hub must make the hub finish too.
        shadowOf(hub).receiveResult(started, 300, null);
        assertTrue(hub.isFinishing());
    }

    @Test
    public void networkFailureShowsTheToast() {
        activity = open();
        // With the server stopped, the refresh fails, and the finally block restarts the server
        // even if the wait times out.
        BackendServer.stop();
        try {
            tab(activity, NeedUseOrderFragment.class).onRefresh();
            waitFor(() -> "网络链接失败，请查看网络设置".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            try {
                BackendServer.start();
            } catch (Exception e) {
                // start declares Exception, and the test method does not, so the failure is
                // rethrown as an AssertionError.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void aFailedLoadMoreSkipsNoPageAndLeavesTheFooterUsableAndTheDialogClosed() throws Exception {
        activity = open();
        AllOrderFragment all = tab(activity, AllOrderFragment.class);
        BackendServer.stop();
        try {
            // The RefreshLayout.OnLoadListener cast applies to every fragment, and four toasts
            // mean one failure for each tab.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) ((RefreshLayout.OnLoadListener) f).onLoad();
            waitFor(() -> ShadowToast.shownToastCount() == 4);
        } finally {
            BackendServer.start();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After the failures the loading dialog is closed, and each footer is back to its text
        // with its spinner hidden.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertEquals(View.VISIBLE, list(f).findViewById(R.id.text_more).getVisibility());
            assertEquals(View.GONE, list(f).findViewById(R.id.load_progress_bar).getVisibility());
        }
        // pageIndex stays 1, so the failed load skipped no page, and the next footer click still
        // brings page 2 and 11 rows.
        assertEquals(1, tab(activity, NeedCommentOrderFragment.class).pageIndex);
        list(all).findViewById(R.id.text_more).performClick();
        waitFor(() -> rows(all) == 11);
    }

    @Test
    public void aRecreatedTabViewHasOneFooterAndShowsThePageOne() {
        activity = open();
        AllOrderFragment all = tab(activity, AllOrderFragment.class);
        all.onLoad();
        waitFor(() -> rows(all) == 11);
        FragmentManager fm = activity.getSupportFragmentManager();
        // The fragment list is copied before the loop, because each transaction can change the
        // live list.
        for (Fragment f : new ArrayList<>(fm.getFragments())) {
            fm.beginTransaction().detach(f).commitNow();
            fm.beginTransaction().attach(f).commitNow();
            // Detaching and reattaching rebuilds each tab's view, and exactly one footer shows the
            // footer is not added twice.
            assertEquals(1, list(f).getFooterViewsCount());
        }
        // The rebuilt all tab shows page one again, 10 rows, although 11 rows had been loaded
        // before.
        waitFor(() -> rows(all) == 10);
    }

    @Test
    public void aLoadFailingAfterTheScreenClosedDoesNotCrash() throws Exception {
        ActivityController<MyOrderActivity> screen = Robolectric.buildActivity(MyOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyOrderActivity.class).putExtra("user", TestLogin.seededUser())).setup();
        waitFor(() -> rows(tab(screen.get(), NeedCommentOrderFragment.class)) == 3 && rows(tab(screen.get(), AllOrderFragment.class)) == 10);
        BackendServer.stop();
        try {
            // Every tab refreshes with the server down, and the screen is destroyed before the
            // failures arrive; the test passes if the later callbacks throw nothing.
            for (Fragment f : screen.get().getSupportFragmentManager().getFragments()) ((SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
            screen.get().finish();
            screen.pause().stop().destroy();
            // The sleep and the looper idle let the failed requests' callbacks run after the
            // destroy.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            BackendServer.start();
        }
    }

    /** OrderFragment, hosted by nothing in the app, on MyOrderActivity's content: its list, paging and dialog. */
    @Test
    public void theOrderFragmentListsPagesAndClosesItsDialogOnFailure() throws Exception {
        activity = open();
        // OrderFragment gets "type" 1 in its arguments and is added over the activity's content
        // view.
        OrderFragment orders = new OrderFragment();
        Bundle args = new Bundle();
        args.putInt("type", 1);
        orders.setArguments(args);
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().add(android.R.id.content, orders).commitNow();
        // The first load must both fill 10 rows and close the dialog.
        waitFor(() -> rows(orders) == 10 && !ShadowDialog.getLatestDialog().isShowing());
        orders.onLoad();
        waitFor(() -> rows(orders) == 11);
        BackendServer.stop();
        try {
            fm.beginTransaction().detach(orders).commitNow();
            fm.beginTransaction().attach(orders).commitNow();
            // With the server down, reattaching reloads and shows the dialog at once; the failure
            // toast then closes it, and the list keeps one footer.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            waitFor(() -> "网络链接失败，请查看网络设置".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(1, list(orders).getFooterViewsCount());
        } finally {
            BackendServer.start();
        }
    }
}
