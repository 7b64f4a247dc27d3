/*
 * Fills the view fields of a ContentDetailActivity from a view hierarchy and returns an unbinder
 * that later clears them. bind looks up each required view by id in the source, casts it to the
 * field's type and stores it on the target. The returned InnerUnbinder keeps the target until
 * unbind nulls the same six fields, and it allows that only once.
 */
package pt.beware.wdaa.places;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.renleren.common.widgets.GalleryPlus;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.PlaceHeaderView;
import pt.beware.wdaa.R;

public class ContentDetailActivity$$ViewBinder<T extends ContentDetailActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created first and keeps the target, so a later unbind can clear every field
    // assigned below.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The quoted text names the field, so the error raised for a missing or wrongly typed view
    // says which field failed.
    view = finder.findRequiredView(source, R.id.navbar, "field 'navbar'");
    target.navbar = finder.castView(view, R.id.navbar, "field 'navbar'");
    view = finder.findRequiredView(source, R.id.gallery, "field 'galleryView'");
    target.galleryView = finder.castView(view, R.id.gallery, "field 'galleryView'");
    view = finder.findRequiredView(source, R.id.scrollview, "field 'scrollView'");
    target.scrollView = finder.castView(view, R.id.scrollview, "field 'scrollView'");
    view = finder.findRequiredView(source, R.id.header, "field 'placeHeaderView'");
    target.placeHeaderView = finder.castView(view, R.id.header, "field 'placeHeaderView'");
    view = finder.findRequiredView(source, R.id.description, "field 'descriptionView'");
    target.descriptionView = finder.castView(view, R.id.description, "field 'descriptionView'");
    view = finder.findRequiredView(source, R.id.mapview, "field 'mapView'");
    target.mapView = finder.castView(view, R.id.mapview, "field 'mapView'");
    return unbinder;
  }

  /**
   * Protected so a subclass binder can return its own unbinder that also clears fields it adds.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends ContentDetailActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // unbind sets target to null after the first call, so a second call throws here instead of
      // clearing fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears exactly the fields bind assigned, so the activity stops referencing the views.
     */
    protected void unbind(T target) {
      target.navbar = null;
      target.galleryView = null;
      target.scrollView = null;
      target.placeHeaderView = null;
      target.descriptionView = null;
      target.mapView = null;
    }
  }
}
