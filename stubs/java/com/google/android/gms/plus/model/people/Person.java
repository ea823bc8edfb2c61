// Stand-in for Google Play services' Plus person (not served).
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();

    String getDisplayName();
}
