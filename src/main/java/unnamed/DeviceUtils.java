/*
 * Provides device helpers that probe storage paths, system settings and platform classes, plus an
 * MD5 override for the inherited codec. Storage paths are resolved once and cached in static
 * fields, and getStorageRoot's choice depends on what getExternalSdPath found. Platform and vendor
 * classes are reached through reflection, and each such lookup swallows its failures, returning
 * null or a default. getEnvProperty fills a shared static Properties object from a local file.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public final class DeviceUtils extends Base64Codec {
   private static Properties envProperties = new Properties();
   private static String[] externalSdCandidates = {"/sdcard/external_sd", "/sdcard-ext", "/sdcard/_ExternalSD"};
   private static String externalSdPath = null;
   private static String storageRoot = null;

   public static String getExternalSdPath() {
      // The path is cached after the first call. The first candidate that exists as a directory
      // wins, and /sdcard is the fallback.
      if(externalSdPath == null) {
         File file = new File("/sdcard");

         for(int i = 0; i < externalSdCandidates.length; ++i) {
            File candidate = new File(externalSdCandidates[i]);
            if(candidate.exists() && candidate.isDirectory()) {
               externalSdPath = candidate.getAbsolutePath();
               break;
            }
         }

         if(externalSdPath == null) {
            externalSdPath = file.getAbsolutePath();
         }
      }

      return externalSdPath;
   }

   public static String getStorageRoot(Context context) {
      if(storageRoot == null) {
         File file = new File("/", "emmc");
         if(file.exists() && file.isDirectory()) {
            storageRoot = file.getAbsolutePath();
         } else if(!getExternalSdPath().equals("/sdcard")) {
            storageRoot = (new File("/sdcard")).getAbsolutePath();
         } else {
            storageRoot = context.getFilesDir().getAbsolutePath();
         }
      }

      return storageRoot;
   }

   public static String getSprintProperty(Context context, int id) {
      try {
         Class cls = Class.forName("com.sprint.internal.SystemProperties");
         if(cls != null) {
            // An instance is built with the context, and getString(int) is called on it. Any
            // failure, including the class being absent, yields null.
            Object instance = cls.getConstructor(new Class[]{Context.class}).newInstance(new Object[]{context});
            Object value = cls.getMethod("getString", new Class[]{Integer.TYPE}).invoke(instance, new Object[]{Integer.valueOf(id)});
            if(value instanceof String) {
               return (String)value;
            }
         }
      } catch (Throwable throwable) {
         ;
      }

      return null;
   }

   public static String getResourceString(Context context, String name) {
      String value;
      try {
         // The resource id is read from a static field of the app's generated R$string class, so
         // name must match a string resource field exactly.
         int id = Class.forName(context.getPackageName() + ".R$string").getField(name).getInt(null);
         value = context.getResources().getString(id);
      } catch (Exception e) {
         return null;
      }

      return value;
   }

   public static String getSystemProperty(String key) {
      String result;
      try {
         String value = (String)Class.forName("android.os.SystemProperties").getMethod("get", new Class[]{String.class}).invoke(null, new Object[]{key});
         // An empty value is reported as null, as is any reflection failure.
         if(!"".equals(value)) {
            return value;
         }

         result = null;
      } catch (Exception e) {
         return null;
      }

      return result;
   }

   public static void setHdmiEnabled(boolean enabled, Activity activity) {
      try {
         // This makes two independent attempts: first the TV_STATUS settings key, if
         // Settings.System declares it, then the vendor HDMI manager class. A failure in one does
         // not stop the other.
         Field field = Settings.System.class.getField("TV_STATUS");
         if(enabled) {
            Settings.System.putInt(activity.getContentResolver(), (String)field.get(null), 1);
         } else {
            Settings.System.putInt(activity.getContentResolver(), (String)field.get(null), 0);
         }
      } catch (Exception e) {
         ;
      }

      try {
         Class manager = Class.forName("com.dell.android.hdmi.HdmiManager");
         Object instance = manager.getMethod("getInstance", new Class[]{Context.class}).invoke(manager, new Object[]{activity});
         if(enabled) {
            manager.getMethod("enableHdmi", (Class[])null).invoke(instance, (Object[])null);
         } else {
            manager.getMethod("disableHdmi", (Class[])null).invoke(instance, (Object[])null);
         }
      } catch (Exception e) {
         ;
      }
   }

   public static boolean isHdmiEnabled(Activity activity) {
      boolean enabled = false;

      try {
         Field field = Settings.System.class.getField("TV_STATUS");
         enabled = Settings.System.getInt(activity.getContentResolver(), (String)field.get(null), 0) == 1;
      } catch (Exception e) {
         ;
      }

      // Presence of the Dell HDMI manager counts as HDMI support.
      try {
         Class.forName("com.dell.android.hdmi.HdmiManager");
         enabled = true;
      } catch (Exception e) {
         ;
      }

      return enabled;
   }

   public static String getEnvProperty(String key) {
      // The file is loaded only when the key is missing, so a key absent from the file causes a
      // reread on every call, and each load merges into the shared table. If the file can't be
      // read, the lookup returns null.
      if(!envProperties.containsKey(key)) {
         try {
            URI uri = URI.create("file:///data/local/.examplevendor/qa/.env.properties");
            File file = new File(uri);
            FileInputStream fis = new FileInputStream(file);
            envProperties.load(fis);
            fis.close();
         } catch (Exception e) {
            ;
         }
      }

      return envProperties.getProperty(key);
   }

   @Override
   public final ByteSlice md5(ByteSlice slice) {
      byte[] data = slice.data;
      int offset = slice.offset;
      int length = slice.length;
      ByteSlice digestSlice = null;

      try {
         // MD5 is taken over the slice's window only. A new 16-byte slice is returned, or null
         // when the algorithm is unavailable.
         MessageDigest messagedigest = MessageDigest.getInstance("MD5");
         messagedigest.update(data, offset, length);
         byte[] digest = messagedigest.digest();
         digestSlice = new ByteSlice(digest, 0, digest.length);
      } catch (NoSuchAlgorithmException e) {
         ;
      }

      return digestSlice;
   }
}
