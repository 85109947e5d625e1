/*
 * Estimates how many channel tiles fit along one screen dimension, where each tile takes 90 dp
 * plus a margin dimension.
 */
package taltanor.ru.mathlibrary;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
  public static int computeColumnCount(Context context, int maxColumn, int orientation) {
    DisplayMetrics d = context.getResources().getDisplayMetrics();
    int width = d.widthPixels;
    int height = d.heightPixels;

    int size = width;
    if (orientation == 1) {
      size = height;
    }
    // Truncates toward zero; e.g. 1080 px at density 3 with a 30 px margin gives 1080 / 300 = 3
    // columns, then capped at maxColumn. A dimension narrower than one tile gives 0.
    int columns = (int) ((float) size / (dpToPixels(context, 90) + context.getResources().getDimension(Dimens.dimenMarginChannel)));
    if (columns > maxColumn) {
      return maxColumn;
    } else {
      return columns;
    }
  }

  public static float dpToPixels(Context context, int dp) {
    DisplayMetrics d = context.getResources().getDisplayMetrics();
    return dp * d.density;
  }

}
