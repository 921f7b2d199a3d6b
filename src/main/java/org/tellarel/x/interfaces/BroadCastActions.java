/*
 * Holds string constants, implicitly public static final, that name actions. Matching is by exact
 * string, so a sender and a receiver agree only if both use these same constants. No two values
 * are equal.
 */
package org.tellarel.x.interfaces;

public interface BroadCastActions {
    String APP_DOWNLOAD = "APP_download";
    String SUPPORT_APP =  "SupportApp";
    String EXIT_APP = "ExitApp";
    String IS_LAST_MENU = "Is_Last_Menu";
    String FOCUS_STATE = "Focus_State";
    /**
     * The three focus-state values written in lowercase snake case differ in casing from the
     * others, such as "Focus_State" and "Focus_Settings". Their exact casing must be kept.
     */
    String MENU_HAS_FOCUS = "menu_has_focus";
    String CONTENT_HAS_FOCUS = "content_has_focus";
    String FOCUS_SETTINGS = "Focus_Settings";
    String SEARCH_CONTENT_HAS_FOCUS = "search_content_has_focus";
    String RELOAD_CONTENT = "ReloadContent";
    String CLOCK_CHANGED = "ClockChange";
    String LIVETV_RECORDED = "LiveTvRecorded";
    String MOVIE_RECORDED = "MovieRecorded";
    String RELOAD_MOVIE = "ReloadMovie";
    String RELOAD_LIVE = "ReloadLive";
    String FAVORITE_STATE = "FavoriteState";
    /**
     * FAVORITE_ADDED and FAVORITE_REMOVED are separate values from FAVORITE_STATE, so a receiver
     * can tell the three apart by the action string alone.
     */
    String FAVORITE_ADDED = "FavoriteAdded";
    String FAVORITE_REMOVED = "FavoriteRemoved";
    String KODI_BUILD = "kodi_build";
    String FOCUSED_CONTNET = "Focused_Content";
    String PAID_SUCCESS = "Paid_success";
    String VPN_PAID_SUCCESS = "Vpn_Paid_success";
}
