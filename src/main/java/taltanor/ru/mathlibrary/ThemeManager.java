package taltanor.ru.mathlibrary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's colour theme. It is kept in the same "MY_SETTINGS" file as Prefs' values and read
 * anew on every call, so a change made in the settings shows on each screen the next time it
 * applies its theme. A fresh install is dark.
 */
public class ThemeManager {
  public enum Theme { dark, standard }

  private static String settingsFileName = "MY_SETTINGS";
  private static String themeKey = "THEME";

  public static Theme getTheme(Context context) {
    return loadTheme(context);
  }

  public static Theme loadTheme(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
    return Theme.valueOf(prefs.getString(themeKey, Theme.dark.name()));
  }

  public static void saveTheme(Theme theme, Context context) {
    SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
    prefs.edit().putString(themeKey, theme.name()).apply();
  }
}
