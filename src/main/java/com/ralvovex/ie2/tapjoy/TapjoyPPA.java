package com.ralvovex.ie2.tapjoy;

/**
 * Holds the PPA names reported to Tapjoy; each value must match the portal name exactly, including
 * case.
 */
public class TapjoyPPA {
    public static final String TJC_WATCH_THE_INTRO_VIDEO = "YOUR_PPA_ID_WATCH_THE_INTRO_VIDEO";	// Add your app-specific PPA name here. The name is case sensitive and must match exactly what you have used in TapJoy Developers Portal
    public static final String TJC_GET_LEVEL_TWO = "YOUR_PPA_ID_GET_LEVEL_TWO"; // Add your app-specific PPA name here. The name is case sensitive and must match exactly what you have used in TapJoy Developers Portal
}
