/*
 * Holds a media item's ID, title and type as strings. All three start empty, so the getters return
 * "" rather than null until set. The setters store whatever they are given, null included.
 */
package org.tellarel.x.model;

public class MediaModel {
    private String media_ID, media_Title, media_Type;
    public MediaModel(){
        media_ID = "";
        media_Title = "";
        media_Type = "";
    }
    public void setMedia_ID(String media_ID) {
        this.media_ID = media_ID;
    }
    public String getMedia_ID(){return this.media_ID;}
    public void setMedia_Title(String media_Title){ this.media_Title = media_Title;}
    public String getMedia_Title(){ return this.media_Title;}
    public void setMedia_Type(String media_Type){ this.media_Type = media_Type;}
    public String getMedia_Type() {return this.media_Type;}
}
