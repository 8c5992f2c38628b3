package com.brarolia.pos.core.theme;

import androidx.compose.material3.bj;

public final class ThemeShapes {

    /**
     * Only the second to fourth slots are set, to 8, 12 and 12; the first and fifth are null.
     */
    private static final bj defaultShapes = new bj(
            null,
            (androidx.compose.b.i.a) androidx.compose.b.i.g.a(androidx.compose.e.x.h.c(8.0f)),
            (androidx.compose.b.i.a) androidx.compose.b.i.g.a(androidx.compose.e.x.h.c(12.0f)),
            (androidx.compose.b.i.a) androidx.compose.b.i.g.a(androidx.compose.e.x.h.c(12.0f)),
            null,
            17,
            null
    );
    private static final androidx.compose.b.i.f avatarShape = androidx.compose.b.i.g.a(androidx.compose.e.x.h.c(50.0f));

    /**
     * Same instance on every call.
     */
    public static final bj getShapes() {
        return defaultShapes;
    }

    public static final androidx.compose.b.i.f getAvatarShape() {
        return avatarShape;
    }
}
