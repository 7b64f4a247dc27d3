/*
 * Shows the content of one configured AppView as a list, with loading and error states.
 * instantiate stores the screen and view ids in the arguments, and onCreate resolves the AppView
 * from Configuration with them. onCreateView inflates the layout, binds a LayoutManager to it and
 * subscribes to the view's content observable on the main thread. Each emission switches the
 * layout between loading, error and list states. onDestroyView unsubscribes, so callbacks only run
 * while the views exist.
 */
package pt.beware.wdaa.screens;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.renleren.common.CFApp;
import com.renleren.common.utils.CFArrayAdapter2;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ViewUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import pt.beware.common.Localization;
import pt.beware.wdaa.R;
import pt.beware.wdaa.entity.BaseFragment;
import pt.beware.wdaa.services.Configuration;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Generic View that holds a ListView with generic list items, supporting a list of items with title and text, or a
 * single text item. Supports error and loading states.
 */
public class GenericContentFragment extends BaseFragment {
    private static final String TAG = CodeUtils.getTag(GenericContentFragment.class);
    /**
     * Rebuilt in every onCreateView; the subscription callbacks read this field, so they always
     * act on the current layout.
     */
    private LayoutManager layoutManager;
    private AppView appView;
    /**
     * Set in onCreateView and released in onDestroyView, pairing each subscription with one view
     * hierarchy.
     */
    private Subscription contentSubscription;

    /**
     * The appView assigned here is replaced in onCreate from the arguments, so only the two ids in
     * the Bundle carry over when the system recreates the fragment.
     */
    public static Fragment instantiate(AppView appView) {
        final GenericContentFragment fragment = new GenericContentFragment();
        fragment.appView = appView;
        final Bundle args = new Bundle();
        args.putInt("SCREEN_ID", appView.getScreenId());
        args.putInt("VIEW_ID", appView.getId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so 0 counts as absent. For example, arguments
     * without VIEW_ID give 0 and skip the lookup, and a lookup that returns null ends in the same
     * exception.
     */
    public static AppView getAppView(Bundle arguments) {
        final int appScreenId = arguments.getInt("SCREEN_ID");
        final int appViewId = arguments.getInt("VIEW_ID");

        AppView appView = null;
        if (appScreenId != 0 && appViewId != 0) {
            appView = Configuration.getConfiguration().getView(appScreenId, appViewId);
        }

        if (appView == null)
            throw new RuntimeException("Can't get View!");

        return appView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Always resolved from the arguments, because a fragment recreated by the system through
        // its no-arg constructor has no appView field set.
        appView = getAppView(getArguments());

        Log.i(TAG, String.format("Loading Generic Fragment for screen %s (screen id %d)",
                appView.getName(), appView.getScreenId()));
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.generic_fragment, container, false);

        layoutManager = new LayoutManager(root);

        // Emissions are moved to the main thread because the callbacks change view visibility and
        // set adapters.
        contentSubscription = appView.contentObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AppView.ContentLoader>() {
                    @Override public synchronized void onNext(AppView.ContentLoader contentLoader) {
                        // A loading emission ignores its contents and shows the spinner with the
                        // localized loading label.
                        if (contentLoader.isLoading) {

                            layoutManager.showLoading();

                        } else {
                            List<ViewContent> contents = contentLoader.contents;

                            // Null or empty contents still show an empty titled list, which hides
                            // the loading container. A size-1 list goes to showListWithOutTitles,
                            // and two or more items keep their titles.
                            if (CollectionUtils.isEmpty(contents)) {
                                layoutManager.showListWithTitles(new ArrayList<ViewContent>());
                            } else if (contents.size() == 1) {
                                layoutManager.showListWithOutTitles(contents);
                            } else {
                                layoutManager.showListWithTitles(contents);
                            }
                        }
                    }

                    @Override public void onCompleted() {

                    }

                    @Override public void onError(Throwable e) {
                        String msg = "Error :(";

                        // On test devices the text is extended with the error's message and, for a
                        // VolleyError with a response, its status. For example, a 500 response
                        // gives "Error :(", the message, then "[DEBUG] Server returned HTTP 500".
                        if (CFApp.isTestDevice()) {
                            if (e.getMessage() != null)
                                msg += "\n\n" + e.getMessage();
                            if (e instanceof VolleyError && ((VolleyError) e).networkResponse != null) {
                                NetworkResponse response = ((VolleyError) e).networkResponse;
                                msg += "\n\n[DEBUG] Server returned HTTP " + response.statusCode;
                            }
                        }
                        layoutManager.showError(msg);
                    }
                });

        return root;
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing before the views are torn down stops later emissions from touching them;
        // nulling the field makes a repeat call a no-op.
        if (contentSubscription != null) {
            contentSubscription.unsubscribe();
            contentSubscription = null;
        }
        super.onDestroyView();
    }

    /**
     * Holds the bound views of generic_fragment and switches them among the loading, error and
     * list states.
     */
    class LayoutManager {
        @BindView(R.id.loadingContainer) ViewGroup loadingContainerView;
        @BindView(R.id.list) ObservableListView listView;
        @BindView(R.id.message) TextView messageView;
        @BindView(R.id.progress) ProgressBar progressBar;

        public LayoutManager(ViewGroup root) {
            ButterKnife.bind(this, root);
        }

        public void showLoading() {
            listView.setVisibility(View.GONE);
            loadingContainerView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(Localization.tf("Label_wdaa_loading"));
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Reuses the loading container with the spinner hidden. messageView's visibility is left
         * as it was, so the text shows only if the layout or an earlier showLoading made it
         * visible.
         */
        public void showError(String message) {
            listView.setVisibility(View.GONE);
            loadingContainerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            messageView.setText(message);
        }

        public void showListWithTitles(List<ViewContent> contents) {
            showList(contents, true);
        }

        public void showListWithOutTitles(List<ViewContent> contents) {
            showList(contents, false);
        }

        private void showList(final List<ViewContent> contents, final boolean showTitles) {
            // A header is only attempted while the list has none, so repeated showList calls on
            // the same list don't stack headers.
            if (listView.getHeaderViewsCount() == 0) addHeaderIfNeeded(listView);

            if (parentHasHeader()) {
                ViewUtils.setPaddingTop(listView, 0);
            }

            listView.setVisibility(View.VISIBLE);
            loadingContainerView.setVisibility(View.GONE);

            // Each call sets a new adapter, replacing earlier rows. showTitles is captured, so
            // every row of one list either shows or hides its title.
            listView.setAdapter(new CFArrayAdapter2<ViewContent, GenericListItem>(getActivity(), contents) {
                @Override protected GenericListItem instantiateView(ViewGroup parent) {
                    return new GenericListItem(getActivity());
                }

                @Override protected void setupView(GenericListItem view, ViewContent item) {
                    // A null title is passed when titles are off, which setTitle uses to hide the
                    // title view.
                    view.setTitle(showTitles ? item.getTitle() : null);
                    view.setText(item.getDescription());
                    view.setUrl(item.getUrl());
                    view.setImages(item.getImages());
                    view.setBookable(item);
                }
            });
        }
    }
}
