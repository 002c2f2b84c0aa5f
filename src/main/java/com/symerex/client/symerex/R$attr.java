package com.symerex.client.symerex;

/**
 * Declares no attribute resource ids; the class is empty.
 */
public final class R$attr { }
