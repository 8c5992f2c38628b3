/*
 * Contract for objects whose enabled flag can be read and set.
 */
package com.brarolia.pos.sync;

public interface Toggleable {
    boolean isEnabled();
    void setEnabled(boolean value);
}
