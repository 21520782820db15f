/*
 * Robolectric tests of the seeded student's class orders, run against the local backend reset to
 * its seed before each test. openTabs opens the my-orders hub and follows its class-order row into
 * MyClassActivity. It then waits until the four tab fragments have listed 6, 2, 1 and 1 orders.
 * The list, count, order, row and tab helpers find a tab's fragment by its class in TABS and read
 * its list. Tests act through rows and follow-up activities, deliver activity results by hand with
 * receiveResult, and check the backend's state through direct form posts.
 */
package com.zenritia.wind.activity;

import static com.zenritia.wind.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.demievil.library.RefreshLayout;
import com.elyb2018.aleka.R;
import com.zenritia.wind.entity.AllStudentOrder;
import com.zenritia.wind.TestLogin;
import com.zenritia.wind.TestUtil;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.fragment.order.AllClassOrderFragment;
import com.zenritia.wind.fragment.order.NeedCommentClassOrderFragment;
import com.zenritia.wind.fragment.order.NeedPayClassOrderFragment;
import com.zenritia.wind.fragment.order.NeedUseClassOrderFragment;

import backend.BackendServer;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The class-order tabs of the seeded student (id 1) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClassOrdersTest {
    /**
     * The index order matches the tab labels 全部, 待确认, 待使用 and 待评价; every helper that takes a tab
     * number indexes this array.
     */
    static final Class<?>[] TABS = {AllClassOrderFragment.class, NeedPayClassOrderFragment.class,
            NeedUseClassOrderFragment.class, NeedCommentClassOrderFragment.class};
    MyMainOrderActivity hub;
    /**
     * Kept so a result can be delivered back to the hub for the intent that opened the tabs.
     */
    Intent tabsIntent;
    MyClassActivity tabs;

    @Before
    public void seed() throws Exception {
        BackendServer.start();
        // reset restores the seeded orders, so each test sees the same six orders at first.
        BackendServer.reset();
        TestUtil.resetLocalBroadcasts();
        TestUtil.resetPicasso();
    }


    /** Asks the backend stand-in directly (form POST), as a second client would. */
    static String server(String service, String form) throws Exception {
        // Goes around the app, so assertions see what the backend holds rather than what a list
        // shows.
        return TestUtil.post("http://service.example/S/" + service, form);
    }

    static String classOrders(String type) throws Exception {
        // Lists orders of one type as the backend names them, for example all, needUse or
        // needComment, for sid 1.
        return server("DoGetStudentClassOrder", "action=get_myclassorder&sid=1&limit=1&type=" + type);
    }

    /** The "my orders" hub, then its class-order row. */
    MyClassActivity openTabs() {
        hub = Robolectric.buildActivity(MyMainOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyMainOrderActivity.class).putExtra("user", TestLogin.seededUser()))
                .setup().get();
        // The row starts MyClassActivity for a result; next takes that intent and checks its
        // class.
        hub.findViewById(R.id.myself_layout_main_quan).performClick();
        tabsIntent = next(hub, MyClassActivity.class);
        tabs = Robolectric.buildActivity(MyClassActivity.class, tabsIntent).setup().get();
        // 6, 2, 1 and 1 are the seeded counts of the all, to-confirm, to-use and to-comment tabs.
        waitFor(() -> count(0) == 6 && count(1) == 2 && count(2) == 1 && count(3) == 1);
        return tabs;
    }

    ListView list(int tab) {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            // A fragment is found by its exact class. If the pager has not created it, the loop
            // ends in an AssertionError.
            if (f.getClass() == TABS[tab]) return (ListView) f.getView().findViewById(R.id.fragment_content_listview);
        }
        throw new AssertionError("no tab " + tab);
    }

    int count(int tab) {
        HeaderViewListAdapter a = (HeaderViewListAdapter) list(tab).getAdapter();
        // -1 means there is no adapter yet, either before a first load or after a failed one. The
        // wrapped adapter counts only orders, not the footer.
        return a == null ? -1 : a.getWrappedAdapter().getCount();
    }

    AllStudentOrder order(int tab, int row) {
        // Without header views, the header adapter maps a row index straight to the wrapped
        // adapter's item.
        return (AllStudentOrder) list(tab).getAdapter().getItem(row);
    }

    /** The row of the given order as the list shows it. */
    View row(int tab, int soid) {
        ListView lv = list(tab);
        for (int i = 0; i < count(tab); i++) {
            if (order(tab, i).getSoid() == soid) {
                // A new row view is built with no view to reuse. So clicks on it reach the
                // listeners the adapter sets for that position, without the list being laid out.
                return lv.getAdapter().getView(i, null, lv);
            }
        }
        throw new AssertionError("no order " + soid + " in tab " + tab);
    }

    static Intent next(Activity a, Class<?> expected) {
        // getNextStartedActivityForResult removes the intent from the queue, so each started
        // activity is checked once.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    static boolean loadingShown() {
        // Only the most recently created dialog counts; the loading dialog is expected to be that
        // one.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void hubOpensTheListsAndEachTabListsItsOrders() {
        openTabs();
        assertEquals(1, ((User) tabsIntent.getSerializableExtra("user")).getId());
        hub.findViewById(R.id.myself_layout_my_main_order).performClick();
        assertEquals(1, ((User) next(hub, MyOrderActivity.class).getSerializableExtra("user")).getId());
        assertEquals(206, order(0, 0).getSoid());
        TabLayout labels = (TabLayout) tabs.findViewById(R.id.my_class_pageindicator);
        for (int i = 0; i < 4; i++) {
            assertEquals(new String[] {"全部", "待确认", "待使用", "待评价"}[i], labels.getTabAt(i).getText().toString());
        }
        // Order 205 awaits confirmation: its row shows the status and the price in class hours,
        // hides refund and offers confirmation.
        assertEquals("待确认", ((TextView) row(1, 205).findViewById(R.id.tv_my_order_status)).getText().toString());
        assertEquals("2课时", ((TextView) row(1, 205).findViewById(R.id.tv_order_list_item_order_price)).getText().toString());
        assertEquals(View.GONE, row(1, 205).findViewById(R.id.tv_apply_refund).getVisibility());
        assertEquals(View.VISIBLE, row(1, 205).findViewById(R.id.tv_confirm_buy).getVisibility());
        assertEquals(204, order(2, 0).getSoid());
        assertEquals(203, order(3, 0).getSoid());
        assertFalse(loadingShown());

        // Local broadcasts are delivered through a main-looper handler, so the looper is idled
        // before each check.
        LocalBroadcastManager.getInstance(tabs).sendBroadcast(new Intent("com.MyClassActivity.ShowDialogReceiver"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loadingShown());
        LocalBroadcastManager.getInstance(tabs).sendBroadcast(new Intent("com.MyClassActivity.CloseDialogReceiver"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loadingShown());
    }

    Fragment tab(int tab) {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == TABS[tab]) return f;
        }
        throw new AssertionError();
    }

    @Test
    public void pullToRefreshThenLoadMoreToTheEnd() throws Exception {
        openTabs();
        ((AllClassOrderFragment) tab(0)).onRefresh();
        // A pull refresh reloads page 1, so the count comes back to six.
        waitFor(() -> count(0) == 6);
        ListView lv = list(0);
        TextView more = (TextView) lv.findViewById(R.id.text_more);
        assertEquals("加载更多", more.getText().toString());
        RefreshLayout refresh = (RefreshLayout) tab(0).getView().findViewById(R.id.fragment_content_swipe_container);
        refresh.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // First visible 1, 6 visible and 7 items in all (six orders and the footer) means the
        // footer is on screen. That starts a load of page 2, which is past the end.
        refresh.onScroll(lv, 1, 6, 7);   // the user has scrolled to the footer: page 2 is past the end
        waitFor(() -> lv.findViewById(R.id.load_progress_bar).getVisibility() == View.GONE);
        // Scrolling to the footer again after the empty page must not start another load. The
        // footer now reads as finished and is disabled.
        refresh.onScroll(lv, 1, 6, 7);
        assertEquals("数据已加载完毕", more.getText().toString());
        assertEquals(View.VISIBLE, more.getVisibility());
        assertFalse(more.isEnabled());
        assertEquals(6, count(0));
    }

    @Test
    public void confirmingAnOrderRefreshesTheListsAndOpensBuyOk() throws Exception {
        openTabs();
        // Read from tab 1's first row. BuyOk must receive this number after order 206 is
        // confirmed, so that row has to be order 206.
        String orderNo = order(1, 0).getOrderNo();
        row(1, 206).findViewById(R.id.lay_enter_order_detail).performClick();
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                next(tabs, OrderDetailActivity.class)).setup().get();
        // This order's detail screen hides the pay-type row.
        assertEquals(View.GONE, detail.findViewById(R.id.rl_order_detail_pay_type).getVisibility());
        detail.findViewById(R.id.lay_order_detail_submit).performClick();
        waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        Intent buyOk = next(detail, BuyOkActivity.class);
        assertEquals(orderNo, buyOk.getStringExtra("order_no"));
        assertEquals("确认成功，已扣除2课时", ShadowToast.getTextOfLatestToast());
        // After confirming, 206 moves from to-confirm (2 down to 1) to to-use (1 up to 2). The all
        // tab keeps 6 rows, and its first row now has process status 2.
        waitFor(() -> count(1) == 1 && count(2) == 2 && count(0) == 6 && order(0, 0).getProcessStatus() == 2);
        assertTrue(classOrders("needUse").contains("\"soid\":206"));
    }

    @Test
    public void doneOrderCopyDeleteAndBookAgain() throws Exception {
        openTabs();
        // The last of the six rows in the all tab is the finished order 201.
        AllStudentOrder done = order(0, 5);
        assertEquals(201, done.getSoid());
        row(0, 201).findViewById(R.id.lay_enter_order_detail).performClick();
        Intent okIntent = next(tabs, OrderOkActivity.class);
        OrderOkActivity ok = Robolectric.buildActivity(OrderOkActivity.class, okIntent).setup().get();
        waitFor(() -> TestUtil.showsDownloadedImage(ok.findViewById(R.id.imageview_icon_order_ok))); // the coach's photo
        // A finished order offers no comment button, but it can be copied and deleted.
        assertEquals(View.GONE, ok.findViewById(R.id.tv_order_detail_comment).getVisibility());
        ok.findViewById(R.id.tv_order_ok_copy).performClick();
        assertEquals("成功复制订单号！", ShadowToast.getTextOfLatestToast());
        assertEquals(done.getOrderNo(), ((ClipboardManager) ok.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        ok.findViewById(R.id.tv_order_ok_delete_order).performClick();
        // Confirming the delete dialog finishes the screen, drops the all list to 5 rows and
        // removes 201 from the backend.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ok.isFinishing());
        waitFor(() -> count(0) == 5);
        assertFalse(classOrders("all").contains("\"soid\":201"));

        row(0, 203).findViewById(R.id.tv_confirm_buy).performClick();   // the order to comment
        Intent againIntent = next(tabs, OrderOkActivity.class);
        OrderOkActivity again = Robolectric.buildActivity(OrderOkActivity.class, againIntent).setup().get();
        // For order 203, which awaits a comment, delete is hidden and comment opens
        // OrderCommentActivity with type 1.
        assertEquals(View.GONE, again.findViewById(R.id.tv_order_ok_delete_order).getVisibility());
        again.findViewById(R.id.tv_order_detail_comment).performClick();
        Intent comment = shadowOf(again).getNextStartedActivity();
        assertEquals(OrderCommentActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals(1, comment.getIntExtra("type", 0));
        again.findViewById(R.id.tv_order_ok_again).performClick();
        assertEquals(300, shadowOf(again).getResultCode());
        // Robolectric does not pass results between activities built separately, so each result
        // code 300 is handed on by hand. The tabs screen then finishes with 300, and so does the
        // hub.
        shadowOf(tabs).receiveResult(againIntent, 300, null);
        assertTrue(tabs.isFinishing());
        assertEquals(300, shadowOf(tabs).getResultCode());
        shadowOf(hub).receiveResult(tabsIntent, 300, null);
        assertTrue(hub.isFinishing());
        assertEquals(300, shadowOf(hub).getResultCode());
    }

    @Test
    public void commentIsSavedAndLeavesNeedComment() throws Exception {
        openTabs();
        row(3, 203).findViewById(R.id.tv_order_comment).performClick();
        OrderCommentActivity c = Robolectric.buildActivity(OrderCommentActivity.class,
                shadowOf(tabs).getNextStartedActivity()).setup().get();
        ((RatingBar) c.findViewById(R.id.ratingBar_order_comment)).setRating(4);
        ((EditText) c.findViewById(R.id.editText_order_comment_content)).setText("教练讲得很清楚");
        c.findViewById(R.id.rl_order_comment_submit).performClick();
        waitFor(c::isFinishing);
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
        // The to-comment tab empties, and the all tab's fourth row gets process status 4.
        waitFor(() -> count(3) == 0 && order(0, 3).getProcessStatus() == 4);
        // Comments are read back from the backend for tid 1; they carry the star level, the
        // student's nickname and the text.
        String comments = server("DoGetStudentComment", "action=getComments&tid=1&type=all&limit=1");
        assertTrue(comments.contains("\"starlevel\":4,\"studentName\":\"小明\""));
        assertTrue(comments.contains("教练讲得很清楚"));
        assertFalse(classOrders("needComment").contains("203"));
    }

    /** CashBackActivity for the order, started from BuyOk's "查看订单" and ApplyCashBack's refund button. */
    CashBackActivity refundForm(AllStudentOrder o) {
        // BuyOkActivity is opened directly with the order, the seeded user and the order's number
        // and times, rather than through a confirmation; pay is empty.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BuyOkActivity.class)
                .putExtra("ALL_STUDENT_ORDER", o).putExtra("USER", TestLogin.seededUser()).putExtra("order_no", o.getOrderNo())
                .putExtra("order_time", o.getOrderTime()).putExtra("time", o.getSotime()).putExtra("pay", "");
        BuyOkActivity buyOk = Robolectric.buildActivity(BuyOkActivity.class, i).setup().get();
        buyOk.findViewById(R.id.tv_view_order).performClick();
        ApplyCashBackActivity view = Robolectric.buildActivity(ApplyCashBackActivity.class,
                next(buyOk, ApplyCashBackActivity.class)).setup().get();
        // The refund button is pressed only after the screen's image has loaded.
        waitFor(() -> TestUtil.showsDownloadedImage(view.findViewById(R.id.imageview_icon_apply_cash_back)));
        view.findViewById(R.id.tv_refund_confirm).performClick();
        return Robolectric.buildActivity(CashBackActivity.class, next(view, CashBackActivity.class)).setup().get();
    }

    @Test
    public void refundChainWithReason() throws Exception {
        openTabs();
        // Tab 2's only order is 204, the one the backend must drop further down.
        CashBackActivity form = refundForm(order(2, 0));
        waitFor(() -> TestUtil.showsDownloadedImage(form.findViewById(R.id.imageview_icon_cash_back)));
        View bar = form.findViewById(R.id.rl_refund_submit);
        assertTrue(bar.getBottom() <= ((View) bar.getParent()).getHeight()); // on the screen, below the scrolled form
        form.findViewById(R.id.lay_refund_reason).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        // The reason picker is started for a result with request code 1000.
        assertEquals(1000, pick.requestCode);
        CashBackReasonActivity reasons = Robolectric.buildActivity(CashBackReasonActivity.class, pick.intent).setup().get();
        // Ticking the second reason unticks the first, so the reasons act as a single choice.
        reasons.findViewById(R.id.checkbox_cashback_reason_one).performClick();
        reasons.findViewById(R.id.checkbox_cashback_reason_two).performClick();
        assertFalse(((CheckBox) reasons.findViewById(R.id.checkbox_cashback_reason_one)).isChecked());
        reasons.findViewById(R.id.rl_refund_reason_submit).performClick();
        assertEquals(6000, shadowOf(reasons).getResultCode());
        // The picker's result code 6000 is passed to the form by hand, with no data intent.
        shadowOf(form).receiveResult(pick.intent, 6000, null);
        ((EditText) form.findViewById(R.id.editText_cash_back_content)).setText("临时出差");
        form.findViewById(R.id.rl_refund_submit).performClick();
        waitFor(form::isFinishing);
        assertEquals("退款申请已提交", ShadowToast.getTextOfLatestToast());
        // A submitted refund removes 204 from the backend's full list.
        assertFalse(classOrders("all").contains("\"soid\":204"));
    }

    @Test
    public void refundWithoutReasonOrAmountIsRefused() throws Exception {
        openTabs();
        AllStudentOrder o = order(2, 0);
        CashBackActivity form = refundForm(o);
        form.findViewById(R.id.lay_refund_reason).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        CashBackReasonActivity reasons = Robolectric.buildActivity(CashBackReasonActivity.class, pick.intent).setup().get();
        reasons.findViewById(R.id.rl_refund_reason_submit).performClick();   // nothing ticked
        // Submitting the picker with nothing ticked cancels it.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reasons).getResultCode());
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        form.findViewById(R.id.rl_refund_submit).performClick();
        // The form refuses with a toast whose text is empty.
        assertEquals("", ShadowToast.getTextOfLatestToast());

        o.setOrderPrice("");
        CashBackActivity noAmount = refundForm(o);
        // A result with code 3000 is delivered to the form before submitting. With the price
        // emptied, the form reports a wrong amount and stays open.
        shadowOf(noAmount).receiveResult(new Intent(noAmount, CashBackReasonActivity.class), 3000, null);
        noAmount.findViewById(R.id.rl_refund_submit).performClick();
        waitFor(() -> "退款金额有误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(noAmount.isFinishing());
        // The order stays in the backend's to-use list.
        assertTrue(classOrders("needUse").contains("\"soid\":204"));
    }

    @Test
    public void cancelClosesTheOrderAndBookAgainClosesTheTabs() throws Exception {
        openTabs();
        row(0, 205).findViewById(R.id.tv_order_cancel).performClick();
        // The cancel dialog's confirm closes order 205: the all tab drops to 5 and the to-confirm
        // tab drops to 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count(0) == 5 && count(1) == 1);
        assertFalse(classOrders("all").contains("\"soid\":205"));
        // Apply-again on order 202 finishes the tabs screen with result 300, like book-again from
        // OrderOkActivity.
        row(0, 202).findViewById(R.id.tv_apply_again).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tabs.isFinishing());
        assertEquals(300, shadowOf(tabs).getResultCode());
    }

    @Test
    public void anotherAppsBroadcastsCloseNoOrder() throws Exception {
        openTabs();
        for (String action : new String[] {"com.all.class.DeleteReceiver", "com.needpay.class.DeleteReceiver",
                "com.needuse.class.DeleteReceiver", "com.needcomment.class.DeleteReceiver"}) {
            // Sent as global broadcasts using the actions the tabs use for local ones; order 205
            // must survive them.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra("soid", 205));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The half-second sleep gives any request they started time to reach the backend before it
        // is checked.
        Thread.sleep(500);
        assertTrue(classOrders("all").contains("\"soid\":205"));
    }

    @Test
    public void reopenedTabsLoadTheFirstTabAgain() {
        openTabs();
        ((ViewPager) tabs.findViewById(R.id.my_class_viewpager)).setCurrentItem(2);
        // defaultTab is static and follows the page shown, so page 2 gives 3; opening the tabs
        // again sets it back to 1.
        assertEquals(3, MyClassActivity.defaultTab);
        openTabs();
        assertEquals(1, MyClassActivity.defaultTab);
    }

    @Test
    public void listsToastWhenTheServerIsDown() {
        // With the backend stopped, the first loads fail, the all tab keeps no adapter, and a
        // network-failure toast is shown.
        BackendServer.stop();
        tabs = Robolectric.buildActivity(MyClassActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyClassActivity.class).putExtra("user", TestLogin.seededUser()))
                .setup().get();
        waitFor(() -> "网络链接失败，请查看网络设置".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, count(0));
    }

    /** The tab's page counter (the page its next load-more asks for, less one). */
    static int page(Fragment f) throws Exception {
        // NeedUseClassOrderFragment names its counter pageIndex, while the other tabs name it
        // page.
        java.lang.reflect.Field p = f.getClass().getDeclaredField(f instanceof NeedUseClassOrderFragment ? "pageIndex" : "page");
        p.setAccessible(true);
        return p.getInt(f);
    }

    @Test
    public void aLoadMoreThatFailsOnTheNetworkAsksForThatPageAgain() throws Exception {
        openTabs();
        BackendServer.stop();
        // A load-more on each tab while the backend is down gives four toasts, one per failure.
        for (int i = 0; i < 4; i++) ((RefreshLayout.OnLoadListener) tab(i)).onLoad();
        waitFor(() -> ShadowToast.shownToastCount() == 4);
        for (int i = 0; i < 4; i++) {
            // The counter stays at 1, so the next load-more asks for page 2 again. The footer
            // returns to its idle state, and no loading dialog is left.
            assertEquals(1, page(tab(i)));
            assertEquals(View.VISIBLE, list(i).findViewById(R.id.text_more).getVisibility());
            assertEquals(View.GONE, list(i).findViewById(R.id.load_progress_bar).getVisibility());
        }
        assertFalse(loadingShown());
    }

    @Test
    public void aTabViewMadeAgainHasOneFooterAndShowsTheFirstPage() throws Exception {
        openTabs();
        server("DoGetStudentClassOrder", "action=close&sid=1&soid=205");   // the lists show it after a reload
        FragmentManager fm = tabs.getSupportFragmentManager();
        for (int i = 0; i < 4; i++) {
            Fragment f = tab(i);
            ((RefreshLayout.OnLoadListener) f).onLoad();   // page 2: past the end
            waitFor(() -> f.getView().findViewById(R.id.load_progress_bar).getVisibility() == View.GONE);
            fm.beginTransaction().detach(f).commitNow();   // as a FragmentPagerAdapter does with a page out of reach, then back
            fm.beginTransaction().attach(f).commitNow();
            // Detaching and attaching recreates the fragment's view, which must still carry
            // exactly one footer.
            assertEquals(1, list(i).getFooterViewsCount());
        }
        // The recreated views load page 1 again, which no longer holds 205: 5 in the all tab and 1
        // to confirm.
        waitFor(() -> count(0) == 5 && count(1) == 1);
    }

    @Test
    public void requestsFailingAfterTheScreenIsClosedDoNotCrash() throws Exception {
        // The controller is kept so it can drive the screen through pause, stop and destroy later.
        ActivityController<MyClassActivity> screen = Robolectric.buildActivity(MyClassActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyClassActivity.class).putExtra("user", TestLogin.seededUser())).setup();
        tabs = screen.get();
        waitFor(() -> count(0) == 6 && count(1) == 2 && count(2) == 1 && count(3) == 1);
        BackendServer.stop();
        CountDownLatch left = new CountDownLatch(1);
        AtomicInteger answered = new AtomicInteger();
        // After the backend stops, a server bound to the same host and port 80 takes the app's
        // requests.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getByName("service.example"), 80), 0);
        // Each request is held until the screen has been destroyed, then answered with status 500
        // and no body.
        slow.createContext("/", x -> {   // a server error, once the user has left the screen
            try {
                left.await();
            } catch (InterruptedException e) {
                return;
            }
            x.sendResponseHeaders(500, -1);
            x.close();
            answered.incrementAndGet();
        });
        // A cached pool lets all eight requests wait on the latch at once. With the server's
        // default single dispatcher, the first blocked handler would hold up the rest.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        try {
            for (String tab : new String[] {"all", "needpay", "needuse", "needcomment"}) {
                // Four local close broadcasts and four refreshes make the eight requests counted
                // below.
                LocalBroadcastManager.getInstance(tabs).sendBroadcast(new Intent("com." + tab + ".class.DeleteReceiver").putExtra("soid", 205));
            }
            for (int i = 0; i < 4; i++) ((SwipeRefreshLayout.OnRefreshListener) tab(i)).onRefresh();
            shadowOf(Looper.getMainLooper()).idle();   // the close requests go out
            // The screen is destroyed before any answer arrives; only then is the latch released.
            screen.pause().stop().destroy();
            left.countDown();
            waitFor(() -> answered.get() == 8);
            // After all eight failures, a short sleep and an idle run their callbacks, which must
            // show no toast.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            slow.stop(0);
        }
    }
}
