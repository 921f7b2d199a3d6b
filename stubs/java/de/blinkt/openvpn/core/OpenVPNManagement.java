// Stand-in for ics-openvpn: the byte-count reporting interval, in seconds.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {

    int mBytecountInterval = 2;
}
