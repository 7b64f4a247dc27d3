/*
 * Fills the navigation bar, tab row and pager fields of a GenericActivity by looking up their
 * resource ids in the given source. It returns an unbinder that clears those same three fields.
 * Each lookup uses findRequiredView and castView, and the string argument names the target field.
 * A missing or wrongly typed view therefore fails while binding, not at first use.
 */
package pt.beware.wdaa.screens;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.customViews.tabs.SlidingTabLayout;

public class GenericActivity$$ViewBinder<T extends GenericActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.navbar, "field 'navBar'");
    target.navBar = finder.<NavBar>castView(view, R.id.navbar, "field 'navBar'");
    view = finder.findRequiredView(source, R.id.tabRow, "field 'tabBar'");
    target.tabBar = finder.<SlidingTabLayout>castView(view, R.id.tabRow, "field 'tabBar'");
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = finder.<ViewPager>castView(view, R.id.pager, "field 'pager'");
    return unbinder;
  }

  /**
   * Subclasses can override this to return an unbinder that also clears their own fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends GenericActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind call throws, because the target was dropped by the first call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Releasing the target means the unbinder keeps no reference to the activity after
      // unbinding.
      target = null;
    }

    protected void unbind(T target) {
      target.navBar = null;
      target.tabBar = null;
      target.pager = null;
    }
  }
}
