package org.tellarel.x.model;

/**
 * A channel of a live TV group, parsed with Gson from the channel list reply. tvg_id starts empty,
 * not null, because callers call isEmpty on it and pass it to a database query.
 */
public class LiveTVChannelModel {
    /**
     * Gson fills id from the data; it stays 0 if the key is missing.
     */
    private int id;
    private String name, tvg_id;

    public LiveTVChannelModel() {
        this.name = "";
        this.tvg_id = "";
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getTvg_id() {
        return this.tvg_id;
    }
}
