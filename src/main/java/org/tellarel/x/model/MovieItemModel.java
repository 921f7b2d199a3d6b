/*
 * Holds one movie's id, text fields, rating, genre id list and two time strings, with a plain
 * setter and getter for each. The constructor gives every field a non-null default. Because of
 * this, getters return "" or "00:00:00" instead of null, and getGenre_ids returns an empty list
 * until the matching setter is called.
 */
package org.tellarel.x.model;

import java.util.ArrayList;

public class MovieItemModel {
    private int id;
    /**
     * Title, Description, Image_path, Video_path, tmdbid and releaseDate default to "". The length
     * string defaults to "00:00:00", like breakTime.
     */
    private String Title, Description, Image_path, Video_path, tmdbid, releaseDate, length;
    private float Rating;
    private String breakTime;
    private ArrayList<Integer> genre_ids;

    public MovieItemModel() {
        this.id = 0;
        this.Title = "";
        this.Description = "";
        this.Image_path = "";
        this.Video_path = "";
        // Rating starts at 0 (int converted to float, giving 0.0f), and setRating applies no range
        // limit.
        this.Rating = 0;
        this.tmdbid = "";
        this.releaseDate = "";
        // A fresh empty list, so getGenre_ids never returns null unless null is set.
        this.genre_ids = new ArrayList<Integer>();
        // The two time strings share the default "00:00:00" and are stored as text, not parsed.
        // The setters accept any string.
        this.breakTime = "00:00:00";
        this.length = "00:00:00";
    }

    public void setId(int id){
        this.id = id;
    }
    public int getId(){return this.id;}
    public void setTitle(String Title){
        this.Title = Title;
    }
    public String getTitle(){return this.Title;}
    public void setDescription(String Description){
        this.Description = Description;
    }
    public String getDescription(){return this.Description;}
    public void setImage_path(String Image_path){
        this.Image_path = Image_path;
    }
    public String getImage_path(){
        return this.Image_path;
    }
    public void setVideo_path(String Video_path){
        this.Video_path = Video_path;
    }
    public String getVideo_path(){
        return this.Video_path;
    }
    public void setRating(float rating){
        this.Rating = rating;
    }
    public float getRating(){
        return this.Rating;
    }
    public void setTmdbid(String tmdbid){
        this.tmdbid = tmdbid;
    }
    public String getTmdbid(){
        return this.tmdbid;
    }
    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }
    public String getReleaseDate(){
        return this.releaseDate;
    }
    /**
     * Stores the caller's list reference rather than a copy, so later edits to that list appear
     * through getGenre_ids.
     */
    public void setGenre_ids(ArrayList<Integer> ids){
        this.genre_ids = ids;
    }
    public ArrayList<Integer> getGenre_ids(){return this.genre_ids;}
    public void setBreakTime(String breakTime) {
        this.breakTime = breakTime;
    }
    public String getBreakTime(){
        return this.breakTime;
    }
    public void setLength(String length) {
        this.length = length;
    }
    public String getLength(){
        return this.length;
    }
}
