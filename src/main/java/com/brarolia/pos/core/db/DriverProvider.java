/*
 * Supplies a SQLDelight SqlDriver to callers without fixing how it is created.
 */
package com.brarolia.pos.core.db;

import app.cash.sqldelight.db.SqlDriver;

public interface DriverProvider {
    SqlDriver getDriver();
}
