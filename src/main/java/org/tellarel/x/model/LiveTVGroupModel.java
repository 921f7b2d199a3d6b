package org.tellarel.x.model;

/**
 * A live TV channel group, parsed with Gson from the server's "ChannelData" array.
 */
public class LiveTVGroupModel {
    /**
     * BoxXApp keys channels by this id as a String.
     */
    private int id;
    private String name;

    public LiveTVGroupModel() {
        this.name = "";
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
