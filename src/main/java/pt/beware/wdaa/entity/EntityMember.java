package pt.beware.wdaa.entity;

import android.location.Location;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CFLocation;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * A member of a group entity (JSON "groupmembers" of the entity): locationId, appId, entityName,
 * multimedia (an image URL) and location ("lat,lon").
 */
public class EntityMember {

    public int locationId;
    int appId;
    String entityName;
    String multimedia;
    @Nullable String location;

    private transient CFLocation cfLocation;
    @Nullable private transient Float distance;

    public int getLocationId() {
        return locationId;
    }

    public int getAppId() {
        return appId;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getMultimedia() {
        return multimedia;
    }

    /** Null when location is missing or not two numbers. */
    @Nullable
    public CFLocation getLocation() {
        if (cfLocation == null && location != null) {
            String[] parts = location.split(",");
            if (parts.length == 2 && NumberUtils.isCreatable(parts[0].trim()) && NumberUtils.isCreatable(parts[1].trim())) {
                cfLocation = new CFLocation(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
            }
        }
        return cfLocation;
    }

    /** Metres from l; stays null without a location of its own. */
    public void setDistanceTo(Location l) {
        CFLocation own = getLocation();
        distance = own == null ? null : own.distanceTo(l);
    }

    @Nullable
    public Float getDistance() {
        return distance;
    }
}
