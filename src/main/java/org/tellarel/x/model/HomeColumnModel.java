package org.tellarel.x.model;

import java.util.ArrayList;

public class HomeColumnModel {
    private OptionModel optionModel;
    private ArrayList<Object> col_arraylist;

    public HomeColumnModel(){
        col_arraylist = new ArrayList<>();
    }

    public void setOptionModel(OptionModel optionModel) {this.optionModel = optionModel;}
    public OptionModel getOptionModel() {return this.optionModel;}
    /**
     * Copies the given elements into the existing list instead of replacing it, so references from
     * getCol_arraylist stay valid. The elements are taken before clearing, so passing that same
     * list back keeps them. Passing null throws.
     */
    public void setCol_arraylist(ArrayList<Object> objects){
        ArrayList<Object> items = new ArrayList<>(objects);
        this.col_arraylist.clear();
        this.col_arraylist.addAll(items);
    }
    public ArrayList<Object> getCol_arraylist(){return this.col_arraylist;}
}
