/*
 * Plain holder for one channel tile, filled by its setters and read by the screen through its
 * getters. Every string starts empty rather than null, so a tile without a current programme still
 * gives text to display.
 */
package org.tellarel.x.model;

/**
 * A live channel tile of the home screen: the channel plus its current programme. Built by hand,
 * not parsed from JSON.
 */
public class ContentModel {
    /**
     * Not set by the constructor, so it reads 0 until setId is called.
     */
    private int id;
    /**
     * Times are stored exactly as given; nothing here parses or checks them.
     */
    private String tvg_id, channelName, title, description, imgUrl, start_time, end_time;

    public ContentModel() {
        this.tvg_id = "";
        this.channelName = "";
        this.title = "";
        this.description = "";
        this.imgUrl = "";
        // start_time and end_time stay empty when no programme is current; handing an empty string
        // to Utils.convertFromDateTime fails to parse and yields 0.
        this.start_time = "";
        this.end_time = "";
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public void setTvg_id(String tvg_id) {
        this.tvg_id = tvg_id;
    }

    public String getTvg_id() {
        return this.tvg_id;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelName() {
        return this.channelName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgUrl() {
        return this.imgUrl;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getStart_time() {
        return this.start_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getEnd_time() {
        return this.end_time;
    }
}
