package com.amap.api.services.poisearch;

/**
 * Stand-in for the AMap search SDK's PoiItemDetail: only a parameter type of
 * PoiSearch.OnPoiSearchListener here; the stand-in never searches details.
 */
public class PoiItemDetail {
}
