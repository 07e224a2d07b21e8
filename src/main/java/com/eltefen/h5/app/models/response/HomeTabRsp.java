/*
 * Server reply for the home tab setup. It inherits code and msg from BackModel and adds a TabInfo
 * holding an id, version, merchant id, note, login URL and the list of TabItem entries.
 */
package com.eltefen.h5.app.models.response;

import com.eltefen.h5.app.models.TabItem;

import java.util.ArrayList;

public class HomeTabRsp extends BackModel {
    public TabInfo data;

    @Override
    public String toString() {
        // Prints only data, so the inherited code and msg do not appear in the log line.
        return "HomeTabRsp{" +
                "data=" + data +
                '}';
    }

    public static class TabInfo{
        public int id;
        public String version;
        public String merchantId;
        public String note;
        public String login_url;
        public ArrayList<TabItem> tabs;

        @Override
        public String toString() {
            // login_url is left out of this string, although it is a field.
            return "TabInfo{" +
                    "id=" + id +
                    ", version='" + version + '\'' +
                    ", merchantId='" + merchantId + '\'' +
                    ", note='" + note + '\'' +
                    ", tabs=" + tabs +
                    '}';
        }
    }
}
