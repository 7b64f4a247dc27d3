package pt.beware.wdaa.concierge.Pojos;

/**
 * Answer of the time zone look-up; only the zone id is read.
 */
public class Time {
    private String zoneName;

    public String getZoneName() {
        return zoneName;
    }
}
