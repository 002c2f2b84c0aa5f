package unnamed;

@SuppressWarnings("rawtypes")
public final class LuaScriptRunner implements Handler2 {
   private static String initScript = "init.lua";
   public static String mainScript = "main.lua";
   public final dx interpreter;

   public LuaScriptRunner() {
      this(new du());
      dv.s(interpreter);
      interpreter.z(new fd());
      interpreter.z(new fr());
      interpreter.z(new fm());
      interpreter.z(new gb());
      interpreter.z(new fv());
      interpreter.z(new fh());
   }

   private LuaScriptRunner(dx interpreter) {
      this.interpreter = interpreter;
      dv.s(interpreter);
   }

   private static void log(String s) {
      System.out.println("LuaJApp: " + s);
   }

   public final void installLibrary(Session session) {
      PlatformLib.init(this.interpreter, session);
   }

   @Override
   public final void handle(Object[] args) {
      // args must be {String, Boolean}. Any other shape throws here, outside the try, so the
      // exception reaches the invoker.
      String script = (String)args[0];
      boolean flag = ((Boolean)args[1]).booleanValue();

      try {
         // Scripts are required by module name, without the ".lua" suffix.
         dt luastring = dx.c(script.endsWith(".lua") ? script.substring(0, script.length() - 4) : script);
         eg luaargs = this.interpreter.g("require").a((eg)luastring);
         // A result is logged only in verbose mode and only when it is not dx.f.
         if(flag && luaargs.T() != dx.f) {
            log(new StringBuffer().append("script '").append(script).append("' returned ").append(luaargs).toString());
         }
      } catch (Throwable throwable) {
         if(flag) {
            log(new StringBuffer().append("script '").append(script).append("' threw ").append(throwable).toString());
         }
      }

   }

   @SuppressWarnings("unchecked")
public final void startScripts(Session session) {
      Invoker invoker = session.invoker;
      Object initHandler = this;
      Object[] initArgs = new Object[2];
      initArgs[0] = initScript;
      boolean initVerbose = false;
      initArgs[1] = Boolean.valueOf(initVerbose);
      invoker.invoke(initHandler, initArgs);
      Object mainHandler = this;
      Object[] mainArgs = new Object[2];
      mainArgs[0] = mainScript;
      boolean mainVerbose = true;
      mainArgs[1] = Boolean.valueOf(mainVerbose);
      invoker.invoke(mainHandler, mainArgs);
   }
}
