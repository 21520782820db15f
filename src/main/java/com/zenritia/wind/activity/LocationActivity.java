/*
 * Shows a map that follows the device location, searches for places around a point, lists them,
 * and hands a chosen place back to the caller as text. `setupMap` registers the activity as the
 * map's location source, so the map calls `activate` to start location updates and `deactivate` to
 * stop them. Each accepted fix and each finished camera move stores `lastPoint` and calls
 * `searchPois`. `onPoiSearched` then feeds the results to the list adapter. Tapping a row moves
 * the camera to that place. A row's button returns result code 99 with the extra "location" and
 * closes the activity.
 */
package com.zenritia.wind.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.elyb2018.aleka.R;

import java.util.ArrayList;
import java.util.List;

public class LocationActivity extends Activity
	implements AdapterView.OnItemClickListener, AMapLocationListener, AMap.OnCameraChangeListener,
		LocationSource, PoiSearch.OnPoiSearchListener {

	LinearLayout backLayout;
	private MapView mapView;
	private AMap map;
	private LocationManagerProxy locationClient;
	private LocationSource.OnLocationChangedListener locationListener;
	private Marker locationMarker;
	private PoiSearch poiSearch;
	/**
	 * Rebuilt by each `searchPois` call; only the latest query is kept.
	 */
	PoiSearch.Query query;
	LocationActivity.PoiItemAdapter adapter;
	private ListView listView;
	/**
	 * Centre of the next search, overwritten by the latest location fix or the latest camera stop,
	 * whichever came last.
	 */
	LatLonPoint lastPoint;
	/**
	 * poi数据
	 */
	List<PoiItem> poiItems = new ArrayList<PoiItem>();
	/**
	 * 搜索只第几页
	 */
	private int page = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_location);
		mapView = (MapView) findViewById(R.id.map_route);
		listView = (ListView) findViewById(R.id.location_listView);
		backLayout = (LinearLayout) findViewById(R.id.location_layout_back);
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		listView.setOnItemClickListener(this);
		mapView.onCreate(savedInstanceState);
		// The `map` field starts null, so on creation the map is fetched, wired to camera
		// callbacks and configured exactly once.
		if (map == null) {
			map = mapView.getMap();
			map.setOnCameraChangeListener(this);
			setupMap();
		}
	}

	private void setupMap() {
		// Registering `this` makes the map call `activate` and `deactivate` below, which start and
		// stop the location client.
		map.setLocationSource(this);
		map.getUiSettings().setMyLocationButtonEnabled(true);
		map.getUiSettings().setScaleControlsEnabled(true);
		map.setMyLocationEnabled(true);
		map.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops updates and destroys the client on every pause; because `deactivate` nulls
		// `locationClient`, a later `activate` builds a fresh one.
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onProviderDisabled(String provide) {

	}

	@Override
	public void onProviderEnabled(String provide) {

	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provide, int status, Bundle extras) {

	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// `locationListener` is null after `deactivate`, so fixes arriving then are dropped; an
		// error code of 0 marks a usable fix.
		if (locationListener != null && aLocation != null) {
			if (aLocation != null
					&& aLocation.getAMapException().getErrorCode() == 0) {
				locationListener.onLocationChanged(aLocation);// 显示系统小蓝点
				if (locationMarker != null) {
					locationMarker.setPosition(
							new LatLng(aLocation.getLatitude(), aLocation
									.getLongitude()));
				}
				// Turns the location marker to the camera's current bearing so it stays aligned
				// with the rotated map.
				float bearing = map.getCameraPosition().bearing;
				map.setMyLocationRotateAngle(bearing);
				map.invalidate();

				double latitude = aLocation.getLatitude();
				double longitude = aLocation.getLongitude();
				// Every accepted fix replaces the search centre and starts a new search,
				// discarding any camera-chosen centre.
				lastPoint = new LatLonPoint(latitude,longitude);
				searchPois();
			}
		}
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		locationListener = listener;
		// Only one client is created while active; a repeated `activate` just swaps in the new
		// listener.
		if (locationClient == null) {
			locationClient = LocationManagerProxy.getInstance(this);
			// Requests "lbs" updates no more often than every 60 * 1000 ms = 60 s or 10 m of
			// movement, delivered to `onLocationChanged(AMapLocation)`.
			locationClient.requestLocationData("lbs", 60 * 1000L, 10.0F, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		locationListener = null;
		if (locationClient != null) {
			locationClient.removeUpdates(this);
			locationClient.destroy();
		}
		locationClient = null;
	}

	@Override
	public void onCameraChange(CameraPosition position) {

	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		LatLng center = position.target;
		double latitude =center.latitude;
		double longitude = center.longitude;

		CircleOptions circle = new CircleOptions();
		circle.center(center);
		circle.radius(2000.0);// 设置圆形的半径，单位米
		circle.strokeColor(Color.WHITE);// 设置圆形的边框颜色
		circle.fillColor(getResources().getColor(R.color.location_cri_color));// 设置圆形的填充颜色
		circle.strokeWidth(3.0F);// 设置圆形边框的宽度
		// Clearing before adding keeps only one circle on the map; it also removes every other
		// overlay, including any marker.
		map.clear();
		map.addCircle(circle);
		// The camera centre becomes the search centre, so panning the map re-runs the search
		// around the new spot.
		lastPoint = new LatLonPoint(latitude,longitude);
		searchPois();
	}

	/**
	 * 开始进行poi搜索
	 */
	protected void searchPois() {
		page = 0;
		// Empty keyword, type and city leave the search defined only by the circular bound; only
		// page 0 of up to 50 places is fetched.
		query = new PoiSearch.Query("", "", "");
		query.setPageSize(50);
		query.setPageNum(page);
		poiSearch = new PoiSearch(this, query);
		// Searches within 20000 m of `lastPoint`, ten times the 2000 m circle drawn on the map.
		poiSearch.setBound(new PoiSearch.SearchBound( lastPoint,
				20000));
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();
	}
	/**
	 * POI信息查询回调方法
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// A failed search (rCode not 0) has no result; the list keeps its places.
		if (rCode != 0) {
			return;
		}
		// `poiItems` and the adapter hold the same list after this, so a row position in
		// `onItemClick` indexes the item that row shows.
		poiItems = result.getPois();
		if (adapter == null) {
			adapter = new PoiItemAdapter(poiItems);
			listView.setAdapter(adapter);
		} else {
			adapter.updateItems(poiItems);
		}
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail detail, int rCode) {

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Relies on `poiItems` matching the adapter's list; moving the camera here also reaches
		// `onCameraChangeFinish` if the map reports the move.
		LatLonPoint point = poiItems.get(position).getLatLonPoint();
		double latitude = point.getLatitude();
		double longitude = point.getLongitude();
		map.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(latitude,longitude)));
	}

	/**
	 * 为建议使用BaseAdapter构建List数据
	 */

	class PoiItemAdapter extends BaseAdapter {

		/**
		 * Replaced wholesale by `updateItems`; the adapter never copies or edits it.
		 */
		private List<PoiItem> items;

		public PoiItemAdapter(List<PoiItem> items) {
			this.items = items;
		}

		public void updateItems(List<PoiItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids because the list is replaced rather than edited.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PoiViewHolder holder = null;
			// Inflates and caches the three child views only for a new row; recycled rows reuse
			// the holder stored in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(LocationActivity.this)
						.inflate(R.layout.location_listview_item,null);
				holder = new PoiViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.item_text);
				holder.subtitle = (TextView) convertView.findViewById(R.id.item_text1);
				holder.selectButton = (Button) convertView.findViewById(R.id.sure);
				convertView.setTag(holder);
			} else {
				holder = (PoiViewHolder) convertView.getTag();
			}
			final PoiItem poiItem = items.get(position);

			holder.title.setText(poiItem.toString());
			holder.subtitle.setText(poiItem.getCityName()+poiItem.getAdName()+poiItem.getSnippet());
			// A new listener on every bind makes a recycled row's button act on the item now
			// shown, not the one it first held.
			holder.selectButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// The returned text is city + district + snippet + `toString()`, in that order
					// with no separators; the caller must check for result code 99.
					intent.putExtra("location", poiItem.getCityName()+poiItem.getAdName()+poiItem.getSnippet()+ poiItem.toString());
					setResult(99, intent);
					finish();
				}
			});

			return convertView;
		}

		class PoiViewHolder {
			TextView title;
			TextView subtitle;
			Button selectButton;
		}

	}

}
