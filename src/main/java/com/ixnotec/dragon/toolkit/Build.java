/*
 * Holds build identification strings (release version, codename and a nested set of component
 * version strings) plus a DEBUG flag. DEBUG is computed once during class initialization by
 * scanning the methods declared on Build by reflection, so its value depends on which methods the
 * compiled class declares.
 */
package com.ixnotec.dragon.toolkit;

import java.lang.reflect.Method;

public final class Build {
    
    public class COMPONENT {
        public static final String EDR    = " 1.1.0B3";
        public static final String ELVIS  = "30.0042.vs5.v.06";
        public static final String NMSP   = "6.0-B020/5.2.3-B009";
        public static final String NVSL   = "4.7.0";
        public static final String OPUS   = "1.1";
        public static final String SPEEX  = "1.2-beta";
        public static final String SSE    = "3.16.0";
        public static final String VEX    = "1.4.1";
        @Deprecated
        public static final String VFA    = "5.6.1";
        public static final String VOCON  = "4.7";
    }
    
    public static final String VERSION   = "1.8.0-B018";
   
    public static final String CODENAME  = "REL";
    
    /**
     * Evaluated once when Build is initialized; it cannot change afterwards.
     */
    public static final boolean DEBUG  = debug();
    
    private static boolean debug() {

        boolean debug  = false;
        
        Method[] methods = Build.class.getDeclaredMethods();
        for (Method m : methods) {
            // Matching is by name suffix only, and the scan stops at the first hit.
            if (m.getName().endsWith("debug")) {
                debug = true;
                break;
            }
        }
        return debug;
    }
}
