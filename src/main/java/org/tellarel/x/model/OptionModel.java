package org.tellarel.x.model;

/**
 * One option row (subcategory) of the home screen, parsed with Gson from the server's
 * "Subcategories" array. Rows are matched by identity, so equals is not overridden.
 */
public class OptionModel {
    /**
     * imageurl is lower case to match the JSON key; renaming it leaves the field empty.
     */
    private String name, imageurl;

    public OptionModel() {
        this.name = "";
        this.imageurl = "";
    }

    public String getName() {
        return this.name;
    }

    public String getImageurl() {
        return this.imageurl;
    }
}
