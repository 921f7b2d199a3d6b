package org.tellarel.x.model;

/**
 * One episode of a series, built from the movie database reply. episodeID reads like "S1 E3".
 * imgUrl stays null when the episode was built without the movie database.
 */
public class EpisodeModel {
    private String episodeID, title, releaseDate, overview, imgUrl;
    /**
     * This is 0 until setRating is called.
     */
    private float rating;

    /**
     * imgUrl gets no default, so it stays null until setImgUrl is called; check it for null before
     * loading an image.
     */
    public EpisodeModel() {
        this.episodeID = "";
        this.title = "";
        this.releaseDate = "";
        this.overview = "";
    }

    public void setEpisodeID(String episodeID) {
        this.episodeID = episodeID;
    }

    public String getEpisodeID() {
        return this.episodeID;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getReleaseDate() {
        return this.releaseDate;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public String getOverview() {
        return this.overview;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgUrl() {
        return this.imgUrl;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }
}
