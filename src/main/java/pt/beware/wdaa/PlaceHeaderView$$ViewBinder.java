/*
 * Butter Knife binding for PlaceHeaderView. bind finds each required child by id in the source,
 * casts it to its field's type and assigns it. The returned unbinder nulls the same five fields. A
 * missing id makes findRequiredView throw, with the field name in the message. Unbinding a second
 * time throws IllegalStateException, because the first unbind drops the target reference.
 */
package pt.beware.wdaa;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

// Generated code from Butter Knife. Do not modify!
public class PlaceHeaderView$$ViewBinder<T extends PlaceHeaderView> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // backgroundView is declared as a plain View, so no cast is needed.
    view = finder.findRequiredView(source, R.id.background, "field 'backgroundView'");
    target.backgroundView = view;
    view = finder.findRequiredView(source, R.id.button, "field 'buttonView'");
    target.buttonView = finder.castView(view, R.id.button, "field 'buttonView'");
    view = finder.findRequiredView(source, R.id.title, "field 'titleView'");
    target.titleView = finder.castView(view, R.id.title, "field 'titleView'");
    view = finder.findRequiredView(source, R.id.bottom_bar, "field 'bottomBarView'");
    target.bottomBarView = finder.castView(view, R.id.bottom_bar, "field 'bottomBarView'");
    view = finder.findRequiredView(source, R.id.left_text, "field 'leftTextView'");
    target.leftTextView = finder.castView(view, R.id.left_text, "field 'leftTextView'");
    return unbinder;
  }

  /**
   * Protected factory that a subclass binder can override to return an unbinder that also clears
   * its own fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends PlaceHeaderView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Clearing the target makes any later unbind hit the check above.
      target = null;
    }

    protected void unbind(T target) {
      target.backgroundView = null;
      target.buttonView = null;
      target.titleView = null;
      target.bottomBarView = null;
      target.leftTextView = null;
    }
  }
}
