/*
 * Robolectric tests of the main screen and coach search, run against a local BackendServer. Each
 * test opens MainActivity through TestLogin, triggers a click or a refresh, then uses waitFor
 * until the asynchronous answer shows up in adapters, toasts, started intents or fragment
 * visibility. Fragments are looked up by position in the support fragment manager: index 0 is the
 * coach fragment and index 1 is the news tab. Several tests stop the server to take the failure
 * path.
 */
package com.zenritia.wind.activity;

import static com.zenritia.wind.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import backend.BackendServer;
import com.elyb2018.aleka.R;
import com.zenritia.wind.TestUtil;
import com.zenritia.wind.entity.Teacher;
import com.zenritia.wind.TestLogin;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.fragment.main.CouchFragment;
import com.zenritia.wind.fragment.news.NewsTabFragment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Main screen: coach grid (region, refresh, sort), search, news tab, tab switching. */
@RunWith(RobolectricTestRunner.class)
public class CoachGridTest {

    @Before
    public void setUp() throws Exception {
        // Starting and then resetting the server gives every test the same seeded data. Local
        // broadcast state left by earlier tests is cleared as well.
        BackendServer.start();
        BackendServer.reset();
        TestUtil.resetLocalBroadcasts();
    }

    @After
    public void tearDown() throws Exception {
        // Picasso is reset after each test because the image tests wait on downloaded images.
        TestUtil.resetPicasso();
    }



    /** The grid after its first load. */
    static GridView loadedGrid(MainActivity main) {
        GridView grid = (GridView) main.findViewById(R.id.couch_fragment_main_gridview);
        // A null adapter means no answer has been shown yet, so callers may read items as soon as
        // this returns. networkFailureIsReported relies on the adapter staying null.
        waitFor(() -> grid.getAdapter() != null);
        return grid;
    }

    static List<String> names(Adapter adapter) {
        List<String> names = new ArrayList<String>();
        // Every item is cast to Teacher. Names come back in adapter order, so equality checks
        // order as well as content.
        for (int i = 0; i < adapter.getCount(); i++) names.add(((Teacher) adapter.getItem(i)).getName());
        return names;
    }

    static Intent nextStarted(Class<?> expected) {
        // This takes the next started activity off the application's queue, so each call consumes
        // one start. If nothing was started, next is null and the call fails.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void pickRegion(MainActivity main, String region) {
        // Clicking the location label opens an AlertDialog listing regions.
        main.findViewById(R.id.tv_couch_fragment_select_location).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The item is found by its label, so the test does not depend on list order. A missing
        // label would give index -1.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(region));
    }

    @Test
    public void gridShowsTheRegionsCoaches() {
        MainActivity main = TestLogin.openMain().get();
        // The static MainActivity.instance must point at the activity that was just opened.
        assertTrue(MainActivity.instance == main);
        GridView grid = loadedGrid(main);
        assertEquals(Arrays.asList("王建国", "李秀英", "张伟"), names(grid.getAdapter()));
        // Passing null as convertView inflates a fresh cell for position 1. Its text is checked
        // without waiting for a layout pass.
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals("李秀英", ((TextView) cell.findViewById(R.id.tv_couch_grid_name)).getText().toString());
        assertEquals("256人", ((TextView) cell.findViewById(R.id.tv_couch_grid_students)).getText().toString());
    }

    @Test
    public void pullToRefreshReloads() {
        MainActivity main = TestLogin.openMain().get();
        GridView grid = loadedGrid(main);
        // Object identity is kept, not the name, because the refreshed list has the same first
        // coach.
        Object before = grid.getAdapter().getItem(0);
        CouchFragment fragment = (CouchFragment) main.getSupportFragmentManager().getFragments().get(0);
        fragment.onRefresh(); // what the swipe gesture calls
        // The wait ends once item 0 is a different object, that is, once the adapter has been
        // refilled from a new answer.
        waitFor(() -> grid.getAdapter().getItem(0) != before);
        assertEquals("王建国", names(grid.getAdapter()).get(0));
        // The spinner must be cleared once the reload has finished.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void sortByStudentsPutsTheBusiestFirst() {
        MainActivity main = TestLogin.openMain().get();
        GridView grid = loadedGrid(main);
        main.findViewById(R.id.ll_sort_by_student).performClick();
        // After sorting by students, the coach with 256 students moves from second place to first.
        waitFor(() -> names(grid.getAdapter()).equals(Arrays.asList("李秀英", "王建国", "张伟")));
    }

    @Test
    public void anotherRegionFromThePicker() {
        MainActivity main = TestLogin.openMain().get();
        GridView grid = loadedGrid(main);
        pickRegion(main, "上海");
        // The label changes at once, while the grid waits for the new region's answer.
        assertEquals("上海", ((TextView) main.findViewById(R.id.tv_couch_fragment_select_location)).getText().toString());
        waitFor(() -> names(grid.getAdapter()).equals(Arrays.asList("陈静", "刘洋")));
    }

    @Test
    public void regionWithoutCoachesSaysSo() {
        MainActivity main = TestLogin.openMain().get();
        GridView grid = loadedGrid(main);
        pickRegion(main, "南京");
        waitFor(() -> "暂无南京地区教练数据".equals(ShadowToast.getTextOfLatestToast()));
        // The grid must be emptied, not left showing the previous region's coaches.
        waitFor(() -> grid.getAdapter().getCount() == 0);
    }

    @Test
    public void searchByNameAndOpenAResult() {
        MainActivity main = TestLogin.openMain().get();
        loadedGrid(main);
        main.findViewById(R.id.tv_search_couch).performClick();
        // Search opens SearchCouchActivity with the logged-in user as an extra. Robolectric only
        // records the start, so the test builds the activity itself from that intent.
        Intent intent = nextStarted(SearchCouchActivity.class);
        assertEquals("13800138000", ((User) intent.getSerializableExtra("user")).getStudent());
        SearchCouchActivity search = Robolectric.buildActivity(SearchCouchActivity.class, intent).setup().get();

        search.findViewById(R.id.search_couch_button1).performClick();
        // An empty query is refused with a toast before any request is sent.
        assertEquals("请输入搜索内容！", ShadowToast.getTextOfLatestToast());

        ((EditText) search.findViewById(R.id.editText1)).setText(" 王 ");
        search.findViewById(R.id.search_couch_button1).performClick();
        ListView list = (ListView) search.findViewById(R.id.listView1);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("王建国", ((TextView) row.findViewById(R.id.tv_couch_search_name)).getText().toString());
        assertEquals("12年", ((TextView) row.findViewById(R.id.tv_couch_search_time)).getText().toString());

        // Clicking the row starts the detail screen, with the chosen Teacher under "TEACHER".
        list.performItemClick(row, 0, 0);
        Intent detail = nextStarted(CouchDetailActivity.class);
        assertEquals("王建国", ((Teacher) detail.getSerializableExtra("TEACHER")).getName());
        // Result code 300 coming back from the detail screen makes the search screen finish.
        shadowOf(search).receiveResult(detail, 300, null);
        assertTrue(search.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchRowOfACoachWithoutPhotoShowsTheDefaultIcon() throws Exception {
        SearchCouchActivity search = Robolectric.buildActivity(SearchCouchActivity.class,
                new Intent().putExtra("user", TestLogin.seededUser())).setup().get();
        ((EditText) search.findViewById(R.id.editText1)).setText("王");
        search.findViewById(R.id.search_couch_button1).performClick();
        ListView list = (ListView) search.findViewById(R.id.listView1);
        waitFor(() -> list.getAdapter() != null);
        View row = list.getAdapter().getView(0, null, list);
        ImageView icon = (ImageView) row.findViewById(R.id.imageview_icon_search);
        // The test waits for the downloaded photo first, so the row holds a stale image when it is
        // reused.
        waitFor(() -> TestUtil.showsDownloadedImage(icon));
        // Reflection reaches the private teachers list, and the first coach's icon is set to an
        // empty string.
        java.lang.reflect.Field found = SearchCouchActivity.class.getDeclaredField("teachers");
        found.setAccessible(true);
        ((List<Teacher>) found.get(search)).get(0).setIcon(""); // a coach without a photo
        // Passing row as convertView binds the same view again. Its previous photo must then be
        // replaced.
        list.getAdapter().getView(0, row, list); // the row recycled for it
        assertFalse(TestUtil.showsDownloadedImage(icon));
    }

    @Test
    public void searchWithoutMatchShowsTheServersMessage() {
        SearchCouchActivity search = Robolectric.buildActivity(SearchCouchActivity.class,
                new Intent().putExtra("user", TestLogin.seededUser())).setup().get();
        ((EditText) search.findViewById(R.id.editText1)).setText("赵");
        search.findViewById(R.id.search_couch_button1).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Any non-empty server message is accepted, and no result list is created.
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertEquals(null, ((ListView) search.findViewById(R.id.listView1)).getAdapter());
    }

    @Test
    public void newsTabShowsThreeSubjectsAndSelectCoachGoesBack() {
        MainActivity main = TestLogin.openMain().get();
        loadedGrid(main);
        // The news tab hides the coach fragment and shows the NewsTabFragment at index 1.
        main.findViewById(R.id.tv_main_tab_news).performClick();
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        Fragment coach = fragments.get(0);
        NewsTabFragment news = (NewsTabFragment) fragments.get(1);
        assertTrue(coach.isHidden());
        TabLayout tabs = (TabLayout) main.findViewById(R.id.id_pageindicator);
        assertEquals(3, tabs.getTabCount());
        assertEquals("科目二", tabs.getTabAt(0).getText().toString());
        assertEquals("科目三", tabs.getTabAt(1).getText().toString());
        assertEquals("陪练", tabs.getTabAt(2).getText().toString());

        ViewPager pager = (ViewPager) main.findViewById(R.id.id_viewpager);
        // The ViewPager keeps neighbouring pages, so at least two children exist before the first
        // page is read.
        waitFor(() -> pager.getChildCount() >= 2);
        ListView first = (ListView) pager.getChildAt(0).findViewById(R.id.fragment_content_listview);
        waitFor(() -> first.getAdapter() != null);
        // If the list has header views, its adapter is unwrapped so the count covers only the 16
        // news items.
        Adapter items = first.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) first.getAdapter()).getWrappedAdapter() : first.getAdapter();
        assertEquals(16, items.getCount());
        View row = items.getView(0, null, first);
        assertEquals("1.桩考", ((TextView) row.findViewById(R.id.tv_news_title)).getText().toString());
        // Child order need not match page order, so the visible tip is searched for among all
        // three children.
        pager.setCurrentItem(2);
        waitFor(() -> pager.getChildCount() == 3);
        View tip = null;
        for (int i = 0; i < 3; i++) {
            View t = pager.getChildAt(i).findViewById(R.id.tv_train_tab_tip);
            if (t.getVisibility() == View.VISIBLE) tip = t;
        }
        assertTrue(tip != null);

        // The select-coach row switches back. Idling the looper runs the posted fragment
        // transaction.
        main.findViewById(R.id.rl_news_fragment_select_couch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(coach.isHidden());
        assertTrue(news.isHidden());
    }

    @Test
    public void newsPagesComeBackWithTheNewsTabsView() {
        MainActivity main = TestLogin.openMain().get();
        main.findViewById(R.id.tv_main_tab_news).performClick();
        ViewPager shown = (ViewPager) main.findViewById(R.id.id_viewpager);
        waitFor(() -> shown.getChildCount() >= 2);
        Fragment news = main.getSupportFragmentManager().getFragments().get(1);
        // Detaching and attaching the news fragment rebuilds its view. The pager is looked up
        // again, and its pages must reload their lists.
        main.getSupportFragmentManager().beginTransaction().detach(news).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(news).commitNow();
        ViewPager pager = (ViewPager) main.findViewById(R.id.id_viewpager);
        waitFor(() -> pager.getChildCount() >= 2);
        ListView first = (ListView) pager.getChildAt(0).findViewById(R.id.fragment_content_listview);
        waitFor(() -> first.getAdapter() != null);
        assertEquals(16, first.getAdapter().getCount());
    }

    /** Idles the main looper for a second: the answers to requests already sent arrive. */
    static void answersArrive() {
        // waitFor idles the looper until a second has passed, so pending answers are delivered.
        long until = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void answersAfterLeavingTheMainScreenAreDropped() {
        // This test has no assertions. It passes if answers arriving after the activity is
        // destroyed throw nothing.
        ActivityController<MainActivity> left = TestLogin.openMain();
        loadedGrid(left.get());
        // The region request is still pending when the activity is destroyed.
        pickRegion(left.get(), "南京"); // answered "failure": no coaches there
        left.pause().stop().destroy();
        answersArrive();

        // In the second round the server is stopped, so both the failing load and a refresh are
        // answered after destroy.
        BackendServer.stop();
        left = TestLogin.openMain();
        waitFor(() -> "网络链接失败，请查看网络设置".equals(ShadowToast.getTextOfLatestToast()));
        ((CouchFragment) left.get().getSupportFragmentManager().getFragments().get(0)).onRefresh();
        left.pause().stop().destroy();
        answersArrive();
    }

    @Test
    public void result300FromTheOrdersShowsTheCoachTab() {
        MainActivity main = TestLogin.openMain().get();
        loadedGrid(main);
        // The user tab hides the coach fragment.
        main.findViewById(R.id.tv_main_tab_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment coach = main.getSupportFragmentManager().getFragments().get(0);
        assertTrue(coach.isHidden());
        main.findViewById(R.id.myself_layout_my_order).performClick(); // the me tab's orders row
        // The orders row is started for a result. A 300 answer must bring the coach tab back.
        Intent orders = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(orders, 300, null);
        assertFalse(coach.isHidden());
    }

    @Test
    public void networkFailureIsReported() {
        // With no server, the first load fails: a toast reports it and the grid never gets an
        // adapter.
        BackendServer.stop();
        MainActivity main = TestLogin.openMain().get();
        waitFor(() -> "网络链接失败，请查看网络设置".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, ((GridView) main.findViewById(R.id.couch_fragment_main_gridview)).getAdapter());
    }
}
