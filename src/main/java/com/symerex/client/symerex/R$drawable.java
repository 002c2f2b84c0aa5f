package com.symerex.client.symerex;

/**
 * Holds the drawable resource id constant for the icon image.
 */
public final class R$drawable {
	public static final int icon = 0x7f020000;
}
