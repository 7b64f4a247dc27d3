/*
 * Holds the media file names of an item as a map from a key such as gallery, audios or icon to a
 * list of names, stored as JSON through Gson. Names are filtered by file extension with
 * precompiled patterns, and getPatternForTypes picks the pattern for a set of media types. The
 * static GetAll helpers gather names from one container plus any number of collections of Contains
 * objects. They return either all matching names or only those whose file is missing on disk.
 * getFirst and getFiles turn names into local Files, translating audio names through Localization
 * first.
 */
package pt.beware.RouteCore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.ResourceUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

import pt.beware.common.Localization;

public class Multimedia extends HashMap<String, ArrayList<String>> implements Serializable {
    /**
     * Event fills this key with its gallery list. kAUDIOS is the only key whose names go through
     * Localization.t before use.
     */
    public static final String kGALLERY = "gallery";
    public static final String kAUDIOS = "audios";
    /**
     * Pipe-separated so the value can go straight into a regex alternation; Type.toString returns
     * these same strings.
     */
    public static final String image_exts = "jpg|jpeg|gif|bmp|png";
    public static final String video_exts = "mp4";
    public static final String audio_exts = "mp3";
    private static final String TAG = CodeUtils.getTag(Multimedia.class);
    /**
     * Matches any name ending in a dot and a 3- or 4-character letter-or-digit extension: "a.jpeg"
     * matches, "a.jp" does not. The possessive {3,4}+ does not give back characters once taken.
     */
    public static final Pattern FILE_MATCHER = Pattern.compile(".*\\.([a-zA-Z0-9]{3,4}+)");
    /**
     * Case-insensitive and checked with matches(), so the whole name must end in a listed
     * extension: "IMG.PNG" matches, "img.png?x=1" does not.
     */
    public static final Pattern IMAGE_MATCHER = Pattern.compile(String.format(".*\\.(%s)", image_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s)", video_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern AUDIO_MATCHER = Pattern.compile(String.format(".*\\.(%s)", audio_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern IMAGE_VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s)", image_exts, video_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern AUDIO_VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s)", audio_exts, video_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern IMAGE_AUDIO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s)", image_exts, audio_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern IMAGE_AUDIO_VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s|%s)", image_exts, audio_exts, video_exts), Pattern.CASE_INSENSITIVE);

    public List<String> getAllImageUrls() {
        // getAllImages builds a new list, so prefixing it in place leaves the map untouched. With
        // base "base/", the name "a.png" becomes "base/a.png".
        @SuppressWarnings({"InstanceMethodNamingConvention", "LocalVariableNamingConvention"}) final String baseMultimediaUrl = RouteCore.getCore().getAnyBaseMultimediaUrl();
        final ArrayList<String> allImages = getAllImages();
        CollectionUtils.transform(allImages, new Transformer<String, String>() {
            @Override
            public String transform(String input) {
                return baseMultimediaUrl + input;
            }
        });
        return allImages;
    }

    public static Multimedia FromJSON(String JSON) {
        return new Gson().fromJson(JSON, Multimedia.class);
    }

    public static Multimedia createMultimediaObject(String multimedia) {
        Multimedia out;
        // Null, empty or the literal text "null" give an empty map, because Gson turns JSON null
        // into a null object rather than a map. Unparseable JSON is logged and also gives an empty
        // map.
        if (multimedia == null || multimedia.isEmpty() || "null".equals(multimedia)) {
            out = new Multimedia();
        } else try {
            out = Multimedia.FromJSON(multimedia);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
            out = new Multimedia();
        }
        return out;
    }

    /**
     * Returns all filenames contained in the Multimedia object, unique (even if they are localised)
     *
     * @return A list of strings.
     */
    public ArrayList<String> getAllFileNames() {
        // Keeps names that contain a dot, in first-seen order, and uses the set to drop repeats
        // across keys. For example, gallery ["a.jpg", "b"] and icon ["a.jpg"] give ["a.jpg"].
        ArrayList<String> target = new ArrayList<>();
        Set<String> hash = new HashSet<>();
        for (Entry<String, ArrayList<String>> entry : entrySet()) {
            final String[] xx = entry.getValue().toArray(new String[entry.getValue().size()]);
            for (String ss : xx) {
                if (ss != null && ss.contains(".")) {
                    if (hash.contains(ss))
                        continue;
                    hash.add(ss);
                    target.add(ss);
                }
            }
        }
        return target;
    }

    public ArrayList<String> getAllFileNames(Pattern p) {
        // A null pattern falls back to the dot rule; otherwise the pattern must match the whole
        // name.
        if (p == null) return getAllFileNames();

        ArrayList<String> target = new ArrayList<>();
        Set<String> hash = new HashSet<>();
        final Set<Entry<String, ArrayList<String>>> entries = entrySet();
        for (Entry<String, ArrayList<String>> entry : entries) {
            for (String ss : entry.getValue()) {
                if (ss != null && p.matcher(ss).matches()) {
                    if (hash.contains(ss))
                        continue;
                    hash.add(ss);
                    target.add(ss);
                }
            }
        }
        return target;

    }

    /**
     * Every element of every Iterable must implement Contains, or the cast throws
     * ClassCastException. The result is a set, so order is lost and duplicates across objects
     * collapse.
     */
    public static Set<String> GetAllFiles(@Nullable Pattern pattern, Contains container, Iterable... objects) {
        Set<String> allMedia = new HashSet<>();
        if (pattern != null) {
            allMedia.addAll(container.getMultimedia().getAllFileNames(pattern));
        } else {
            allMedia.addAll(container.getMultimedia().getAllFileNames());
        }
        if (pattern != null) {
            for (Iterable list : objects) {
                for (Object contains : list) {
                    allMedia.addAll(((Contains) contains).getMultimedia().getAllFileNames(pattern));
                }
            }
        } else {
            for (Iterable list : objects) {
                for (Object contains : list) {
                    allMedia.addAll(((Contains) contains).getMultimedia().getAllFileNames());
                }
            }
        }
        return allMedia;
    }

    /**
     * Unlike GetAllFiles, there is no dot rule here: a null pattern reports every non-null name
     * whose file is missing.
     */
    public static Set<String> GetAllNonExistentFiles(Pattern pattern, Contains container, Iterable... objects) {
        Set<String> allMedia = new HashSet<>();
        allMedia.addAll(container.getMultimedia().getAllFileNamesOfNonExistingFiles(pattern));
        for (Iterable list : objects) {
            for (Object contains : list) {
                allMedia.addAll(((Contains) contains).getMultimedia().getAllFileNamesOfNonExistingFiles(pattern));
            }
        }
        return allMedia;
    }

    public Set<String> getAllFileNamesOfNonExistingFiles(@Nullable Pattern p) {
        Set<String> hash = new HashSet<>();
        for (Entry<String, ArrayList<String>> entry : entrySet()) {
            for (String ss : entry.getValue()) {
                if (ss != null && (p == null || p.matcher(ss).matches())) {
                    // Checks the disk once per name, so a name repeated across keys is checked
                    // again, but the set keeps only one copy.
                    File fullPath = Utils.getFullPath(ss);
                    if (!fullPath.exists())
                        hash.add(ss);
                }
            }
        }
        return hash;
    }

    /**
     * Each toString gives the type's extension alternation, the same strings the matchers are
     * built from.
     */
    public enum Type {
        IMAGE {
            @Override
            public String toString() {
                return image_exts;
            }
        }, AUDIO {
            @Override
            public String toString() {
                return audio_exts;
            }
        }, VIDEO {
            @Override
            public String toString() {
                return video_exts;
            }
        };

    }

    @Nullable
    public static Pattern getPatternForTypes(@NonNull EnumSet<Type> types) {
        // Covers all eight combinations. An empty set gives null, which getAllFileNames and
        // GetAllFiles treat as the dot rule and the missing-file methods treat as every name.
        // IMAGE with AUDIO gives IMAGE_AUDIO_MATCHER.
        boolean hasAudio = types.contains(Type.AUDIO);
        boolean hasImage = types.contains(Type.IMAGE);
        boolean hasVideo = types.contains(Type.VIDEO);

        Pattern pattern = null;

        if (hasImage) {
            if (hasVideo) {
                if (hasAudio) pattern = IMAGE_AUDIO_VIDEO_MATCHER;
                else pattern = IMAGE_VIDEO_MATCHER;
            } else if (hasAudio) pattern = IMAGE_AUDIO_MATCHER;
            else pattern = IMAGE_MATCHER;
        } else if (hasVideo) {
            if (hasAudio) pattern = AUDIO_VIDEO_MATCHER;
            else pattern = VIDEO_MATCHER;
        } else if (hasAudio) {
            pattern = AUDIO_MATCHER;
        }
        return pattern;
    }

    /**
     * Like getAllFileNames, returns all image filenames, even if localised.
     *
     * @return A list of strings.
     */
    public ArrayList<String> getAllImages() {
        return getAllFileNames(IMAGE_MATCHER);
    }

    /**
     * Like getAllFileNames, returns all audio filenames, even if localised.
     *
     * @return A list of strings.
     */
    public ArrayList<String> getAllAudios() {
        return getAllFileNames(AUDIO_MATCHER);
    }

    @Nullable
    public String getFirst(String key) {
        @SuppressWarnings({"InstanceMethodNamingConvention", "LocalVariableNamingConvention"}) final ArrayList<String> strings = get(key);
        // Returns null when the key is absent, its list is empty or its first entry is null;
        // entries after the first are never looked at.
        if (strings != null && !strings.isEmpty()) {
            String s = strings.get(0);
            if (s != null) {
                // Audio entries act as localization keys, so the current translation picks the
                // file name before Utils.machinify is applied.
                if (kAUDIOS.equals(key)) s = Localization.t(s);
                return Utils.machinify(s);
            }
        }
        return null;
    }

    @Nullable
    public File getFirstFile(String key) {
        final String first = getFirst(key);
        // No first name means no File.
        return first != null ? Utils.getFullPath(first) : null;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    @NonNull
    public List<File> getFiles(String key) {
        // Treats entries the same way as getFirst, but for every non-null entry. A missing key
        // gives an empty list, never null.
        final boolean isAudios = kAUDIOS.equals(key);
        List<File> list = new ArrayList<>();
        final ArrayList<String> arrayList = get(key);
        if (arrayList != null)
            for (String s : arrayList)
                if (s != null) {
                    if (isAudios) s = Localization.t(s);
                    list.add(Utils.getFullPath(Utils.machinify(s)));
                }
        return list;
    }

    public static ArrayList<File> convertUrlListToPathList(ArrayList<String> urlList) {
        ArrayList<File> newList = new ArrayList<>();
        for (String multimedia : urlList) {
            // Keeps only the last URL segment and resolves it with ResourceUtils.getFullPath
            // rather than the Utils.getFullPath used above.
            newList.add(ResourceUtils.getFullPath(NetworkingUtils.getLastSegmentOfURL(multimedia)));
        }
        return newList;
    }

    public static ArrayList<String> convertUrlListToFilenameList(ArrayList<String> urlList) {
        ArrayList<String> newList = new ArrayList<>();
        for (String multimedia : urlList) {
            // Keeps only the last URL segment of each entry, in the input order.
            newList.add(NetworkingUtils.getLastSegmentOfURL(multimedia));
        }
        return newList;
    }

    /**
     * Lets the static GetAll helpers read the map from any object without knowing its concrete
     * type.
     */
    public interface Contains { Multimedia getMultimedia();}
}
