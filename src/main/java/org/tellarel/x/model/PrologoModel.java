/*
 * Holds a show name and an image URL string. Both start as "" so the getters avoid null until a
 * setter stores another value.
 */
package org.tellarel.x.model;

public class PrologoModel {
    private String showname, imageurl;

    public PrologoModel() {
        this.showname = "";
        this.imageurl = "";
    }

    public void setShowname(String showname) {
        this.showname = showname;
    }

    public String getShowname() {
        return this.showname;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getImageurl() {
        return this.imageurl;
    }
}
