/*
 * Resolves the API base URL, letting a system property override the built-in default.
 */
package com.brarolia.pos.core.session;

import kotlin.text.StringsKt;

public final class ApiConfig {

    private static final String BASE_URL = "https://api.pos-service.example";

    public static final String getBaseUrl() {
        String trimmed = StringsKt.trim(System.getProperty("enaro.api.baseUrl", BASE_URL)).toString();
        char[] chars = new char[1];
        chars[0] = '/';
        // Removes every trailing slash, so "a.example//" becomes "a.example".
        return StringsKt.trimEnd(trimmed, chars);
    }
}
