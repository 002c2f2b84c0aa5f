/*
 * Declares an AndroidLuaJPlayer subclass that adds no members of its own.
 */
package com.symerex.client.symerex;

import com.symerex.client.luaj.android.AndroidLuaJPlayer;

public class SymeRexPlayer extends AndroidLuaJPlayer {
}
