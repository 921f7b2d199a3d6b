// Stand-in for the app's back end: the live TV endpoints (the channels of one channel group for
// the programme guide, and the record of a channel the device watched, which the live menus'
// Recommended row lists newest first). Replies are built from the catalogue and the device's state.
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class LiveRoutes {

    private final StubServer server;
    private final Catalog catalog;

    LiveRoutes(StubServer server) {
        this.server = server;
        this.catalog = new Catalog(server.dataDir);
        server.routes.put("/api/getlivetvchannellist", (ex, p) -> StubServer.sendJson(ex, channelList(p)));
        server.routes.put("/api/livetvrecord", (ex, p) -> StubServer.sendJson(ex, record(p)));
    }

    /** The channels of one group of a live menu the device's account has set up. */
    private Map<String, Object> channelList(Map<String, String> p) {
        Map<String, Object> error = server.accessError(p);
        if (error == null) {
            error = missing(p, "api_token", "groupid");
        }
        if (error != null) {
            return error;
        }
        Device d = server.devices.get(p.get("deviceid"));
        Catalog.Group group = null;
        for (Catalog.Group g : catalog.groups) {
            if (String.valueOf(g.id).equals(p.get("groupid")) && (d.menus == null || containsIgnoreCase(d.menus, g.menu))) {
                group = g;
            }
        }
        if (group == null) {
            return StubServer.error("Group does not exist");
        }
        List<Object> data = new ArrayList<>();
        for (Catalog.Channel c : group.channels) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", c.id);
            item.put("name", c.name);
            item.put("tvg_id", c.tvg_id);
            data.add(item);
        }
        Map<String, Object> r = StubServer.success();
        r.put("data", data);
        return r;
    }

    /** Puts the watched channel first in the device's recently watched channels. */
    private Map<String, Object> record(Map<String, String> p) {
        Map<String, Object> error = server.accessError(p);
        if (error == null) {
            error = missing(p, "api_token", "channelid", "showname", "start");
        }
        if (error != null) {
            return error;
        }
        Catalog.Channel c = catalog.channel(p.get("channelid"));
        if (c == null) {
            return StubServer.error("Channel does not exist");
        }
        List<Integer> recent = server.devices.get(p.get("deviceid")).recentChannels;
        recent.remove(Integer.valueOf(c.id));
        recent.add(0, c.id);
        return StubServer.success();
    }

    private static Map<String, Object> missing(Map<String, String> p, String... names) {
        String missing = StubServer.missing(p, names);
        return missing == null ? null : StubServer.error(missing);
    }

    private static boolean containsIgnoreCase(List<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
