package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * Provides data for Voice Command grammar creation.
 */
interface GrammarDefinition {

    /**
     * Returns a Grammar definition.
     * 
     * @return grammar definition
     */
	Data.Dictionary getDictionary();

    /**
     * GrammarDefinition Factory.
     * @hide
     */
	public static class Factory {
	}
}
