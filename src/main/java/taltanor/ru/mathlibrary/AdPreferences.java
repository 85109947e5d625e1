/*
 * Reads and writes one boolean flag in the private preferences file named by PrefsStore.prefsName.
 * If the flag was never written, the read returns true.
 */
package taltanor.ru.mathlibrary;

import android.content.Context;
import android.content.SharedPreferences;

public class AdPreferences {
  public static boolean isCommonAdsEnabled(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PrefsStore.prefsName, Context.MODE_PRIVATE);
    return prefs.getBoolean("adv_is_common_lite", true);
  }

  public static void setCommonAdsEnabled(boolean enabled, Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PrefsStore.prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean("adv_is_common_lite", enabled);
    edit.apply();
    edit.commit();
  }
}
