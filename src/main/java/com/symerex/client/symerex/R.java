package com.symerex.client.symerex;

public final class R {
/**
 * Declares no attribute resource ids; the class is empty.
 */
public static final class attr { }

/**
 * Holds the drawable resource id constant for the icon image.
 */
public static final class drawable {
	public static final int icon = 0x7f020000;
}

/**
 * Holds string resource id constants, numbered consecutively from the first entry.
 */
public static final class string {
	public static final int app_name = 0x7f030000;
	public static final int script = 0x7f030001;
	public static final int from_address = 0x7f030002;
	public static final int deeplink_domain = 0x7f030003;
	public static final int deeplink_scheme = 0x7f030004;
	public static final int url = 0x7f030005;
}

/**
 * Holds the style resource id constant for Theme_NoBackground.
 */
public static final class style {
	public static final int Theme_NoBackground = 0x7f040000;
}
}
