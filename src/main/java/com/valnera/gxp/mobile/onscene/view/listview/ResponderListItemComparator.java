/*
 * Orders geolocated people by first name then last name, joined with a space and compared
 * case-insensitively.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;

import java.util.Comparator;

/**
 * Comparator class to provide ResponderListItem sorting functionality.
 *
 */
public class ResponderListItemComparator implements Comparator<GeolocatedPerson> {

    @Override
    public int compare(final GeolocatedPerson geolocatedPerson1, final GeolocatedPerson geolocatedPerson2) {
        String fullName1 = geolocatedPerson1.getFirstName() + " " + geolocatedPerson1.getLastName();
        String fullName2 = geolocatedPerson2.getFirstName() + " " + geolocatedPerson2.getLastName();

        // Lowercasing first means "anna smith" sorts before "Bob Jones", even though an uppercase
        // "B" would otherwise sort first.
        return fullName1.toLowerCase().compareTo(fullName2.toLowerCase());
    }
}
