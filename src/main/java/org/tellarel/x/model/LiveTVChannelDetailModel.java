/*
 * Holds a live channel's name, tvg id and path as strings. The setters store values unchanged.
 */
package org.tellarel.x.model;

public class LiveTVChannelDetailModel {
    private String name, tvg_id, path;

    /**
     * All three fields start as empty strings, so the getters return "" rather than null until a
     * setter is called. A setter given null replaces that default with null.
     */
    public LiveTVChannelDetailModel() {
        name = "";
        tvg_id = "";
        path = "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setTvg_id(String tvg_id) {
        this.tvg_id = tvg_id;
    }

    public String getTvg_id() {
        return this.tvg_id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }
}
