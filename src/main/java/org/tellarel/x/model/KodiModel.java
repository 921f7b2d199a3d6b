package org.tellarel.x.model;

/**
 * A media-player build from the "Kodi" menu, parsed with Gson from the server's content data.
 */
public class KodiModel {
    private String name, description, image, url, lastUpdated;

    /**
     * Gson uses this constructor, so keys missing from the data leave these fields empty, not
     * null.
     */
    public KodiModel() {
        this.name = "";
        this.description = "";
        this.image = "";
        this.url = "";
        this.lastUpdated = "";
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getImage() {
        return this.image;
    }

    public String getUrl() {
        return this.url;
    }

    public String getLastUpdated() {
        return this.lastUpdated;
    }
}
