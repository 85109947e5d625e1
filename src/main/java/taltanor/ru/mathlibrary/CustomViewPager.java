/*
 * A ViewPager whose swiping can be switched off. While pagingEnabled is false, both touch handlers
 * return false without passing the event to ViewPager, so the pager neither intercepts nor handles
 * touches. Paging starts enabled.
 */
package taltanor.ru.mathlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends androidx.viewpager.widget.ViewPager {
  private boolean pagingEnabled;

  public CustomViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.pagingEnabled = true;
  }

  public boolean onInterceptTouchEvent(MotionEvent event) {
    return this.pagingEnabled && super.onInterceptTouchEvent(event);
  }

  public boolean onTouchEvent(MotionEvent event) {
    return this.pagingEnabled && super.onTouchEvent(event);
  }

  public void setPagingEnabled(boolean enabled) {
    this.pagingEnabled = enabled;
  }
}
