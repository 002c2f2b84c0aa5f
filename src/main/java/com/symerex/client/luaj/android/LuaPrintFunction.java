/*
 * Lua print replacement that converts each argument with the global tostring and joins the results
 * with tabs, as standard print does. It writes the line to the Android verbose log under the tag
 * "LuaPrint" and returns no values.
 */
package com.symerex.client.luaj.android;

import android.util.Log;

import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

final class LuaPrintFunction extends VarArgFunction
{
  LuaPrintFunction(AndroidLuaJPlayer player) { }

  @Override
  public final Varargs invoke(Varargs args) {
    StringBuilder sb = new StringBuilder();
    LuaValue             tostring = LuaThread.getGlobals().get("tostring");
    for (int i=1,n=args.narg(); i<=n; i++) {
      if (i>1) sb.append('\t');
      sb.append( tostring.call(args.arg(i)).tojstring() );
    }
    Log.v("LuaPrint",sb.toString());
    return NONE;
  }
}
