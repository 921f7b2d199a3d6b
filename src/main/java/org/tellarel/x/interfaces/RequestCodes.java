/*
 * Holds integer constants, implicitly public static final. No two values are the same, across 10
 * to 500, so a handler can switch on them without two codes colliding.
 */
package org.tellarel.x.interfaces;

public interface RequestCodes {
    int PERMISSIONS = 10;
    int MANAGE_UNKNOWN_SOURCE = 20;
    int WIFI_SETTING = 30;
    int NETWORK_SETTING = 40;
    int APPLICATION_SETTING = 50;
    int OPTION_MENU = 100;
    int APPACCESS_PAYMENT_CODE = 101;
    int IPTV_PAYMENT_CODE = 102;
    int VPN_PAYMENT_CODE = 103;
    int CONTENT = 110;
    int EPISODE = 120;
    int LIVETV = 150;
    int LiveDETAIL = 170;
    int CONTENT_DETAIL = 180;
    /**
     * DownloadAPK1 and DownloadAPK2 are consecutive values, 201 and 202.
     */
    int DownloadAPK1 = 201;
    int DownloadAPK2 = 202;
    int OPTION_SETTING = 300;
    int OPTION_SEARCH = 500;
}
