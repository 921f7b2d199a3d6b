package org.tellarel.x.model;

/**
 * One EPG programme. Parsed with Gson inside EPGModel.programs and built by DatabaseHelper.
 * Start and end times are UTC "yyyy-MM-dd HH:mm:ss" strings. The focused flag is screen state
 * only, so it is transient and never read from or written to JSON. equals stays identity-based.
 */
public class ProgramModel {
    /**
     * The times sort in time order as plain strings only because the format is fixed-width and
     * zero-padded; compare instants through Utils.convertFromDateTime.
     */
    private String title, description, imageurl, start_time, end_time;
    /**
     * transient makes Gson skip this field both ways, so a parsed programme always starts
     * unfocused.
     */
    private transient boolean focused;

    /**
     * All strings start empty, so a channel without a current programme still gives non-null
     * values.
     */
    public ProgramModel() {
        this.title = "";
        this.description = "";
        this.imageurl = "";
        this.start_time = "";
        this.end_time = "";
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

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getImageurl() {
        return this.imageurl;
    }

    /**
     * Expects UTC "yyyy-MM-dd HH:mm:ss"; any other form is read as 0 by Utils.
     */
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

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return this.focused;
    }
}
