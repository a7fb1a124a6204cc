/*
 * Holds one city name, given at construction and publicly writable.
 */
package com.fennozo.ematchbiz.map.util;

/**
 * 地图城市Token类
 */
public class CityBean {
    public CityBean(String name) {
        this.name = name;
    }
    public String name;
}
