package pt.beware.wdaa.weather;

import com.renleren.common.utils.UnitUtils;

import java.io.IOException;
import java.util.Locale;

import bolts.Continuation;
import bolts.Task;
import pt.beware.RouteCore.Sync.MySightApi2;

/**
 * The current weather at a place, from the weather service.
 */
public class Meteo {
    private static final String URL = "http://weather.example/current";

    public static class Builder {
        private double lat;
        private double lon;
        private UnitUtils.System system = UnitUtils.System.METRIC;

        public Builder latLon(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
            return this;
        }

        public Builder system(UnitUtils.System system) {
            this.system = system;
            return this;
        }

        public UnitUtils.System getSystem() {
            return system;
        }

        /**
         * Fetched with the app's API client; faults on a network error, an HTTP error or an empty
         * answer.
         */
        public Task<Weather> currentWeather() {
            final String url = String.format(Locale.US, "%s?lat=%s&lon=%s&units=%s", URL, lat, lon,
                    system.name().toLowerCase(Locale.US));
            final UnitUtils.System system = this.system;
            return MySightApi2.Get().get3(url, Weather.class).onSuccess(new Continuation<Weather, Weather>() {
                @Override
                public Weather then(Task<Weather> task) throws Exception {
                    Weather weather = task.getResult();
                    if (weather == null) throw new IOException("Weather: empty answer");
                    weather.system = system;
                    return weather;
                }
            });
        }
    }

    public static class Weather {
        /** The unit system the temperatures are in. */
        public transient UnitUtils.System system;
        private String main;
        private String icon;
        private Double current;

        /** The icon name, e.g. "clear"; see WeatherFragment.getIconForName. */
        public String getIcon() {
            return icon;
        }

        /** A short description, e.g. "Clouds". */
        public String getMain() {
            return main;
        }

        public Double getCurrent() {
            return current;
        }

        @Override
        public String toString() {
            return "Weather{main='" + main + "', icon='" + icon + "', current=" + current + ", system=" + system + '}';
        }
    }
}
