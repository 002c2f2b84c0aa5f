package com.symerex.client.luaj.android;

import android.util.Log;

import unnamed.LibFunction;
import unnamed.LuaArgs;
import unnamed.LuaValue;
import unnamed.Platform2;

final class LuaPrintFunction extends LibFunction
{
  LuaPrintFunction(AndroidLuaJPlayer player) { }

  @Override
  public final LuaArgs invoke(LuaArgs args) {
    StringBuilder sb = new StringBuilder();
    LuaValue             tostring = Platform2.globals().get("tostring");
    for (int i=1,n=args.argCount(); i<=n; i++) {
      if (i>1) sb.append('\t');
      sb.append( tostring.call(args.arg(i)).toLuaString().toJavaString() );
    }
    Log.v("LuaPrint",sb.toString());
    return EMPTY;
  }
}
