/*
 * Contract between a map implementation and MapFragment: lifecycle hooks that mirror the host's
 * own lifecycle, drawing a holder's position with or without an accuracy circle, safe zones and
 * history tracks, plus listeners for clicks, map readiness and asynchronous address lookups.
 * MapFragment casts its implementation to View, so the implementation is itself a view.
 */
package com.brasavel.capsule.ui.map;

import android.os.Bundle;

import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;

import java.util.List;

public interface MapInterface {

    /**
     * MapFragment calls this before adding the view to its layout, and onMapDestroy before
     * removing it.
     */
    void onMapCreate(Bundle bundle);

    void onMapStart();

    void onMapResume();

    void onMapPause();

    void onMapStop();

    void onMapLowMemory();

    void onMapDestroy();

    void onMapSaveInstanceState(Bundle bundle);

    /**
     * 检测是否是卫星地图
     */
    boolean isSatelliteMap();

    void setMapType(boolean isSatellite);

    /**
     * 显示手表当前坐标
     *
     * @param holder
     * @param bean
     */
    void showPosistion(HolderBean holder, HolderPositionDto bean);

    /**
     * 显示没有的 定位圈的位置数据
     *
     * @param holderBean
     * @param bean
     */
    void showPosistionWithoutRadius(HolderBean holderBean, HolderPositionDto bean);

    void clear();

    /**
     * 安全区域
     *
     * @param holder
     */
    void showSecurityZone(HolderBean holder, double latitude, double longitude, double radius, boolean isOpen);

    void getAddressAsync(double lat, double lng, AddressCallback addressCallback);

    void moveToCenter(double latitude, double longitude);

    /**
     * 获取设备位置
     */
    void getDeviceLocation();

    void setMapOnClickListener(MapOnClickListener mapOnClickListener);

    void setOnMapReadyListener(OnMapReadyListener onMapReadyListener);

    void setAddressCallback(AddressCallback addressCallback);

    /**
     * MapFragment calls this right after clear() when no usable holder position exists.
     */
    void requestLocation();

    //设置地图是否可点击
    void setMapClickAble(boolean clickable);

    interface MapOnClickListener {
        void onMapClick();
    }

    interface OnMapReadyListener {
        void onMapReady();
    }

    interface AddressCallback {
        void onGetAddressStart(double lat, double lng);

        void onGetAddress(double lat, double lng, boolean success, String text);
    }

    void setDefaultCenter(double lat, double lng);

    void setHistoryPositions(HolderBean holder, boolean showRecoder, List<HolderPositionDto> positions, boolean drawLine, HistoryInterface callback, int index);

    void setHistoryPositionsLine(List<HolderPositionDto> positions, boolean isLine);

    interface HistoryInterface {
        void onClickPos(HolderPositionDto tc);
    }

    void setHistoryIndex(HolderBean holder, int index);

}
