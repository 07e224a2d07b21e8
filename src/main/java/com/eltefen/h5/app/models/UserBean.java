/*
 * Keeps a user's profile fields together with an auth string. As a LitePalSupport subclass it can
 * be persisted locally, and being Serializable it can be passed between components.
 */
package com.eltefen.h5.app.models;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class UserBean extends LitePalSupport implements Serializable {
    public String auth;
    public String cellphone;
    public String username;
    public String email;
    public String nickname;
    public String head_img_url;
    /**
     * Held as a plain string; nothing here parses or checks its format.
     */
    public String last_login_time;

    @Override
    public String toString() {
        return "UserBean{" +
                "auth='" + auth + '\'' +
                ", cellphone='" + cellphone + '\'' +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", nickname='" + nickname + '\'' +
                ", head_img_url='" + head_img_url + '\'' +
                ", last_login_time='" + last_login_time + '\'' +
                '}';
    }
}
