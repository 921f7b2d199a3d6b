package org.tellarel.x.model;

/**
 * An installable app from the "Apps" menu, parsed with Gson from the server's content data.
 * versionnumber must hold a plain integer, because callers pass it to Integer.parseInt.
 */
public class AppModel {
    private String name, description, image, url, packageName, versionnumber;

    public AppModel() {
        this.name = "";
        this.description = "";
        this.image = "";
        this.url = "";
        this.packageName = "";
        // Gson uses this constructor, so a missing field keeps its default. "0" lets
        // Integer.parseInt succeed when no version is sent.
        this.versionnumber = "0";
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

    public String getPackageName() {
        return this.packageName;
    }

    public String getVersionnumber() {
        return this.versionnumber;
    }
}
