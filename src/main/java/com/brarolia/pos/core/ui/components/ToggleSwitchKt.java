package com.brarolia.pos.core.ui.components;

import androidx.compose.d.aP;
import androidx.compose.d.bc;
import androidx.compose.d.n;
import androidx.compose.e.h.m;
import androidx.compose.material3.bL;
import androidx.compose.material3.bM;

import com.brarolia.pos.core.ui.theme.Palette;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ToggleSwitchKt {

    public static final void ToggleSwitch(
            boolean checked,
            Function1<? super Boolean, Unit> onCheckedChange,
            androidx.compose.e.q modifier,
            boolean enabled,
            n composer,
            int changed,
            int defaults) {
        n composer3 = composer.c(240103);
        // Bits recording which parameters changed since the last composition
        int dirty = changed;
        // Each parameter owns a pair of bits: checked 2/4, onCheckedChange 16/32, modifier
        // 128/256, enabled 1024/2048. A pair is filled here only when the caller passed it as
        // zero.
        if ((changed & 6) == 0) {
            dirty |= composer3.b(checked) ? 4 : 2;
        }
        if ((changed & 48) == 0) {
            dirty |= composer3.c(onCheckedChange) ? 32 : 16;
        }
        // A defaulted modifier or enabled sets both bits of its pair (384 or 3072).
        if ((defaults & 4) != 0) {
            dirty |= 384;
        } else if ((changed & 384) == 0) {
            dirty |= composer3.b(modifier) ? 256 : 128;
        }
        if ((defaults & 8) != 0) {
            dirty |= 3072;
        } else if ((changed & 3072) == 0) {
            dirty |= composer3.b(enabled) ? 2048 : 1024;
        }
        // 1171 keeps bits 0, 1, 4, 7 and 10. The test is false only when bits 1, 4, 7 and 10 are
        // all set and bit 0 is clear, which takes the else branch.
        if (composer3.a((dirty & 1171) != 1170, dirty & 1)) {
            if ((defaults & 4) != 0) {
                modifier = androidx.compose.e.q.a;
            }
            if ((defaults & 8) != 0) {
                enabled = true;
            }

            bL switchDefaults = bL.a;
            // Enabled borders reuse their track colors. Disabled colors derive from Primary or
            // Steel with 0.45 for tracks and 0.6 for borders.
            long checkedThumbColor = Palette.getWhite();
            long checkedTrackColor = Palette.getPrimary();
            long checkedBorderColor = Palette.getPrimary();
            long uncheckedThumbColor = Palette.getWhite();
            long uncheckedTrackColor = Palette.getSteel();
            long uncheckedBorderColor = Palette.getSteel();
            long disabledCheckedThumbColor = Palette.getWhite();
            long disabledCheckedTrackColor = m.a(Palette.getPrimary(), 0.45f, 0.0f, 0.0f, 0.0f, 14);
            long disabledCheckedBorderColor = m.a(Palette.getPrimary(), 0.6f, 0.0f, 0.0f, 0.0f, 14);
            long disabledUncheckedThumbColor = Palette.getWhite();
            long disabledUncheckedTrackColor = m.a(Palette.getSteel(), 0.45f, 0.0f, 0.0f, 0.0f, 14);
            long disabledUncheckedBorderColor = m.a(Palette.getSteel(), 0.6f, 0.0f, 0.0f, 0.0f, 14);
            int i = bL.b;

            // The flags passed on keep bits 1-3, 4-6 and 7-9 in place. Enabled moves from bits
            // 10-12 to 13-15 (0xE000, dirty << 3) because the callee takes a null fourth argument
            // ahead of it.
            bM.a(
                    checked,
                    onCheckedChange,
                    modifier,
                    null,
                    enabled,
                    bL.a(
                            checkedThumbColor, checkedTrackColor, checkedBorderColor, 0L,
                            uncheckedThumbColor, uncheckedTrackColor, uncheckedBorderColor, 0L,
                            disabledCheckedThumbColor, disabledCheckedTrackColor, disabledCheckedBorderColor, 0L,
                            disabledUncheckedThumbColor, disabledUncheckedTrackColor, disabledUncheckedBorderColor, 0L,
                            composer3, 907764150, 28038, 34952
                    ),
                    null,
                    composer3,
                    (0xE & dirty) | (0x70 & dirty) | (0x380 & dirty) | (0xE000 & (dirty << 3)),
                    72
            );
        } else {
            composer3.n();
        }
        bc endRestartGroup = composer3.m();
        if (endRestartGroup != null) {
            // Captures the resolved values, but defaults is passed again, so a defaulted modifier
            // or enabled is reset the same way on restart.
            final androidx.compose.e.q restartModifier = modifier;
            final boolean restartEnabled = enabled;
            endRestartGroup.a((given0, given1) -> restartToggleSwitch(checked, onCheckedChange, restartModifier, restartEnabled, changed, defaults, (n) given0, ((Integer) given1).intValue()));
        }
    }

    private static final Unit restartToggleSwitch(boolean checked, Function1 onCheckedChange, androidx.compose.e.q modifier, boolean enabled, int changed, int defaults, n composer, int force) {
        ToggleSwitch(checked, onCheckedChange, modifier, enabled, composer, aP.a(changed | 1), defaults);
        return Unit.INSTANCE;
    }
}
