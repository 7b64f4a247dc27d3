/*
 * Binds the five child views of a GenericListItem from a source view hierarchy and returns an
 * Unbinder that later clears them. bind finds each view by resource id through the Finder, casts
 * it and assigns it to the target's field. The InnerUnbinder holds the target until unbind, which
 * nulls the same five fields. Calling unbind a second time on one unbinder throws.
 */
package pt.beware.wdaa.screens;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.renleren.common.widgets.GalleryPlus;

import pt.beware.wdaa.R;

public class GenericListItem$$ViewBinder<T extends GenericListItem> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView reports the quoted field name when an id is absent, so generic_list_item
    // must contain all five ids.
    view = finder.findRequiredView(source, R.id.image, "field 'gallery'");
    target.gallery = finder.castView(view, R.id.image, "field 'gallery'");
    view = finder.findRequiredView(source, R.id.title, "field 'titleView'");
    target.titleView = finder.castView(view, R.id.title, "field 'titleView'");
    view = finder.findRequiredView(source, R.id.text, "field 'textView'");
    target.textView = finder.castView(view, R.id.text, "field 'textView'");
    view = finder.findRequiredView(source, R.id.url, "field 'urlView'");
    target.urlView = finder.castView(view, R.id.url, "field 'urlView'");
    view = finder.findRequiredView(source, R.id.bookBtn, "field 'bookBtn'");
    target.bookBtn = finder.castView(view, R.id.bookBtn, "field 'bookBtn'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends GenericListItem> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The target is nulled after clearing, so only the first call passes this check.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.gallery = null;
      target.titleView = null;
      target.textView = null;
      target.urlView = null;
      target.bookBtn = null;
    }
  }
}
