/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.brarolia.pos.postsale;

public final class ScreenModel {
}
