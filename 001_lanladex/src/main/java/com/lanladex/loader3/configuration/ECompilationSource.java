package com.lanladex.loader3.configuration;

/**
 * Compilation source of the Lanladex application.
 * 
 */
public enum ECompilationSource {
    /** Compiled with ANT. */
    FILE,

    /** Compiled with ANT; compiled code is present in a jar. */
    JAR,

    /** Compiled using Eclipse. */
    ECLIPSE,

    /** Empty. */
    EMPTY,

    /** Compiled without context aware security manager. */
    SELF,

    /** Compiled for dalvik VM based smart phones. */
    DALVIK,
}
