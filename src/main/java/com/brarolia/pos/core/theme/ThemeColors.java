package com.brarolia.pos.core.theme;

import androidx.compose.d.A;
import androidx.compose.d.aL;
import androidx.compose.e.h.m;
import androidx.compose.material3.z;

public final class ThemeColors {

    private static final aL<ExtendedColors> localColorsDefault = A.a(ThemeColors::createDefaultExtendedColors);

    /**
     * Returns the one instance created at class load.
     */
    public static final aL<ExtendedColors> getLocalThemeColors() {
        return localColorsDefault;
    }

    /**
     * A new scheme is built on every call; nothing here caches it.
     */
    public static final z getMaterialColorScheme() {
        z a2 = androidx.compose.material3.A.a(
                Palette.getPrimary(),
                Palette.getWhite(),
                Palette.getIce(),
                Palette.getCarbon(),
                0L,
                Palette.getSteel(),
                Palette.getWhite(),
                Palette.getIce(),
                Palette.getCarbon(),
                0L,
                0L,
                0L,
                0L,
                Palette.getWhite(),
                Palette.getCarbon(),
                Palette.getWhite(),
                Palette.getCarbon(),
                Palette.getIce(),
                Palette.getSteel(),
                0L,
                Palette.getCarbon(),
                Palette.getWhite(),
                Palette.getDanger(),
                Palette.getWhite(),
                Palette.getDangerBg(),
                Palette.getDangerText(),
                Palette.getBorder(),
                Palette.getBorder(),
                0L,
                m.a.b(),
                m.a.b(),
                m.a.b(),
                Palette.getIce(),
                Palette.getWhite(),
                m.a.b(),
                Palette.getIce(),
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                268967440,
                65520,
                null
        );
        return a2;
    }

    private static final ExtendedColors createDefaultExtendedColors() {
        // Every color slot is passed as 0L.
        return new ExtendedColors(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 4194303, null);
    }
}
