/*
 * Holds a channel's id, tvg id and name. The constructor sets tvgid to an empty string, while id
 * starts at 0 and channel_name starts null until set.
 */
package org.tellarel.x.model;

public class ChannelModel {
    private int id;
    private String tvgid;
    private String channel_name;

    public ChannelModel(){
        tvgid = "";
    }

    public void setId(int id) { this.id = id;}
    public int getId(){ return this.id;}
    public void setTvgid(String tvg_id){this.tvgid = tvg_id;}
    public String getTvgid() { return this.tvgid;}
    public void setChannel_name(String name) {this.channel_name = name;}
    public String getChannel_name(){ return this.channel_name;}
}
