package com.brarolia.pos.core.link

import kotlin.text.Regex

/** Nombre sugerido para un equipo POS, con espacios normalizados y como máximo 60 caracteres. */
class TeamName(val value: String) {
    companion object {
        fun fromSource(): TeamName {
            val raw = HostInfo.describeHost()
            // Runs of whitespace collapse to one space, e.g. "  POS\t\n01 " becomes "POS 01".
            val sanitized = raw.trim().replace(Regex("\\s+"), " ")
            val max = 60
            // trimEnd drops a trailing space left by the 60-character cut. A blank host falls back
            // to "Equipo".
            return TeamName(if (sanitized.isEmpty()) "Equipo" else sanitized.take(max).trimEnd())
        }
    }
}
