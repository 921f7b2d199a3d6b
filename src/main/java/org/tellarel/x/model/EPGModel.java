/*
 * Pairs a tvg id string with its list of ProgramModel entries. Both fields start non-null, as an
 * empty string and an empty list, so callers can iterate the list before anything is set.
 */
package org.tellarel.x.model;

import java.util.ArrayList;

public class EPGModel {
    private String tvg_id;
    private ArrayList<ProgramModel> programs;

    public EPGModel(){
        tvg_id = "";
        programs = new ArrayList<>();
    }

    public void setTvg_id(String tvg_id) {this.tvg_id = tvg_id;}
    public String getTvg_id(){return this.tvg_id;}
    /**
     * Stores the given list reference itself, so later changes the caller makes to that list show
     * through getPrograms. Null can also be set this way.
     */
    public void setPrograms(ArrayList<ProgramModel> epgroups){this.programs = epgroups;}
    public ArrayList<ProgramModel> getPrograms(){return this.programs;}
}
