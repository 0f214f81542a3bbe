/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time string constant inside a nested
 * permission class.
 */
package com.rensabex.jonub;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="com.rensabex.jonub.permission.C2D_MESSAGE";
    }
}
