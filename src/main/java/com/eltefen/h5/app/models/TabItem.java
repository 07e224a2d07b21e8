/*
 * Describes one tab entry from the home tab response: the page URL it opens, the images for its on
 * and off states, its label, an action string and a note. Extending LitePalSupport lets instances
 * be saved to and loaded from the local database.
 */
package com.eltefen.h5.app.models;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class TabItem extends LitePalSupport implements Serializable {

    /**
     * LitePal treats a field named id as the row's primary key.
     */
    public int id;
    public int tabs_config_id;//tab的id
    public String url;
    public String tab_image_on;
    public String tab_image_off;
    public String tab_text;
    public String action;
    public String note;

    @Override
    public String toString() {
        return "TabItem{" +
                "id=" + id +
                ", tabs_config_id=" + tabs_config_id +
                ", url='" + url + '\'' +
                ", tab_image_on='" + tab_image_on + '\'' +
                ", tab_image_off='" + tab_image_off + '\'' +
                ", tab_text='" + tab_text + '\'' +
                ", action='" + action + '\'' +
                ", note='" + note + '\'' +
                '}';
    }
}
