/*
 * Runs Lua scripts as modules through a LuaJ globals table, which the public constructor loads
 * with the base, package, math, table, string and coroutine libraries. startScripts hands two
 * argument arrays to the session's invoker with this runner as handler: first the init script with
 * logging off, then the script named by mainScript with logging on. handle strips any .lua suffix
 * and calls require. installLibrary adds PlatformLib bindings to the same globals.
 */
package unnamed;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.MathLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;

@SuppressWarnings("rawtypes")
public final class LuaScriptRunner implements Handler2 {
   private static String initScript = "init.lua";
   public static String mainScript = "main.lua";
   public final LuaValue globals;

   public LuaScriptRunner() {
      this(new LuaTable());
      LuaThread.setGlobals(globals);
      globals.load(new BaseLib());
      globals.load(new PackageLib());
      globals.load(new MathLib());
      globals.load(new TableLib());
      globals.load(new StringLib());
      globals.load(new CoroutineLib());
   }

   private LuaScriptRunner(LuaValue globals) {
      this.globals = globals;
      LuaThread.setGlobals(globals);
   }

   private static void log(String s) {
      System.out.println("LuaJApp: " + s);
   }

   public final void installLibrary(LocationResult session) {
      PlatformLib.init(this.globals, session);
   }

   @Override
   public final void handle(Object[] args) {
      String script = (String)args[0];
      // args must hold the script name as a String and then a Boolean verbose flag, the shape
      // startScripts builds.
      boolean verbose = ((Boolean)args[1]).booleanValue();

      try {
         // Scripts are required by module name, without the ".lua" suffix.
         LuaString module = LuaValue.valueOf(script.endsWith(".lua") ? script.substring(0, script.length() - 4) : script);
         Varargs result = this.globals.get("require").invoke(module);
         // A result is logged only in verbose mode and only when it is not LuaValue.TRUE.
         if(verbose && result.arg1() != LuaValue.TRUE) {
            log(new StringBuffer().append("script '").append(script).append("' returned ").append(result).toString());
         }
      } catch (Throwable throwable) {
         // Any error, including a missing module, is swallowed; with verbose off it leaves no
         // trace.
         if(verbose) {
            log(new StringBuffer().append("script '").append(script).append("' threw ").append(throwable).toString());
         }
      }

   }

   @SuppressWarnings("unchecked")
public final void startScripts(LocationResult session) {
      Invoker invoker = session.invoker;
      Object[] initArgs = new Object[2];
      initArgs[0] = initScript;
      initArgs[1] = Boolean.valueOf(false);
      // The init script runs before the main script, and only the main script logs results or
      // errors.
      invoker.invoke(this, initArgs);
      Object[] mainArgs = new Object[2];
      mainArgs[0] = mainScript;
      mainArgs[1] = Boolean.valueOf(true);
      invoker.invoke(this, mainArgs);
   }
}
