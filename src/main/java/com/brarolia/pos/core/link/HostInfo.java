/*
 * Builds a readable label for the current machine from the operating-system name and the local
 * host name, such as "Linux — box1", falling back to the OS label alone when the host name is
 * absent or blank.
 */
package com.brarolia.pos.core.link;

import java.net.InetAddress;

import kotlin.text.StringsKt;

public final class HostInfo {

    public static final String describeHost() {
        String rawOsName = System.getProperty("os.name");
        String os = rawOsName != null && !StringsKt.isBlank(rawOsName) ? rawOsName : null;
        if (os == null) {
            os = "Escritorio";
        }

        String hostName;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (Throwable th) {
            hostName = null;
        }
        String host = hostName != null && !StringsKt.isBlank(hostName) ? hostName : null;
        return host != null ? os + " — " + host : os;
    }
}
