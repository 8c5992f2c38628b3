package com.brarolia.pos.core.theme;

import androidx.compose.d.A;
import androidx.compose.d.aL;
import androidx.compose.d.n;
import androidx.compose.e.w.a.t;
import androidx.compose.e.w.aa;
import androidx.compose.e.x.v;
import androidx.compose.material3.cl;

import app.resources.FontResources;
import app.generated.ui.resources.keys.FontKeys;

public final class ThemeTypography {

    /**
     * Built once at class load from library font families, not from the font resources loaded in
     * currentTypography. defaultTypography returns this same instance each time.
     */
    private static final AppTextStyles typographyDefaults = buildTextStyles(androidx.compose.e.w.a.f.a.b(), androidx.compose.e.w.a.f.a.d());
    private static final aL<AppTextStyles> localTypography = A.a(ThemeTypography::defaultTypography);

    /**
     * Line height scales with font size. Large heading is 1.2 (28 → 33.6), the other headings 1.3
     * (22 → 28.6, 18 → 23.4), body 1.5 (15 → 22.5, 13 → 19.5) and mono 1.4 (15 → 21, 13 → 18.2, 24
     * → 33.6). Changing a size means recomputing its height.
     */
    private static final AppTextStyles buildTextStyles(androidx.compose.e.w.a.f interFamily, androidx.compose.e.w.a.f jetBrainsMonoFamily) {
        aa headingLarge = new aa(
                0L,
                v.a(28),
                t.a.f(),
                null,
                null,
                interFamily,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                null,
                0,
                0,
                v.a(33.6d),
                null,
                null,
                null,
                0,
                0,
                null,
                16646105,
                null
        );
        aa headingMedium = new aa(
                0L,
                v.a(22),
                t.a.f(),
                null,
                null,
                interFamily,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                null,
                0,
                0,
                v.a(28.6d),
                null,
                null,
                null,
                0,
                0,
                null,
                16646105,
                null
        );
        // Unlike the larger headings, this one uses the weight paired with Inter Medium, not Bold.
        aa headingSmall = new aa(
                0L,
                v.a(18),
                t.a.d(),
                null,
                null,
                interFamily,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                null,
                0,
                0,
                v.a(23.4d),
                null,
                null,
                null,
                0,
                0,
                null,
                16646105,
                null
        );
        aa bodyMedium = new aa(
                0L,
                v.a(15),
                t.a.c(),
                null,
                null,
                interFamily,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                null,
                0,
                0,
                v.a(22.5d),
                null,
                null,
                null,
                0,
                0,
                null,
                16646105,
                null
        );
        aa bodySmall = new aa(
                0L,
                v.a(13),
                t.a.c(),
                null,
                null,
                interFamily,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                null,
                0,
                0,
                v.a(19.5d),
                null,
                null,
                null,
                0,
                0,
                null,
                16646105,
                null
        );
        // The mono family registers only Regular and Medium files, and every mono style here uses
        // the Regular weight.
        aa captionLarge = new aa(
                0L,
                v.a(15),
                t.a.c(),
                null,
                null,
                jetBrainsMonoFamily,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                null,
                0,
                0,
                v.a(21),
                null,
                null,
                null,
                0,
                0,
                null,
                16646105,
                null
        );
        aa captionSmall = new aa(
                0L,
                v.a(13),
                t.a.c(),
                null,
                null,
                jetBrainsMonoFamily,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                null,
                0,
                0,
                v.a(18.2d),
                null,
                null,
                null,
                0,
                0,
                null,
                16646105,
                null
        );
        aa numericDisplay = new aa(
                0L,
                v.a(24),
                t.a.c(),
                null,
                null,
                jetBrainsMonoFamily,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                null,
                0,
                0,
                v.a(33.6d),
                null,
                null,
                null,
                0,
                0,
                null,
                16646105,
                null
        );
        return new AppTextStyles(headingLarge, headingMedium, headingSmall, bodyMedium, bodySmall, captionLarge, captionSmall, numericDisplay);
    }

    public static final aL<AppTextStyles> getLocalTypography() {
        return localTypography;
    }

    public static final AppTextStyles currentTypography(n composer, int changed) {
        // Each weight below is paired with its own font file: Regular, Medium, Semibold, Bold. The
        // same weights appear in the styles built by buildTextStyles.
        androidx.compose.e.w.a.f interFamily$iv = androidx.compose.e.w.a.g.a(
                org.jetbrains.a.a.g.a(FontResources.getFontInterRegular(FontKeys.INSTANCE), t.a.c(), 0, null, composer, 48, 12),
                org.jetbrains.a.a.g.a(FontResources.getFontInterMedium(FontKeys.INSTANCE), t.a.d(), 0, null, composer, 48, 12),
                org.jetbrains.a.a.g.a(FontResources.getFontInterSemibold(FontKeys.INSTANCE), t.a.e(), 0, null, composer, 48, 12),
                org.jetbrains.a.a.g.a(FontResources.getFontInterBold(FontKeys.INSTANCE), t.a.f(), 0, null, composer, 48, 12)
        );
        androidx.compose.e.w.a.f monoFamily$iv = androidx.compose.e.w.a.g.a(
                org.jetbrains.a.a.g.a(FontResources.getFontJetbrainsMonoRegular(FontKeys.INSTANCE), t.a.c(), 0, null, composer, 48, 12),
                org.jetbrains.a.a.g.a(FontResources.getFontJetbrainsMonoMedium(FontKeys.INSTANCE), t.a.d(), 0, null, composer, 48, 12)
        );
        n $composer = composer;
        // Uses | rather than || so the second check still runs when the first already reports a
        // change, keeping the call sequence the same on every pass.
        boolean invalid$iv = $composer.b(interFamily$iv) | $composer.b(monoFamily$iv);
        Object it$iv = $composer.s();
        // Rebuild only when a font family changed or nothing is remembered yet
        if (invalid$iv || it$iv == n.a.a()) {
            AppTextStyles aVar = buildTextStyles(interFamily$iv, monoFamily$iv);
            $composer.a((Object) aVar);
            it$iv = aVar;
        }
        AppTextStyles currentTypography = (AppTextStyles) it$iv;
        return currentTypography;
    }

    public static final cl toMaterialTypography(AppTextStyles typography, n composer, int changed, int defaults) {
        // The first three slots are null. Heading medium, heading small and body medium each fill
        // two slots, and captions map to the mono styles. Body medium and body small are also
        // copied with the weight paired with Inter Medium.
        cl materialTypo = new cl(
                null,
                null,
                null,
                typography.getHeadingLarge(),
                typography.getHeadingMedium(),
                typography.getHeadingSmall(),
                typography.getHeadingMedium(),
                typography.getHeadingSmall(),
                aa.a(typography.getBodyMedium(), 0L, 0L, t.a.d(), null, null, null, null, 0L, null, null, null, 0L, null, null, null, 0, 0, 0L, null, null, null, 0, 0, null, 16777211),
                typography.getBodyMedium(),
                typography.getBodyMedium(),
                typography.getBodySmall(),
                typography.getCaptionLarge(),
                aa.a(typography.getBodySmall(), 0L, 0L, t.a.d(), null, null, null, null, 0L, null, null, null, 0L, null, null, null, 0, 0, 0L, null, null, null, 0, 0, null, 16777211),
                typography.getCaptionSmall(),
                7,
                null
        );
        return materialTypo;
    }

    private static final AppTextStyles defaultTypography() {
        return typographyDefaults;
    }
}
