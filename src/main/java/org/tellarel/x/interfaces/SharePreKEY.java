/*
 * Holds string key constants. No two values are the same, and most equal their identifier text. A
 * few uppercase identifiers map to mixed-case values, such as MENU_ARRAY to "Menu_Array".
 */
package org.tellarel.x.interfaces;

public interface SharePreKEY {
    String ClockType = "ClockType";
    String UUID = "UUID";
    String MENU_ARRAY = "Menu_Array";
    String INTROVIDEO = "IntroVideo";
    String DeviceID = "DeviceID";
    String MacAddress = "MacAddress";
    String EmailAddress = "EmailAddress";
    String SnappCode = "SnappCode";
    String SNAPPCODE_VERIFIED = "SnappCode_Verified";
    String KODI_DATA = "KODI_DATA";
    String MediaUpdatedTime = "MediaUpdatedTime";
    String EPGUpdatedTime = "EPGUpdatedTime";
    /**
     * A value saved under one of these strings can be found only by the same string, so changing a
     * value stops earlier saved data from being read.
     */
    String RECENT_APP = "Recent_App";
    String HAS_SHOWED_VPN_PAY = "Has_Showed_VPN_Pay";
    String VPNCountries = "VPNCountries";
    String VPNProfiles = "VPNProfiles";
}
