// Stand-in for the Places SDK's LocationBias: an area whose results autocomplete ranks first.
package com.google.android.libraries.places.api.model;

public interface LocationBias {
}
