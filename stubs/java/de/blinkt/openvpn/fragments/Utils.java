// Stand-in for ics-openvpn: the kinds of files a profile references.
package de.blinkt.openvpn.fragments;

public class Utils {

    public enum FileType {
        CA_CERTIFICATE,
        CLIENT_CERTIFICATE,
        KEYFILE,
        TLS_AUTH_FILE,
        PKCS12,
        CRL_FILE,
        USERPW_FILE
    }
}
