/*
 * Returns true only when a license is held and the value is non-null.
 */
package com.brarolia.pos.cart;

public final class LicenseCheck {
    public static final boolean hasValue(boolean hasLicense, Long value) {
        return hasLicense && value != null;
    }
}
