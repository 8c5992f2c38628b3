package com.brarolia.pos.core.link;

import java.net.InetAddress;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

public final class HostInfo {

    /**
     * Returns "os — host", or just os when no usable host name is found; lookup failures never
     * escape.
     */
    public static final String describeHost() {
        String rawOsName = System.getProperty("os.name");
        String os = rawOsName != null && !StringsKt.isBlank(rawOsName) ? rawOsName : null;
        // A null or blank os.name falls back to "Escritorio".
        if (os == null) {
            os = "Escritorio";
        }

        Object hostNameResult;
        // Any Throwable from the host lookup is caught and turned into a missing host, so only the
        // OS part is returned.
        try {
            Result.Companion companion = Result.Companion;
            hostNameResult = Result.constructor_impl(InetAddress.getLocalHost().getHostName());
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            hostNameResult = Result.constructor_impl(ResultKt.createFailure(th));
        }
        if (Result.isFailure_impl(hostNameResult)) {
            hostNameResult = null;
        }
        String hostName = (String) hostNameResult;
        String host = hostName != null && !StringsKt.isBlank(hostName) ? hostName : null;
        return host != null ? os + " — " + host : os;
    }
}
