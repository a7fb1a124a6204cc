/*
 * Holds the package's custom JPush message permission name as a constant.
 */
package com.fennozo.ematchbiz;

public final class Manifest {    
    public static final class permission {    
        public static final java.lang.String JPUSH_MESSAGE = "com.fennozo.ematchbiz.permission.JPUSH_MESSAGE";    
    }    
}
