package org.tellarel.x.model;

/**
 * One home menu entry. Parsed with Gson from the server's "Menu" array and from the "Menu_Array"
 * preference, so the field names are the JSON keys.
 */
public class MenuModel {
    /**
     * Renaming a field makes Gson drop that key, including from the saved "Menu_Array" preference.
     */
    private String name, imageUrl;

    public MenuModel() {
        this.name = "";
        this.imageUrl = "";
    }

    public String getName() {
        return this.name;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }
}
