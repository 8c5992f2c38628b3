package com.brarolia.pos.sync;

/**
 * Interfaz marcadora sin miembros.
 */
public interface LicenseMarker {
}
