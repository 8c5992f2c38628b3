/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.brarolia.pos.printer.settings;

public final class ScreenState {
}
