package com.zenrivan.android.config;

import java.util.Locale;

public class constants {

    /**
     * The API's base address. A setting: tests and the start example point it at the API stand-in
     * on this machine before the first call.
     */
    public static String API_BASE_URL = "https://app.zenrivan.com/v1/";

    /** The device language as an ISO 639-2 code, for the pages' X-PMS-Language header. */
    public static String getLangISO3() {
        return Locale.getDefault().getISO3Language();
    }
}
