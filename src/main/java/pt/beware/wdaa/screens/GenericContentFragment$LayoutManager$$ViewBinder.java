/*
 * Binds the four views used by GenericContentFragment.LayoutManager from a source view hierarchy
 * and returns an Unbinder that later clears them. bind looks up each view by its resource id
 * through the Finder, casts it to the field's type and stores it on the target. The returned
 * InnerUnbinder keeps the target until unbind is called, then nulls those same four fields. A
 * second unbind on the same unbinder throws, so each bind allows one unbind.
 */
package pt.beware.wdaa.screens;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import pt.beware.wdaa.R;

public class GenericContentFragment$LayoutManager$$ViewBinder<T extends GenericContentFragment.LayoutManager> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder is created before any lookup so that it refers to the same target whose fields
    // are filled below.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView reports the quoted field name when the id is missing, so the layout passed
    // as source must contain all four ids.
    view = finder.findRequiredView(source, R.id.loadingContainer, "field 'loadingContainerView'");
    target.loadingContainerView = finder.castView(view, R.id.loadingContainer, "field 'loadingContainerView'");
    view = finder.findRequiredView(source, R.id.list, "field 'listView'");
    target.listView = finder.castView(view, R.id.list, "field 'listView'");
    view = finder.findRequiredView(source, R.id.message, "field 'messageView'");
    target.messageView = finder.castView(view, R.id.message, "field 'messageView'");
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress, "field 'progressBar'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends GenericContentFragment.LayoutManager> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Nulling the target after clearing is what makes a repeat call reach this exception instead
      // of clearing the fields twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears exactly the fields that bind assigned, so the target stops holding the views after
     * unbinding.
     */
    protected void unbind(T target) {
      target.loadingContainerView = null;
      target.listView = null;
      target.messageView = null;
      target.progressBar = null;
    }
  }
}
