/*
 * Immutable package-private pair holding a language string and a domain string, both fixed at
 * construction.
 */
package com.ixnotec.dragon.toolkit.vocon;

class NativeClcInfo {

    NativeClcInfo(String language, String domain) {
        this.language = language;
        this.domain = domain;
    }

    final String language;

    final String domain;
}
