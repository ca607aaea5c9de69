// Part of the stand-in for the Places SDK (its PlacesClient implementation): answers autocomplete
// requests the way Google's server would, from the cities and places of the seed data, the
// class-path resource /stubs/seed.json (read once). A non-blank query matches every name that
// contains it, ignoring case and accents. CITIES, REGIONS and GEOCODE give cities (secondary text:
// region), ESTABLISHMENT gives places (secondary text: address), ADDRESS gives nothing (the seed
// has no plain addresses), no filter gives cities then places. Matches inside a RectangularBounds
// bias come first; seed order is kept otherwise, and at most 5 are returned. A seed that cannot be
// read fails the task.
package com.google.android.libraries.places.api;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class SeedPlacesClient implements PlacesClient {
    private static final String SEED = "/stubs/seed.json";
    private static final int MAX_PREDICTIONS = 5;

    private static Seed seed;

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        try {
            // The task handed back is already complete, unlike the Places SDK, whose task
            // completes only once Google's server has answered.
            return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predict(request)));
        } catch (IllegalStateException e) {
            return Tasks.forException(e);
        }
    }

    private static List<AutocompletePrediction> predict(FindAutocompletePredictionsRequest request) {
        List<AutocompletePrediction> inside = new ArrayList<>();
        List<AutocompletePrediction> outside = new ArrayList<>();
        String query = request.getQuery() == null ? "" : fold(request.getQuery().trim());
        if (query.isEmpty()) {
            return inside;
        }
        TypeFilter filter = request.getTypeFilter();
        LocationBias bias = request.getLocationBias();
        LatLngBounds bounds = bias instanceof RectangularBounds
                ? new LatLngBounds(((RectangularBounds) bias).getSouthwest(), ((RectangularBounds) bias).getNortheast()) : null;
        if (filter == null || filter == TypeFilter.CITIES || filter == TypeFilter.REGIONS || filter == TypeFilter.GEOCODE) {
            collect(seed().cities, true, query, bounds, inside, outside);
        }
        if (filter == null || filter == TypeFilter.ESTABLISHMENT) {
            collect(seed().places, false, query, bounds, inside, outside);
        }
        inside.addAll(outside);
        return inside.subList(0, Math.min(MAX_PREDICTIONS, inside.size()));
    }

    private static void collect(List<Entry> entries, boolean cities, String query, LatLngBounds bounds,
            List<AutocompletePrediction> inside, List<AutocompletePrediction> outside) {
        for (Entry entry : entries) {
            int[] match = match(entry.name, query);
            if (match == null) {
                continue;
            }
            String secondary = cities ? entry.region : entry.address;
            Prediction prediction = new Prediction(entry.placeId, entry.name, secondary != null ? secondary : "", match[0], match[1]);
            boolean within = bounds == null || entry.latitude != null && entry.longitude != null
                    && bounds.contains(new LatLng(entry.latitude, entry.longitude));
            (within ? inside : outside).add(prediction);
        }
    }

    /** Where the folded query occurs in the name, as {start, end} in the name's own characters. */
    private static int[] match(String name, String query) {
        if (name == null) {
            return null;
        }
        StringBuilder folded = new StringBuilder();
        List<Integer> origin = new ArrayList<>();
        for (int i = 0; i < name.length(); i++) {
            String part = fold(String.valueOf(name.charAt(i)));
            folded.append(part);
            for (int k = 0; k < part.length(); k++) {
                origin.add(i);
            }
        }
        int at = folded.indexOf(query);
        if (at < 0) {
            return null;
        }
        int end = origin.get(at + query.length() - 1) + 1;
        while (end < name.length() && fold(String.valueOf(name.charAt(end))).isEmpty()) {
            end++;
        }
        return new int[] {origin.get(at), end};
    }

    /** Lower case without accents: "València" becomes "valencia". */
    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static synchronized Seed seed() {
        if (seed == null) {
            InputStream in = SeedPlacesClient.class.getResourceAsStream(SEED);
            if (in == null) {
                throw new IllegalStateException("The seed data " + SEED + " is not on the class path");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                seed = new Gson().fromJson(reader, Seed.class);
            } catch (IOException | JsonParseException e) {
                throw new IllegalStateException("Cannot read the seed data " + SEED, e);
            }
            if (seed == null) {
                throw new IllegalStateException("The seed data " + SEED + " is empty");
            }
        }
        return seed;
    }

    private static final class Seed {
        List<Entry> cities = new ArrayList<>();
        List<Entry> places = new ArrayList<>();
    }

    private static final class Entry {
        @SerializedName("place_id")
        String placeId;
        String name;
        String region;
        String address;
        Double latitude;
        Double longitude;
    }

    private static final class Prediction extends AutocompletePrediction {
        private final String placeId;
        private final String primary;
        private final String secondary;
        private final int matchStart;
        private final int matchEnd;

        Prediction(String placeId, String primary, String secondary, int matchStart, int matchEnd) {
            this.placeId = placeId;
            this.primary = primary;
            this.secondary = secondary;
            this.matchStart = matchStart;
            this.matchEnd = matchEnd;
        }

        @Override
        public String getPlaceId() {
            return placeId;
        }

        @Override
        public SpannableString getPrimaryText(CharacterStyle matchStyle) {
            return styled(primary, matchStyle);
        }

        @Override
        public SpannableString getSecondaryText(CharacterStyle matchStyle) {
            // The match style is ignored here, so the secondary text never carries a span, unlike
            // the Places SDK, which also styles matched parts of the secondary text.
            return new SpannableString(secondary);
        }

        @Override
        public SpannableString getFullText(CharacterStyle matchStyle) {
            return styled(secondary.isEmpty() ? primary : primary + ", " + secondary, matchStyle);
        }

        private SpannableString styled(String text, CharacterStyle matchStyle) {
            SpannableString result = new SpannableString(text);
            if (matchStyle != null) {
                // Only one span is set: the first occurrence of the query in the name. The Places
                // SDK can mark several matched substrings.
                result.setSpan(CharacterStyle.wrap(matchStyle), matchStart, matchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return result;
        }
    }
}
