/*
 * Pays orders and buys class hours against BackendServer. Order tests open MyOrderActivity through
 * OrderListsTest, press a need-pay row's pay button, and build OrderDetailActivity from the
 * started intent. The row counts of the need-pay and need-use tabs after a reload show how the
 * server moved the order. Charge tests build MyChargeActivity for the seeded user and read student
 * 1's charges back from the server, taking the highest id as the newest. PayTask.payNext, called
 * before a click, makes that payment go through.
 */
package com.zenritia.wind.activity;

import static com.zenritia.wind.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;
import com.alipay.sdk.app.PayTask;
import com.elyb2018.aleka.R;
import com.zenritia.wind.TestLogin;
import com.zenritia.wind.TestUtil;
import com.zenritia.wind.fragment.order.NeedPayOrderFragment;
import com.zenritia.wind.fragment.order.NeedUseOrderFragment;
import com.zenritia.wind.fragment.order.OrderListsTest;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Paying an order (OrderDetailActivity) and buying class hours (MyChargeActivity) through the Alipay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        // Started then reset, so each test begins from the same orders and charges.
        BackendServer.reset();
        TestUtil.resetLocalBroadcasts();
        TestUtil.resetPicasso();
    }

    /** Opens the detail of an unpaid order from the need-pay tab, as its pay button does. */
    static OrderDetailActivity detail(MyOrderActivity orders, int soid) {
        NeedPayOrderFragment needPay = OrderListsTest.tab(orders, NeedPayOrderFragment.class);
        // soid selects that order's row; its pay button starts the detail for a result.
        OrderListsTest.row(needPay, soid).findViewById(R.id.tv_confirm_buy).performClick();
        // Robolectric does not launch the started activity, so the detail is built by hand from
        // its intent.
        Intent intent = shadowOf(orders).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
    }

    @Test
    public void unpaidOrderStaysUnpaid() {
        MyOrderActivity orders = OrderListsTest.open();
        OrderDetailActivity detail = detail(orders, 110);
        // Waits for the coach's photo to download, so the layout is final before the bar's
        // position is checked.
        waitFor(() -> TestUtil.showsDownloadedImage(detail.findViewById(R.id.imageview_icon_order_detail))); // the coach's photo
        View bar = detail.findViewById(R.id.lay_order_detail_submit);
        // The bar's bottom edge is within its parent's height.
        assertTrue(bar.getBottom() <= ((View) bar.getParent()).getHeight()); // on the screen, below the scrolled content
        // Toasts are counted first, so the wait can tell a new toast from an earlier one.
        int toasts = ShadowToast.shownToastCount();
        detail.findViewById(R.id.lay_order_detail_submit).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // Without payNext the payment does not go through, and the toast it brings has empty text.
        assertEquals("", ShadowToast.getTextOfLatestToast());
        // No BuyOk screen is started.
        assertNull(shadowOf(detail).getNextStartedActivityForResult());
        NeedPayOrderFragment needPay = OrderListsTest.tab(orders, NeedPayOrderFragment.class);
        // After a reload the tab still lists all 3 unpaid orders.
        needPay.onRefresh();
        waitFor(() -> OrderListsTest.rows(needPay) == 3);
    }

    @Test
    public void aFreshOrderClosesItsDetailAfterThirtyMinutes() throws Exception {
        MyOrderActivity orders = OrderListsTest.open();
        // Saves a new order for student 1 straight on the server; the need-pay tab then grows to 4
        // rows, and the detail opens it as soid 1000.
        assertTrue(TestUtil.post("http://service.example/x/DoGetStudentOrder",
                "action=save&sid=1&startIndex=1&endIndex=2&otid=51").contains("success"));
        NeedPayOrderFragment needPay = OrderListsTest.tab(orders, NeedPayOrderFragment.class);
        needPay.onRefresh();
        waitFor(() -> OrderListsTest.rows(needPay) == 4);
        OrderDetailActivity detail = detail(orders, 1000);
        String tip = ((TextView) detail.findViewById(R.id.textView_order_detail_time_tip)).getText().toString();
        // the save and the detail may fall in different seconds, and the first tick floors what is left
        assertTrue(tip, tip.matches("(28|29|30)分钟自动关闭"));
        // Moving the main looper 31 minutes ahead passes the thirty-minute limit, and the detail
        // closes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void paidOrderMovesToNeedUseAndOpensBuyOk() {
        MyOrderActivity orders = OrderListsTest.open();
        OrderDetailActivity detail = detail(orders, 110);
        PayTask.payNext();
        detail.findViewById(R.id.lay_order_detail_submit).performClick();
        // The payment is answered asynchronously, so this waits for the BuyOk start.
        waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        Intent buyOk = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(BuyOkActivity.class.getName(), buyOk.getComponent().getClassName());
        // the pay broadcasts reload the lists from the server, where the payment service's notice moved the order
        waitFor(() -> OrderListsTest.rows(OrderListsTest.tab(orders, NeedPayOrderFragment.class)) == 2
                && OrderListsTest.rows(OrderListsTest.tab(orders, NeedUseOrderFragment.class)) == 4);
        BuyOkActivity ok = Robolectric.buildActivity(BuyOkActivity.class, buyOk).setup().get();
        ok.findViewById(R.id.tv_order_again).performClick();   // 再次预约
        // BuyOk's order-again button returns 300, which the detail passes on as its own result
        // when it finishes.
        assertEquals(300, shadowOf(ok).getResultCode());
        shadowOf(detail).receiveResult(buyOk, 300, null);
        assertTrue(detail.isFinishing());
        assertEquals(300, shadowOf(detail).getResultCode());
    }

    /**
     * Opens the charge screen, waits until the charge button is enabled after loading, and checks
     * the 300.0 price and the 10 hours it buys.
     */
    static MyChargeActivity charge() {
        Intent intent = new Intent().putExtra("user", TestLogin.seededUser());
        MyChargeActivity activity = Robolectric.buildActivity(MyChargeActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.tv_my_pay_charge).isEnabled());
        assertEquals("300.0", ((TextView) activity.findViewById(R.id.tv_my_pay_content)).getText().toString());
        assertEquals("* 两小时内到账，获得10", ((TextView) activity.findViewById(R.id.tv_my_pay_detail)).getText().toString());
        return activity;
    }

    /** Student 1's charges on the server, newest first. */
    static JSONArray charges() throws Exception {
        return new JSONObject(TestUtil.post("http://www.service.example/LeCaService/DoGetStudentCharge",
                "action=get_mycharge&sid=1&limit=1")).getJSONArray("data");
    }

    static JSONObject newest(JSONArray charges) throws Exception {
        // Picks the highest id rather than relying on list order; the array must not be empty,
        // since index 0 is read first.
        JSONObject newest = charges.getJSONObject(0);
        for (int i = 1; i < charges.length(); i++) {
            if (charges.getJSONObject(i).getInt("id") > newest.getInt("id")) newest = charges.getJSONObject(i);
        }
        return newest;
    }

    @Test
    public void chargeUnpaidSavesAnUnpaidCharge() throws Exception {
        MyChargeActivity activity = charge();
        // Counted before the click, so the new charge shows as exactly one more.
        int before = charges().length();
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.tv_my_pay_charge).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // Without payNext the charge only brings a toast, and the screen stays open.
        assertFalse(activity.isFinishing());
        JSONArray after = charges();
        assertEquals(before + 1, after.length());
        // succeed 0 marks the saved charge as not paid.
        assertEquals(0, newest(after).getInt("succeed"));
    }

    @Test
    public void chargePaidFinishesAndTheChargeSucceeds() throws Exception {
        MyChargeActivity activity = charge();
        PayTask.payNext();
        activity.findViewById(R.id.tv_my_pay_charge).performClick();
        // A paid charge finishes the screen.
        waitFor(activity::isFinishing);
        JSONObject charge = newest(charges());
        assertEquals(1, charge.getInt("succeed"));
        // The paid charge succeeds and records 10 class hours.
        assertEquals(10, charge.getInt("classes"));
    }

    @Test
    public void unreachableServerKeepsChargeDisabled() throws Exception {
        BackendServer.stop();
        try {
            MyChargeActivity activity = Robolectric.buildActivity(MyChargeActivity.class,
                    new Intent().putExtra("user", TestLogin.seededUser())).setup().get();
            // The failed price request brings a toast, and the charge button stays disabled.
            waitFor(() -> ShadowToast.shownToastCount() > 0);
            assertFalse(activity.findViewById(R.id.tv_my_pay_charge).isEnabled());
        } finally {
            BackendServer.start();
        }
    }
}
