/*
 * Describes one Wi-Fi network, built from an Android ScanResult or from explicit values, for
 * sorting by signal strength and matching by SSID. The ScanResult constructor sets open from the
 * capabilities string. compareTo puts stronger signals first, and equals with hashCode treats
 * networks sharing an SSID as one. info converts the object to a JSONObject through JsonUtil.
 */
package com.brasavel.capsule.bean;

import android.net.wifi.ScanResult;

import com.brasavel.utils.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class WiFiInfo implements Serializable, Comparable<WiFiInfo> {
    private static final long serialVersionUID = 3285610389356325520L;
    private long wifiId;
    private String ssid;
    private String mac;
    private int signalLevel;
    private String password;
    /**
     * Networks made with the no-argument constructor count as open until setOpen changes it.
     */
    private boolean open = true;

    public final static String WIFI_AUTH_OPEN = "";
    public final static String WIFI_AUTH_ROAM = "[ESS]";

    public WiFiInfo(){
    }

    public WiFiInfo(ScanResult scanResult) {
        this.mac = scanResult.BSSID;
        this.signalLevel = scanResult.level;
        this.ssid = scanResult.SSID;

        String capabilities = scanResult.capabilities.trim();
        // Open only when the trimmed capabilities equal WIFI_AUTH_OPEN or WIFI_AUTH_ROAM exactly;
        // "[WPA2-PSK-CCMP][ESS]" matches neither, so the network counts as secured.
        if(capabilities != null && (capabilities.equals(WIFI_AUTH_OPEN) || capabilities.equals(WIFI_AUTH_ROAM))){
        	open =true;
        }else{			
        	open=false;
        }
    }

    public WiFiInfo(String mac, int singalLevel, String ssid, boolean open) {
        this.mac = mac;
        this.signalLevel = singalLevel;
        this.ssid = ssid;
        this.open = open;
    }

    public long getWifiId() {
        return wifiId;
    }

    public void setWifiId(long wifiId) {
        this.wifiId = wifiId;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    @Override
    public int compareTo(WiFiInfo another) {
        // With this at -40 and another at -70 the result is -70 - (-40) = -30, so the stronger -40
        // sorts first.
        return  another.signalLevel - this.signalLevel;
    }

    /**
     * Entries with the same SSID but different mac values are equal, so a hash set keeps only one
     * of them.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == this)
            return true;

        return obj instanceof WiFiInfo &&
                ((WiFiInfo) obj).getSsid().equals(this.getSsid());
    }

    @Override
    public int hashCode() {
        // The hash uses SSID only, matching equals.
        return ssid == null ? 0 : ssid.hashCode();
    }

    /**
     * Any exception from JsonUtil is swallowed and the empty JSONObject created first is returned.
     */
    public JSONObject info(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = JsonUtil.fromObject(this);
        } catch (Exception e) {

        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "WiFiInfo{" +
                "wifiId=" + wifiId +
                ", ssid='" + ssid + '\'' +
                ", mac='" + mac + '\'' +
                ", signalLevel=" + signalLevel +
                ", password='" + password + '\'' +
                ", open=" + open +
                '}';
    }
}
