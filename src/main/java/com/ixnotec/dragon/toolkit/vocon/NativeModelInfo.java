/*
 * Immutable package-private pair of a language string and an integer size, stored as sizeKb and
 * fixed at construction.
 */
package com.ixnotec.dragon.toolkit.vocon;

class NativeModelInfo {

    NativeModelInfo(String language, int sizeKb) {
        this.language = language;
        this.sizeKb = sizeKb;

    }

    final String language;

    final int sizeKb;
}
