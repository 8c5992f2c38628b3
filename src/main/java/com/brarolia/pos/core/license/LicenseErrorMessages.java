/*
 * Maps each license validation error to a fixed Spanish message for the user. Each listed constant
 * has its own text, except signature failures and malformed licenses, which share one.
 */
package com.brarolia.pos.core.license;

import kotlin.NoWhenBranchMatchedException;

public final class LicenseErrorMessages {
    public static final String describeError(LicenseError error) {
        String str;
        // A null error throws NullPointerException at this switch, before any case is matched.
        switch (error) {
            case EXPIRED:
                str = "La licencia recibida ya venció. Renueva tu plan para reactivar las funciones.";
                break;
            case WRONG_DEVICE:
                str = "La licencia recibida es de otro equipo.";
                break;
            case WRONG_TENANT:
                str = "La licencia recibida es de otro negocio.";
                break;
            case FUTURE_ISSUED:
                str = "La licencia recibida tiene una fecha de emisión inválida (revisa el reloj del equipo).";
                break;
            // Both cases yield the same text, so the message alone cannot tell them apart.
            case BAD_SIGNATURE:
            case MALFORMED:
                str = "No se pudo validar la firma de la licencia recibida.";
                break;
            // Reached only if the enum has a value not listed above; it throws instead of
            // returning null.
            default:
                throw new NoWhenBranchMatchedException();
        }
        return str;
    }
}
