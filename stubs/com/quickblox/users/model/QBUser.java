// Stand-in for the QuickBlox SDK's user: id, login, password (sent only) and tags.
package com.quickblox.users.model;

import com.quickblox.core.helper.StringifyArrayList;

public class QBUser {
    private Integer id;
    private String login;
    private transient String password;
    private StringifyArrayList<String> tags;

    public QBUser(int id) {
        this.id = id;
    }

    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public Integer getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public StringifyArrayList<String> getTags() {
        return tags;
    }

    public void setTags(StringifyArrayList<String> tags) {
        this.tags = tags;
    }
}
