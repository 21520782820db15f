package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the AMap search SDK's PoiSearch (no POI server here): searchPOIAsyn() searches the
 * places in stubs/com/amap/api/services/poisearch/pois.txt (read from the project root) that lie
 * within the search bound, nearest first, one page of Query.setPageSize(size) from page
 * Query.setPageNum(num) (0 = first), and
 * answers onPoiSearched(result, 0) from the main looper, as the SDK's asynchronous search does.
 * -Damap.poiErrorCode=N (system property, read at each search) answers a failed search instead:
 * onPoiSearched(null, N), as the SDK does without a network.
 * The data file has no categories: keyword, category and city are not used (LocationActivity
 * passes them blank).
 */
public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    public static class Query {
        private int pageSize = 20;
        private int pageNum;

        public Query(String query, String ctgr, String city) {
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /** search, answer later */
    public void searchPOIAsyn() {
        List<PoiItem> found = new ArrayList<PoiItem>();
        for (PoiItem item : load()) {
            if (bound == null || metres(bound.center, item.getLatLonPoint()) <= bound.radius) {
                found.add(item);
            }
        }
        if (bound != null) {
            Collections.sort(found, new Comparator<PoiItem>() {
                @Override
                public int compare(PoiItem x, PoiItem y) {
                    return Double.compare(metres(bound.center, x.getLatLonPoint()), metres(bound.center, y.getLatLonPoint()));
                }
            });
        }
        int from = Math.min(found.size(), query.pageNum * query.pageSize);
        final int code = Integer.parseInt(System.getProperty("amap.poiErrorCode", "0"));
        final PoiResult result = code != 0 ? null : new PoiResult(
                new ArrayList<PoiItem>(found.subList(from, Math.min(found.size(), from + query.pageSize))));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiSearched(result, code);
                }
            }
        });
    }

    /** one place a line: name, city, district, street, latitude, longitude (tab-separated; # comments) */
    private static List<PoiItem> load() {
        try {
            List<PoiItem> items = new ArrayList<PoiItem>();
            for (String line : Files.readAllLines(
                    Paths.get("stubs", "com", "amap", "api", "services", "poisearch", "pois.txt"),
                    StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                items.add(new PoiItem(f[0], f[1], f[2], f[3],
                        new LatLonPoint(Double.parseDouble(f[4]), Double.parseDouble(f[5]))));
            }
            return items;
        } catch (IOException e) {
            throw new IllegalStateException("POI data file not found (run from the project root)", e);
        }
    }

    private static double metres(LatLonPoint p, LatLonPoint q) {
        double dLat = Math.toRadians(q.getLatitude() - p.getLatitude());
        double dLng = Math.toRadians(q.getLongitude() - p.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(p.getLatitude()))
                * Math.cos(Math.toRadians(q.getLatitude())) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(h));
    }
}
