package pt.beware.wdaa.weather;

import com.google.gson.Gson;
import com.renleren.common.utils.UnitUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;

import bolts.Task;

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

        /**
         * Fetched in the background; faults on a network error or an answer other than 200.
         */
        public Task<Weather> currentWeather() {
            final String url = String.format(Locale.US, "%s?lat=%s&lon=%s&units=%s", URL, lat, lon,
                    system.name().toLowerCase(Locale.US));
            final UnitUtils.System system = this.system;
            return Task.callInBackground(new Callable<Weather>() {
                @Override
                public Weather call() throws Exception {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        int code = connection.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK) throw new IOException("Weather: HTTP " + code);
                        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                            Weather weather = new Gson().fromJson(reader, Weather.class);
                            if (weather == null) throw new IOException("Weather: empty answer");
                            weather.system = system;
                            return weather;
                        }
                    } finally {
                        connection.disconnect();
                    }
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
