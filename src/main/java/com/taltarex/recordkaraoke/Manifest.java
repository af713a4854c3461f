package com.taltarex.recordkaraoke;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Holds the custom permission name as a string constant, so code can refer to it without
     * repeating the literal.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.taltarex.recordkaraoke.permission.C2D_MESSAGE";
    }
}
