/*
 * Builds a parameter string by appending "key=value" segments, each led by a semicolon, to one
 * growing field. Every appender returns the same instance so calls chain, and build returns the
 * text gathered so far. Several appenders read their values from Registry instead of taking
 * arguments.
 */
package pt.beware.wdaa.common.Requests;

import java.util.Map;

import pt.beware.wdaa.common.Registry;

public class ParamsBuilderRequest {
    public static final String APPLICATION_ID = "applicationId";
    public static final String ENTITY_ID = "entityId";
    public static final String TYPE = "type";
    public static final String USER_ID = "userId";
    public static final String LOCATION_ID = "locationId";
    public static final String TRIPPROFILE_ID = "tripProfileId";
    public static final String REQUESTINFORMATION = "requestInformation";
    private static final String APPREQUEST = "apprequest=true";
    /**
     * Starts empty and is only ever appended to, so repeated calls leave duplicate keys
     * (addTripProfileId followed by addTripprofile gives two tripProfileId segments); e.g.
     * addType("x").addParam("k", 5) builds ";type=x;k=5".
     */
    private String params = "";

    public ParamsBuilderRequest setDefault()
    {
        params += ";" + APPLICATION_ID + "=" + Registry.getAppId() + ";customerId=" + Registry.getCustomerId();
        return this;
    }

    public ParamsBuilderRequest apprequest()
    {
        // No semicolon is added, so this segment joins whatever comes before it; called first on a
        // new builder it yields "apprequest=true" with no leading separator.
        params += APPREQUEST;
        return this;
    }

    public ParamsBuilderRequest addParam(String param, Object value)
    {
        // value.toString() throws NullPointerException when value is null.
        params += ";" + param + "=" + value.toString();
        return this;
    }

    public ParamsBuilderRequest addTripProfileId()
    {
        params += ";" + TRIPPROFILE_ID + "=" + Registry.getTripProfileIdStr();
        return this;
    }
    public ParamsBuilderRequest addHospitalityId()
    {
        params += ";" + ENTITY_ID + "=" + Registry.getOriginalEntityIdStr();
        return this;
    }
    public ParamsBuilderRequest addLocationId()
    {
        params += ";" + LOCATION_ID + "=" + Registry.getLocationId();
        return this;
    }
    public ParamsBuilderRequest addTripprofile()
    {
        params += ";" + TRIPPROFILE_ID + "=" + Registry.getTripProfileIdStr();
        return this;
    }
    public ParamsBuilderRequest addType(String type)
    {
        params += ";" + TYPE + "=" + type;
        return this;
    }
    public ParamsBuilderRequest addRequestInformation(Map<String, String> requestinformation)
    {
        // String concatenation inserts the map's own toString text, and a null map becomes "null".
        params += ";" + REQUESTINFORMATION + "=" + requestinformation;
        return this;
    }

    public String build()
    {
        return params;
    }
}
