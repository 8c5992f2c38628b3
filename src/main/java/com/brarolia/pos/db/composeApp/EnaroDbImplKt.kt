/*
 * Adds extension members on EnaroDb's class reference that hand out the generated EnaroDbImpl: its
 * SqlSchema, used to create or migrate the database, and a factory that wraps a SqlDriver.
 */
@file:JvmName("EnaroDbImplKt")

package com.brarolia.pos.db.composeApp

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.brarolia.pos.db.EnaroDb

import kotlin.reflect.KClass

val KClass<EnaroDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = EnaroDbImpl.Schema

/**
 * Callers write EnaroDb::class.newInstance(driver) and get an EnaroDb without naming EnaroDbImpl
 * directly.
 */
public fun KClass<EnaroDb>.newInstance(driver: SqlDriver): EnaroDb = EnaroDbImpl(driver)
