/*
 * Holds one view of a screen and loads its content list on demand, tagging the loaded list with
 * the language it was fetched in. getContents returns cached contents only while the current
 * language still matches that tag. Otherwise it starts a new API request through the contents
 * link. contentObservable wraps the same loading in a BehaviorSubject. Subscribers first see a
 * loading placeholder and then whatever the load task produces.
 */
package pt.beware.wdaa.screens;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.collections4.ListUtils;

import pt.beware.common.Localization;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.services.API;

import rx.Observable;
import rx.subjects.BehaviorSubject;

@EqualsAndHashCode
public class AppView implements Serializable {

    @Getter @SerializedName("_links") private AppViewLink links;
    @Getter @Nullable private Integer requestTypeId;
    @Getter private int id;
    @Getter private int screenId;
    /** Resolved lazily from the view content type code. */
    @Getter(lazy = true) @SerializedName("_a") private final ViewType type = ViewType.fromCode(getViewContentTypeCode());
    private int viewContentTypeId;
    private String timeChange;
    private ArrayList<ViewContent> contents;
    @Nullable private Integer displayOrder;
    @SerializedName("name") private String nameCode;
    @SerializedName("webViewURL") @Nullable private String webViewURLCode;
    private String contentsLang;
    /**
     * Cached stream from createObservable. It is reused until the language changes or the contents
     * are cleared.
     */
    private Observable<ContentLoader> contentObservable;
    @Getter(AccessLevel.PROTECTED) private String viewContentTypeCode;

    public String getName() {
        return Localization.tf(nameCode);
    }

    public String getWebViewURL() {
        return Localization.tOrNull(webViewURLCode);
    }

    public Observable<ContentLoader> contentObservable() {
        // Rebuilds the stream when none exists yet, when the language differs from the one the
        // contents were loaded in, or when no contents are held. A null load result leaves
        // contents null, so every later call builds a new stream.
        if (contentObservable == null || !CodeUtils.equals(Localization.getCurrentLanguage(), contentsLang) || contents == null) {
            contentObservable = createObservable();
        }
        return contentObservable;
    }

    @NonNull private Observable<ContentLoader> createObservable() {
        // The subject starts with an isLoading placeholder, so a subscriber sees a loading state
        // before the task finishes.
        BehaviorSubject<ContentLoader> subject = BehaviorSubject.create(new ContentLoader());
        // The completed load task is handed to a continuation that Utils builds from the subject.
        getContents().continueWith(Utils.<ContentLoader>continuationToObserver(subject, false));
        return subject.asObservable();
    }

    public Task<ContentLoader> getContents() {
        return hasLoadedContents() ? Task.forResult(new ContentLoader(contents)) : loadContents();
    }

    /** Contents loaded for a different language are discarded. */
    public boolean hasLoadedContents() {
        boolean alreadyLoaded;
        if (CodeUtils.equals(contentsLang, Localization.getCurrentLanguage())) {
            alreadyLoaded = contents != null;
        } else {
            // Dropping the contents here makes the next getContents call fetch them again in the
            // new language.
            contents = null;
            alreadyLoaded = false;
        }
        return alreadyLoaded;
    }

    public Task<ContentLoader> loadContents() {
        Task<ContentLoader> viewContentTask;
        if (links != null && links.contents != null) {
            // The language is recorded before the request starts. If the language changes while
            // the request is running, the stored result keeps the old tag and is discarded on the
            // next check.
            contentsLang = Localization.getCurrentLanguage();
            viewContentTask = API.getContents(links.contents, contentsLang).onSuccess(new Continuation<ArrayList<ViewContent>, ContentLoader>() {
                @Override
                public ContentLoader then(Task<ArrayList<ViewContent>> task) throws Exception {
                    contents = task.getResult();
                    // A null API result becomes an empty list for the caller, but the field stays
                    // null, so hasLoadedContents keeps returning false and later calls fetch
                    // again.
                    return new ContentLoader(ListUtils.emptyIfNull(contents));
                }
            });
        } else {
            // With no contents link, the task result is null rather than a ContentLoader.
            viewContentTask = Task.forResult(null);
        }
        return viewContentTask;
    }


    /**
     * Loading state handed to subscribers. The no-argument form marks loading with no list; the
     * list form marks a finished load.
     */
    static class ContentLoader {
        final boolean isLoading;
        final List<ViewContent> contents;

        public ContentLoader() {
            this.isLoading = true;
            contents = null;
        }

        public ContentLoader(List<ViewContent> contents) {
            this.contents = contents;
            this.isLoading = false;
        }
    }
}
