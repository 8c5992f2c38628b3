/*
 * Three password strength levels, declared from Weak to Strong.
 */
package com.brarolia.pos.auth.model

enum class PasswordStrength { Weak, Fair, Strong }
