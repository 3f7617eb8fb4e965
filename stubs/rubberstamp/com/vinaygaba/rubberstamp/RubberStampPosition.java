/*
 * Stand-in for the RubberStamp library, which no registry serves: written from this app's
 * calls, with only the members that CardFragment uses. Where the stamp goes on the base bitmap.
 */
package com.vinaygaba.rubberstamp;

public enum RubberStampPosition {
    /** the text repeated over the whole bitmap */
    TILE
}
