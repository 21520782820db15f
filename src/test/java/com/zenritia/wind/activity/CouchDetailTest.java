/*
 * Drives the coach detail screen and its all-comments screen under Robolectric against a local
 * BackendServer. The coach is taken from the first cell of the main grid after a test login.
 * openDetail builds the detail activity and waits until both the order times and the comment
 * preview have arrived. pick and book then press the subject and date tabs, choose start and end
 * hours from the popup list, and report whether the confirm bar became enabled. Tests that stop
 * the server start it again in a finally block so later tests can reach it, and loadToTheEnd calls
 * onLoad page by page until the server's total is listed.
 */
package com.zenritia.wind.activity;

import static com.zenritia.wind.TestUtil.waitFor;
import static com.zenritia.wind.activity.CoachGridTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import backend.BackendServer;
import com.elyb2018.aleka.R;
import com.zenritia.wind.TestLogin;
import com.zenritia.wind.TestUtil;
import com.zenritia.wind.entity.Comments;
import com.zenritia.wind.entity.Teacher;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Coach detail: profile, order times, booking rules, confirm, all comments. Coach 王建国 (tid 1, 150/h). */
@RunWith(RobolectricTestRunner.class)
public class CouchDetailTest {
    /**
     * The first coach of the grid, passed as the TEACHER extra to each screen; its comment counts
     * give the totals the comment tests wait for.
     */
    private Teacher teacher;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        // Reset after start so each test sees the same server data; otherwise an order placed by
        // the confirm test could leave tomorrow's 10:00-12:00 taken for tests that expect it free.
        BackendServer.reset();
        // Local broadcasts are reset so receivers from an earlier test's screens do not react to
        // this one.
        TestUtil.resetLocalBroadcasts();
        // Logs in, opens the main screen and waits for the coach grid; item 0 is the coach every
        // test books.
        GridView grid = CoachGridTest.loadedGrid(TestLogin.openMain().get());
        teacher = (Teacher) grid.getAdapter().getItem(0);
    }

    @After
    public void tearDown() throws Exception {
        // The image loader is shared across tests, so it is reset after each one.
        TestUtil.resetPicasso();
    }

    private CouchDetailActivity openDetail() {
        // The detail screen reads the coach under "TEACHER" and the logged-in student under
        // "user".
        Intent intent = new Intent().putExtra("TEACHER", teacher).putExtra("user", TestLogin.seededUser());
        CouchDetailActivity detail = Robolectric.buildActivity(CouchDetailActivity.class, intent).setup().get();
        // setup() only runs the lifecycle, and the order times and comments arrive asynchronously.
        // This waits until the third date tab shows a yyyy-MM-dd date and the preview has a
        // commenter name, meaning both answers are in.
        waitFor(() -> text(detail, R.id.tv_couch_detail_time_three).matches("\\d{4}-\\d\\d-\\d\\d")
                && text(detail, R.id.tv_couch_detail_comment_name).length() > 0);
        return detail;
    }

    private static String text(android.app.Activity a, int id) {
        // Takes any activity, so the confirm-order and all-comments screens are read the same way.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a time label and picks the option with that text from the popup list. */
    private static void pick(CouchDetailActivity detail, int label, String option) {
        detail.findViewById(label).performClick();
        // The popup is the application's latest one, so the assertion checks that this click
        // really opened a new popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView().findViewById(R.id.list_picker_listview);
        // Options are compared as whole strings, including a suffix such as "(不可约)" on a taken
        // hour. The search has no bound, so the option must be in the list.
        int i = 0;
        while (!list.getAdapter().getItem(i).equals(option)) i++;
        // Choosing an item must close the popup, which the next assertion checks.
        list.performItemClick(null, i, i);
        assertFalse(popup.isShowing());
    }

    /** Subject tab, date tab, start and end: returns whether confirm got enabled. */
    private static boolean book(CouchDetailActivity detail, int subject, int date, String start, String end) {
        // Subject and date tabs are pressed first; without them the time labels only toast a
        // request to choose them (see bookingChecksAndTotalPrice).
        detail.findViewById(subject).performClick();
        detail.findViewById(date).performClick();
        pick(detail, R.id.tv_couch_detail_start_time, start);
        pick(detail, R.id.tv_couch_detail_end_time, end);
        // Confirm is enabled only when the chosen range passed the screen's checks; a refused
        // range leaves it disabled and shows a toast.
        return detail.findViewById(R.id.lay_order_confirm).isEnabled();
    }

    @Test
    public void detailShowsProfileOrderTimesAndCommentPreview() {
        CouchDetailActivity detail = openDetail();
        assertEquals("王建国", text(detail, R.id.textView_name));
        assertEquals("¥150/h", text(detail, R.id.textView_price));
        assertEquals("12年", text(detail, R.id.textView_years));
        assertEquals(teacher.getCommentsAll() + "条评论", text(detail, R.id.tv_all_comments));
        assertEquals("科目二", text(detail, R.id.tv_couch_detail_subject_one));
        assertEquals("陪练", text(detail, R.id.tv_couch_detail_subject_three));
        // The second date tab is tomorrow.
        assertEquals(java.time.LocalDate.now().plusDays(1).toString(), text(detail, R.id.tv_couch_detail_time_two));
        assertEquals("中规中矩。", text(detail, R.id.tv_couch_detail_comment_content));
        // Nothing is chosen yet, so confirm starts disabled.
        assertFalse(detail.findViewById(R.id.lay_order_confirm).isEnabled());
    }

    @Test
    public void bookingChecksAndTotalPrice() {
        CouchDetailActivity detail = openDetail();
        // A time label clicked before subject and date is refused with a toast and no popup.
        detail.findViewById(R.id.tv_couch_detail_start_time).performClick();
        assertEquals("请选择预约科目和时间！", ShadowToast.getTextOfLatestToast());
        // tomorrow's 科目二 is taken 9-11 and 14-16
        assertFalse(book(detail, R.id.tv_couch_detail_subject_one, R.id.tv_couch_detail_time_two, "10:00(不可约)", "21:00"));
        assertEquals("您选择的时间段已被其他学员预约，请重新选择！", ShadowToast.getTextOfLatestToast());
        // Subject tab two is 科目三, as the final-time text below shows, and its hours are free; one
        // hour is under the two-hour minimum.
        assertFalse(book(detail, R.id.tv_couch_detail_subject_two, R.id.tv_couch_detail_time_two, "10:00", "11:00"));
        assertEquals("至少要选择两个小时", ShadowToast.getTextOfLatestToast());
        assertTrue(book(detail, R.id.tv_couch_detail_subject_two, R.id.tv_couch_detail_time_two, "10:00", "12:00"));
        // Two hours at 150 per hour: 2 × 150 = 300, shown as a double, "¥300.0".
        assertEquals("¥300.0", text(detail, R.id.tv_couch_detail_total));
        // The summary joins the date, the hour range and the subject name.
        assertEquals(java.time.LocalDate.now().plusDays(1) + " 10:00-12:00 科目三", text(detail, R.id.tv_couch_detail_final_time));
    }

    @Test
    public void pastHoursOfTodayAreRefused() {
        CouchDetailActivity detail = openDetail();
        // The default zone is saved so the finally block can restore it for later tests.
        TimeZone zone = TimeZone.getDefault();
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // Picks a whole-hour GMT offset at which the local clock reads 22:xx. At 03 UTC, 22 - 3 =
        // 19 is above 14, so the offset is -5 (22:xx the previous day); at 10 UTC it is +12.
        // Offsets fall between -9 and +14.
        int offset = 22 - utcHour > 14 ? 22 - utcHour - 24 : 22 - utcHour; // it is 22:xx there
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
            // Today's 19:00-21:00 is already over at 22:xx. The zone is switched after openDetail,
            // so the check reads the clock when the range is picked.
            assertFalse(book(detail, R.id.tv_couch_detail_subject_two, R.id.tv_couch_detail_time_one, "19:00", "21:00"));
            assertEquals("您选择的预约时间已过，请重新选择！", ShadowToast.getTextOfLatestToast());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void switchingSubjectOrDateTakesBackConfirm() {
        CouchDetailActivity detail = openDetail();
        View confirm = detail.findViewById(R.id.lay_order_confirm);
        // A valid range first, so the steps below show confirm being taken back.
        assertTrue(book(detail, R.id.tv_couch_detail_subject_two, R.id.tv_couch_detail_time_two, "10:00", "12:00"));
        detail.findViewById(R.id.tv_couch_detail_subject_one).performClick(); // the pick was for 科目三
        assertFalse(confirm.isEnabled());
        assertTrue(book(detail, R.id.tv_couch_detail_subject_two, R.id.tv_couch_detail_time_two, "10:00", "12:00"));
        // Switching to another date also clears the enabled state.
        detail.findViewById(R.id.tv_couch_detail_time_three).performClick();
        assertFalse(confirm.isEnabled());
    }

    @Test
    public void orderTimesWithoutNetworkLeaveThePickersClosed() throws Exception {
        // The server is stopped before the screen is built, so the order-times request fails.
        BackendServer.stop();
        try {
            CouchDetailActivity detail = Robolectric.buildActivity(CouchDetailActivity.class,
                    new Intent().putExtra("TEACHER", teacher).putExtra("user", TestLogin.seededUser())).setup().get();
            // The failure brings the network toast instead of order times, so openDetail's wait
            // could not end here.
            waitFor(() -> "网络链接失败，请查看网络设置".equals(ShadowToast.getTextOfLatestToast()));
            detail.findViewById(R.id.tv_couch_detail_subject_one).performClick();
            detail.findViewById(R.id.tv_couch_detail_time_one).performClick();
            detail.findViewById(R.id.tv_couch_detail_start_time).performClick();
            detail.findViewById(R.id.tv_couch_detail_end_time).performClick();
            // Null means no popup was shown at all, since without order times none of the labels
            // opens one.
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void endBeforeStartIsAskedFor() {
        CouchDetailActivity detail = openDetail();
        detail.findViewById(R.id.tv_couch_detail_subject_two).performClick();
        detail.findViewById(R.id.tv_couch_detail_time_two).performClick();
        // Picking an end time first goes through the popup but is answered with a toast asking for
        // the start time.
        pick(detail, R.id.tv_couch_detail_end_time, "13:00");
        assertEquals("请选择开始时间！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmPlacesAnUnpaidOrderAndAnswers300() throws Exception {
        CouchDetailActivity detail = openDetail();
        assertTrue(book(detail, R.id.tv_couch_detail_subject_two, R.id.tv_couch_detail_time_two, "10:00", "12:00"));
        detail.findViewById(R.id.lay_order_confirm).performClick();
        // Robolectric does not launch started activities, so the confirm screen is built by hand
        // from the intent the click started.
        Intent intent = nextStarted(ConfirmOrderActivity.class);
        String time = java.time.LocalDate.now().plusDays(1) + " 10:00-12:00 科目三";
        ConfirmOrderActivity confirm = Robolectric.buildActivity(ConfirmOrderActivity.class, intent).setup().get();
        assertEquals("王建国", text(confirm, R.id.tv_confirm_order_name));
        assertEquals(time, text(confirm, R.id.tv_confirm_order_time));
        assertEquals("¥300.0", text(confirm, R.id.tv_confirm_order_price));

        confirm.findViewById(R.id.tv_confirm_order_submit).performClick();
        waitFor(confirm::isFinishing);
        // A submitted order finishes the confirm screen with result code 300.
        assertEquals(300, shadowOf(confirm).getResultCode());
        // Reads student 1's needPay orders straight from the server to find the saved one.
        String unpaid = TestUtil.post("http://service.example/x/DoGetStudentOrder", "action=get_myorder&sid=1&type=needPay&limit=1&perPageNo=50");
        // substring(0, 22) keeps "yyyy-MM-dd 10:00-12:00" (10 + 1 + 11 characters) and drops the
        // subject name.
        assertTrue(unpaid, unpaid.contains("\"orderTime\":\"" + time.substring(0, 22) + "\""));

        // Handing the 300 result back to the detail screen makes it finish too.
        shadowOf(detail).receiveResult(intent, 300, null);
        assertTrue(detail.isFinishing());

        // the same hours again: the server refuses, the screen stays
        ConfirmOrderActivity again = Robolectric.buildActivity(ConfirmOrderActivity.class, intent).setup().get();
        again.findViewById(R.id.tv_confirm_order_submit).performClick();
        waitFor(() -> "您选择的时间段已被其他学员预约，请重新选择！".equals(ShadowToast.getTextOfLatestToast()));
        // A refused order keeps the confirm screen open.
        assertFalse(again.isFinishing());
    }

    @Test
    public void allCommentsPagedFilteredToTheEnd() {
        CouchDetailActivity detail = openDetail();
        detail.findViewById(R.id.tv_show_all_comments).performClick();
        Intent intent = nextStarted(AllCommentActivity.class);
        AllCommentActivity all = Robolectric.buildActivity(AllCommentActivity.class, intent).setup().get();
        ListView list = (ListView) all.findViewById(R.id.fragment_content_listview);
        // The adapter becomes a HeaderViewListAdapter once the footer is added; the first page
        // holds 10 comments.
        waitFor(() -> list.getAdapter() instanceof HeaderViewListAdapter && count(list) == 10);
        // Position 10 is the footer, one past the first page, whose text_more label reports the
        // loading state.
        TextView more = (TextView) list.getAdapter().getView(10, null, list).findViewById(R.id.text_more);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("中规中矩。", ((TextView) row.findViewById(R.id.tv_comment_content)).getText().toString());
        // The fourth star hidden means this comment rated below four.
        assertEquals(View.GONE, row.findViewById(R.id.img_comment_starlevel4).getVisibility());
        loadToTheEnd(all, list, more, teacher.getCommentsAll());

        // A refresh drops back to the first 10 rows and resets the footer to load more.
        all.onRefresh();
        waitFor(() -> count(list) == 10);
        assertEquals("加载更多", more.getText().toString());

        all.findViewById(R.id.tv_all_comments_good).performClick();
        // The good filter shows its count in the tab label and reloads from the first page.
        assertEquals("好评(" + teacher.getCommentsGood() + ")", text(all, R.id.tv_all_comments_good));
        // A page holds at most 10 rows, so a smaller good count fills the first page completely.
        waitFor(() -> count(list) == Math.min(10, teacher.getCommentsGood()));
        loadToTheEnd(all, list, more, teacher.getCommentsGood());
        for (int i = 0; i < count(list); i++) {
            // Each good comment listed has a star level of at least 4.
            assertTrue(((Comments) list.getAdapter().getItem(i)).getStarlevel() >= 4);
        }
        all.findViewById(R.id.tv_all_comments_bad).performClick();
        waitFor(() -> count(list) == teacher.getCommentsBad());
    }

    @Test
    public void failedLoadMoreLoadsThatPageAgain() throws Exception {
        AllCommentActivity all = Robolectric.buildActivity(AllCommentActivity.class,
                new Intent().putExtra("TEACHER_COMMENT", teacher)).setup().get();
        ListView list = (ListView) all.findViewById(R.id.fragment_content_listview);
        waitFor(() -> list.getAdapter() instanceof HeaderViewListAdapter && count(list) == 10);
        View footer = list.getAdapter().getView(10, null, list);
        View more = footer.findViewById(R.id.text_more);
        BackendServer.stop();
        try {
            // With the server down, onLoad hides the load-more label at once while the request
            // runs.
            all.onLoad();
            assertEquals(View.GONE, more.getVisibility());
            waitFor(() -> "网络链接失败，请查看网络设置".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, more.getVisibility()); // the footer offers to load more again
            // The progress bar is hidden again once the request has failed.
            assertEquals(View.GONE, footer.findViewById(R.id.load_progress_bar).getVisibility());
        } finally {
            BackendServer.start();
        }
        // The wait for the full total ends only if this call brings the rows the failed call
        // missed.
        all.onLoad(); // page 2 again, not page 3
        waitFor(() -> count(list) == teacher.getCommentsAll());
    }

    private static int count(ListView list) {
        // Returns -1 while no adapter is set, so waits against 10 or a total keep polling.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 1; // minus the footer
    }

    private static void loadToTheEnd(AllCommentActivity all, ListView list, TextView more, int total) {
        // Each round waits until the list has grown before loading again, so no onLoad is issued
        // while a page is still on its way.
        while (count(list) < total) {
            int before = count(list);
            all.onLoad(); // what scrolling to the last row calls
            waitFor(() -> count(list) > before);
        }
        // An extra onLoad once all rows are listed must add nothing; the footer then shows the
        // disabled all-loaded label.
        all.onLoad();
        assertEquals("数据已加载完毕", more.getText().toString());
        assertFalse(more.isEnabled());
        assertEquals(total, count(list));
    }
}
