/*
 * Holds the deserialized roadbook listing: roadbooks, multimedia base URL, calendar version and
 * translations. Once deserialization finishes, it lets each roadbook run its own post-processing.
 */
package pt.beware.RouteCore.Sync;

import com.renleren.common.utils.JSONDeserializable;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import pt.beware.RouteCore.Roadbook;
import pt.beware.common.TranslationsJSON;

public class RoadbooksJSON implements JSONDeserializable  {

    List<Roadbook> roadbooks;

    /**
     * Gson reads this field and calendarVersion from snake_case keys; the other fields match their
     * JSON keys by name.
     */
    @SerializedName("base_multimedia_url")
    String baseMultimediaUrl;

    @SerializedName("calendar_version")
    int calendarVersion;

    TranslationsJSON translations;

    public List<Roadbook> getRoadbooks() {
        return roadbooks;
    }

    public int getCalendarVersion() {
        return calendarVersion;
    }

    public TranslationsJSON getTranslations() {
        return translations;
    }

    @Override
    public String toString() {
        // Both roadbooks and translations must be non-null for this text to be built.
        return "[RBJSON RB:"+roadbooks.size()+" calV: "+calendarVersion+" translations: "+translations.size()+"]";
    }

    @Override
    public void afterDeserialization() {
        // Expects the roadbooks array to be present, even if empty, since the loop reads it
        // directly.
        for (Roadbook roadbook : roadbooks) {
            roadbook.performAfterJSONSerialization();
        }
    }

}
