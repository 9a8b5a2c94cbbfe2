/*
 * Holds a provider id, user id and token as an immutable value whose equality and hash cover all
 * three fields, with null fields allowed.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * A user's login with a third-party identity provider, exchanged for a cloud session.
 */
public class ThirdPartyLogin {

    public final String ProviderId;
    public final String UserId;
    public final String Token;

    public ThirdPartyLogin(String providerId, String userId, String token) {
        ProviderId = providerId;
        UserId = userId;
        Token = token;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ThirdPartyLogin)) {
            return false;
        }
        ThirdPartyLogin o = (ThirdPartyLogin) obj;
        return same(ProviderId, o.ProviderId) && same(UserId, o.UserId) && same(Token, o.Token);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Combines the three field hashes with the factor 31, a null field counting as 0, so
        // logins that are equal under same() get equal hashes.
        return ((ProviderId == null ? 0 : ProviderId.hashCode()) * 31 + (UserId == null ? 0 : UserId.hashCode())) * 31
                + (Token == null ? 0 : Token.hashCode());
    }

    @Override
    public String toString() {
        // Leaves the token out, so printing or logging a login shows only the provider and the
        // user.
        return "ThirdPartyLogin [" + ProviderId + ", " + UserId + "]";
    }
}
