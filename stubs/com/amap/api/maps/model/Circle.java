package com.amap.api.maps.model;

/**
 * Stand-in for the AMap map SDK's Circle: the handle AMap.addCircle returns (nothing is drawn here).
 */
public class Circle {
}
