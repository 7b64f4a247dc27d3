package pt.beware.wdaa.old_stuff;

import android.support.annotation.Nullable;

import com.renleren.common.utils.FileDownloader;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import pt.beware.RouteCore.Multimedia;

/**
 * Collects the media URLs of the app's services and downloads the ones missing on disk, each to
 * ResourceUtils.getFullPath(last segment of its URL), where Multimedia.convertUrlListToPathList
 * looks for it.
 */
public class MultimediaDownloader {
    private final Set<String> urls = new LinkedHashSet<>();

    /** Only absolute URLs are kept; null and bare file names are skipped. */
    public void addURL(@Nullable String url) {
        if (url != null && url.contains("://")) urls.add(url);
    }

    public void addURLsFromMultimedia(@Nullable Multimedia multimedia) {
        if (multimedia == null) return;
        // An entry may hold a null list (an event without "multimedias").
        for (List<String> list : multimedia.values()) {
            if (list != null) for (String url : list) addURL(url);
        }
    }

    public void download() {
        List<FileDownloader.Download> downloads = new ArrayList<>();
        for (String url : urls) {
            File file = ResourceUtils.getFullPath(NetworkingUtils.getLastSegmentOfURL(url));
            if (!file.exists()) downloads.add(new FileDownloader.Download(url.replace(" ", "%20"), file));
        }
        if (!downloads.isEmpty()) FileDownloader.downloadFiles(downloads);
    }
}
