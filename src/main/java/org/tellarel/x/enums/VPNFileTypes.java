/*
 * Names five file kinds, with each constant's toString giving a lowercase string. In the multiword
 * names the underscore is kept, so CLIENT_CRT gives "client_crt" and TA_KEY gives "ta_key".
 */
package org.tellarel.x.enums;

public enum VPNFileTypes {
    OVPN {
        @Override
        public String toString() {
            return "ovpn";
        }
    },
    CA_CRT {
        @Override
        public String toString() {
            return "ca_crt";
        }
    },
    CLIENT_CRT {
        @Override
        public String toString() {
            return "client_crt";
        }
    },
    CLIENT_KEY {
        @Override
        public String toString() {
            return "client_key";
        }
    },
    TA_KEY {
        @Override
        public String toString() {
            return "ta_key";
        }
    }
}
