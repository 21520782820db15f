/*
 * Checks the map screen's nearby-place list. After setup the camera sits on the default location
 * and the list shows places near it. Tapping a row moves the camera and starts a new search that
 * reorders the list, and a failed search must leave the shown places alone. A row's sure button
 * returns result 99 with address and name joined, while back finishes with RESULT_CANCELED.
 */
package com.zenritia.wind.activity;

import static com.zenritia.wind.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.elyb2018.aleka.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The fix is the location stand-in's default (31.2989, 120.5853); places come from stubs/.../pois.txt. */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    private LocationActivity activity;
    private ListView list;
    private AMap map;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.location_listView);
        map = ((MapView) activity.findViewById(R.id.map_route)).getMap();
        // Places arrive after an asynchronous search, so each test waits for a filled list.
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
    }

    private String place(int row) {
        // Rows are compared by their item's toString text.
        return list.getItemAtPosition(row).toString();
    }

    @Test
    public void locatesMovesCameraAndListsNearbyPlaces() {
        LatLng camera = map.getCameraPosition().target;
        assertEquals(31.2989, camera.latitude, 1e-9);
        assertEquals(120.5853, camera.longitude, 1e-9);
        assertEquals(6, list.getCount()); // the place 80 km away is outside the search bound
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("石路步行街", ((TextView) row.findViewById(R.id.item_text)).getText().toString());
        assertEquals("苏州市姑苏区石路", ((TextView) row.findViewById(R.id.item_text1)).getText().toString());
    }

    @Test
    public void tappingARowMovesTheCameraAndTheListFollows() {
        assertEquals("金鸡湖", place(5));
        list.performItemClick(null, 5, 5);
        // Row 5's coordinates become the camera target.
        assertEquals(120.6990, map.getCameraPosition().target.longitude, 1e-9);
        // The search around the new center puts that place first.
        waitFor(() -> place(0).equals("金鸡湖"));
    }

    @Test
    public void failedSearchKeepsThePlaces() {
        System.setProperty("amap.poiErrorCode", "27"); // the search service can't be reached
        try {
            list.performItemClick(null, 5, 5); // the camera moves: a new search, which fails
            // Running the main looper delivers the failed search result before the check.
            shadowOf(Looper.getMainLooper()).idle();
            // The list still starts with the place found before.
            assertEquals("石路步行街", place(0));
        } finally {
            // Cleared so other tests search normally.
            System.clearProperty("amap.poiErrorCode");
        }
    }

    @Test
    public void sureReturns99WithThePlace() {
        list.getAdapter().getView(0, null, list).findViewById(R.id.sure).performClick();
        assertEquals(99, shadowOf(activity).getResultCode());
        // The address is followed directly by the place name, with no separator.
        assertEquals("苏州市姑苏区石路石路步行街", shadowOf(activity).getResultIntent().getStringExtra("location"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backCloses() {
        activity.findViewById(R.id.location_layout_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
