// Stand-in for the QuickBlox SDK's users API: sign-up, update and retrieval of a user.
package com.quickblox.users;

import com.quickblox.core.RestMethod;
import com.quickblox.core.query.JsonQuery;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.users.model.QBUser;

import java.util.Map;

public final class QBUsers {

    private QBUsers() {
    }

    /** Creates the user; the answer carries the id the backend gave it. */
    public static JsonQuery<QBUser> signUp(QBUser user) {
        return new UserQuery(user, RestMethod.POST);
    }

    /** Replaces the stored user's login (if given) and tags. */
    public static JsonQuery<QBUser> updateUser(QBUser user) {
        return new UserQuery(user, RestMethod.PUT);
    }

    public static JsonQuery<QBUser> getUser(int id) {
        return new UserQuery(new QBUser(id), RestMethod.GET);
    }

    private static class UserQuery extends JsonQuery<QBUser> {
        private final QBUser user;
        private final RestMethod method;

        UserQuery(QBUser user, RestMethod method) {
            this.user = user;
            this.method = method;
        }

        @Override
        public String getUrl() {
            return method == RestMethod.POST ? buildQueryUrl("users") : buildQueryUrl("users", user.getId());
        }

        @Override
        protected void setMethod(RestRequest restRequest) {
            restRequest.setMethod(method);
        }

        @Override
        protected void setParams(RestRequest restRequest) {
            if (method == RestMethod.GET) {
                return;
            }
            Map<String, Object> parameters = restRequest.getParameters();
            putValue(parameters, "user[login]", user.getLogin());
            putValue(parameters, "user[password]", user.getPassword());
            if (user.getTags() != null) {
                parameters.put("user[tag_list]", user.getTags().getItemsAsString());
            }
        }
    }
}
