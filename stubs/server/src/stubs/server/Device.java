// Stand-in for the app's back end and the outside services it calls: one registered device,
// held in memory for one run of the stand-in server.
package stubs.server;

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

    Device(String deviceid, String macaddress) {
        this.deviceid = deviceid;
        this.macaddress = macaddress;
    }
}
