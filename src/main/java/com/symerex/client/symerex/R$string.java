package com.symerex.client.symerex;

/**
 * Holds string resource id constants, numbered consecutively from the first entry.
 */
public final class R$string {
	public static final int app_name = 0x7f030000;
	public static final int script = 0x7f030001;
	public static final int from_address = 0x7f030002;
	public static final int deeplink_domain = 0x7f030003;
	public static final int deeplink_scheme = 0x7f030004;
	public static final int url = 0x7f030005;
}
