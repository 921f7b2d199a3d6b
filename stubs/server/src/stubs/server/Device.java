// Stand-in for the app's back end and the outside services it calls: one registered device,
// held in memory for one run of the stand-in server.
package stubs.server;

import java.util.ArrayList;
import java.util.List;

class Device {

    String deviceid;
    String macaddress;
    String email = "";
    String phone = "";
    String pin;
    boolean confirmed;

    // App access: set only when a payment is recorded (or by a test through StubServer.markPaid).
    boolean appAccess;

    // IPTV and VPN subscriptions and the one free trial; later endpoints set these.
    boolean iptvPaid;
    long trialStart;
    boolean vpnPaid;
    String vpnUsername = "";
    String vpnPassword = "";

    // The menus the account has set up, by catalogue name and in order; null means every menu.
    List<String> menus;

    // Favourites, watch records and watched channels, newest first (the detail screens add them).
    final List<Integer> favoriteMovies = new ArrayList<>();
    final List<Integer> favoriteSeries = new ArrayList<>();
    final List<Watched> watchedMovies = new ArrayList<>();
    final List<Watched> watchedSeries = new ArrayList<>();
    final List<Integer> recentChannels = new ArrayList<>();

    /** Where the device stopped in a movie or series ("hh:mm:ss" or "fully"). */
    static class Watched {
        int id;
        String episode = "";
        String breakTime = "00:00:00";
        String length = "00:00:00";
    }

    Device(String deviceid, String macaddress) {
        this.deviceid = deviceid;
        this.macaddress = macaddress;
    }
}
