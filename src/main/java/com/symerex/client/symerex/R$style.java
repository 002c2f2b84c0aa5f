package com.symerex.client.symerex;

/**
 * Holds the style resource id constant for Theme_NoBackground.
 */
public final class R$style {
	public static final int Theme_NoBackground = 0x7f040000;
}
