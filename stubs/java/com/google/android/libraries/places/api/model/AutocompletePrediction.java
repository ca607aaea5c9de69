// Stand-in for the Places SDK's AutocompletePrediction: one autocomplete result. The texts come
// back as SpannableStrings in which the part that matched the query carries the given style (none
// when the style is null). The full text is the primary and secondary text joined by ", ".
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public abstract class AutocompletePrediction {
    public abstract String getPlaceId();

    public abstract SpannableString getPrimaryText(CharacterStyle matchStyle);

    public abstract SpannableString getSecondaryText(CharacterStyle matchStyle);

    public abstract SpannableString getFullText(CharacterStyle matchStyle);
}
