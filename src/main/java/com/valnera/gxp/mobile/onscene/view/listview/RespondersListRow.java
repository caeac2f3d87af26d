package com.valnera.gxp.mobile.onscene.view.listview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.onscene.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A helper class for responders list objects.
 */
public class RespondersListRow
{
    private static final String LOG_TAG = RespondersListRow.class.getSimpleName();

    public String responderId;
    public String responderName;
    public String responderScreenName;
    public String responderTimestamp;
    public String responderLocation;
    public Bitmap showResponderOnMapButtonImage;
    public Bitmap showResponderDetailsButtonImage;
    public GeolocatedPerson person;

    private DateFormat mDateFormatter;
    private DateFormat mTimeFormatter;

    /**
     * With a null person, every field stays unset for the caller to fill in. Otherwise the fields
     * are derived from the person.
     */
    public RespondersListRow(Resources res, GeolocatedPerson geolocPerson)
    {
        person = geolocPerson;

        // If we have been supplied a geolocated person object, use it.
        //  Otherwise, any values have already been set.
        if (geolocPerson != null)
        {
            if (mDateFormatter == null)
            {
                String dateFormatPattern = res.getString(R.string.date_format);
                mDateFormatter = new SimpleDateFormat(dateFormatPattern);
            }

            if (mTimeFormatter == null)
            {
                String timeFormatPattern = res.getString(R.string.time_format);
                mTimeFormatter = new SimpleDateFormat(timeFormatPattern);
            }

            List<?> locations = geolocPerson.getLocations();

            // The person must have at least one location. Only the first entry is used.
            Location location = (Location) locations.get(0);

            // Grab the timestamp, and convert it to the format we want for the text to
            //  display in the list items...
            long ts = location.getTime();

            // Get the timestamp for the responder location...
            Date responderDate = new Date(ts);
            String responderDateOnly = mDateFormatter.format(responderDate);
            String responderTimeOnly = mTimeFormatter.format(responderDate);

            // Produces "<date> at <time>" from the two resource patterns.
            responderTimestamp = String.format("%s at %s", responderDateOnly, responderTimeOnly);

            // Get the longitude coordinate...
            double dLongitude = location.getLongitude();
            // Six decimal places, latitude first. For example, (51.5, -0.12) becomes "51.500000,
            // -0.120000".
            String longitude = String.format("%.6f", dLongitude);

            // Get the latitude coordinate...
            double dLatitude = location.getLatitude();
            String latitude = String.format("%.6f", dLatitude);

            // Format the geographic coordinates...
            responderLocation = String.format("%s, %s", latitude, longitude);

            // The full name is always built, even when a screen name exists. The comparator falls
            // back to it when the screen name is empty.
            responderName = geolocPerson.getFirstName() + " " + geolocPerson.getLastName();

            responderScreenName = geolocPerson.getScreenName();

            // If the userUUID is not empty, store it so we don't have to keep getting it from the
            //  GetLocationService object during the lifetime of this object.
            if (geolocPerson.getUserUUID() != null &&
                    geolocPerson.getUserUUID().length() > 0)
            {
                // We have a userID.
                responderId = geolocPerson.getUserUUID();
            }

            // The checked image is the default. It is replaced below only when the person is
            // hidden from the map.
            showResponderOnMapButtonImage = BitmapFactory.decodeResource(res,
                    R.drawable.ic_check_box_black_24dp);

            showResponderDetailsButtonImage = BitmapFactory.decodeResource(res,
                    R.drawable.ic_account_box_black_36dp);

            // Only "false", in any letter case, counts as hidden. Every other value shows the
            // checked box.
            if (geolocPerson.getShowOnMap().equalsIgnoreCase("false"))
            {
                showResponderOnMapButtonImage = BitmapFactory.decodeResource(res,
                                                                             R.drawable.ic_check_box_outline_blank_black_24dp);
            }
        }
    }

    /**
     * person must be non-null here. A row built with a null person cannot supply one.
     */
    public GeolocatedPerson buildGeolocatedPerson()
    {
        GeolocatedPerson geolocPerson = new GeolocatedPerson();

        geolocPerson.setUserId(person.getUserId());
        geolocPerson.setUserUUID(person.getUserUUID());
        geolocPerson.setFirstName(person.getFirstName());
        geolocPerson.setLastName(person.getLastName());
        geolocPerson.setScreenName(person.getScreenName());
        geolocPerson.setJobTitle(person.getJobTitle());
        geolocPerson.setOrganizationName(person.getOrganizationName());
        geolocPerson.setShowOnMap(person.getShowOnMap());
        geolocPerson.setLocations(person.getLocations());

        return geolocPerson;
    }
}
