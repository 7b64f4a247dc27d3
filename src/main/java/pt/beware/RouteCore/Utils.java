/*
 * Static helpers for route code. They convert a JSON array to a string list, resolve stored file
 * paths against the app's external files folder, and turn names into underscore-joined ASCII. They
 * also print a SparseArray of route points and check connectivity, telling the user when it is
 * missing.
 */
package pt.beware.RouteCore;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.widgets.LoadingDialog;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;

import pt.beware.common.Localization;

public final class Utils {
    public static String NO_INTERNET = "no_internet";

    @Nullable
    static ArrayList<String> JSONArrayToListString(JSONArray a) {
        // A null or empty array returns null rather than an empty list.
        ArrayList<String> o = a == null || a.length() == 0 ? null : new ArrayList<String>(a.length());
        if (o == null) return null;
        for (int i = 0; i < a.length(); i++) {
            o.add(a.optString(i));
        }
        return o;
    }

    @Nullable
    public static File getFullPath(@Nullable String path) {
        if (path == null) return null;
        // An absolute path is used as is only when the file exists. Otherwise it is placed under
        // the external files folder, so a missing "/x.jpg" resolves to that folder's x.jpg.
        if (path.startsWith("/")) {
            File file = new File(path);
            if (file.exists()) return file;
        }
        return new File(RouteCore.getInstance().context.getExternalFilesDir(null), path);
    }

    public static String machinify(String s) {
        // The "__" replacement is a single pass, so "Café  Rio" becomes "Café_Rio" then
        // "Cafe_Rio", but three spaces leave two underscores.
        return ASCIIfy(s.trim().replace(" ", "_").replace("__","_"));
    }

    private Utils() {
    }

    static private Pattern ASCIIfyPattern;
    public static String ASCIIfy(String s) {
        String t = Normalizer.normalize(s, Normalizer.Form.NFD);
        // The pattern is compiled on first use and reused afterwards. NFD splits accented letters
        // into a base letter plus a mark, and the mark is then removed; characters with no ASCII
        // base vanish entirely.
        if (ASCIIfyPattern == null) ASCIIfyPattern = Pattern.compile("[^\\p{ASCII}]");
        return ASCIIfyPattern.matcher(t).replaceAll("");
    }

    public static String PrintSparseArray(SparseArray<RoutePoint> a) {
        // Keys 3 and 7 print as "[3:<point>,7:<point>]", and an empty array prints "[]".
        String s = "[";
        for (int i = 0; i < a.size(); i++) {
            s += a.keyAt(i) + ":" + a.valueAt(i) + ",";
        }
        // drop the trailing comma, if any
        if (a.size() > 0) s = s.substring(0, s.length() - 1);
        s = s + "]";
        return s;
    }

    public static boolean checkForInternet() {
        return checkForInternet(null);
    }

    public static boolean checkForInternet(@Nullable Runnable callback) {
        if (!NetworkingUtils.hasInternet()) {
            LoadingDialog m = CFActivity.getDialogOnLatestActivity();
            // NO_INTERNET is the localization key, with English fallback text. The dialog appears
            // only if an activity provides one, and false is returned either way.
            if (m != null) m.showAndDismissError(Localization.tf(NO_INTERNET,"You are not connected to the Internet."), callback);
            return false;
        }
        else return true;
    }
}
