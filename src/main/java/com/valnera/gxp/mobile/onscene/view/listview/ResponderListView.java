package com.valnera.gxp.mobile.onscene.view.listview;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.view.enumeration.ListItemType;
import com.valnera.gxp.mobile.coreui.view.listview.SubheadersListAdapter;
import com.valnera.gxp.mobile.coreui.view.listview.SubheadersListItem;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerServiceEventListener;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneBroadcastSender;
import com.valnera.gxp.mobile.onscene.view.enumeration.OnSceneEventType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A custom list view to hold the responders.
 */
public class ResponderListView extends ListView implements GXPXplorerServiceEventListener
{
    /**
     * A list to hold the temporary responder list items.
     */
    private List<SubheadersListItem> mListItems;

    /**
     * An array of responder objects to hold the responders we work with.
     */
    private List<GeolocatedPerson> mPersons = new ArrayList<>();

    /**
     * A view to display the number of responders above the list view.
     */
    private TextView mHeaderView;

    /**
     * A simple date formatter to use in this object.
     */
    private DateFormat mDateFormatter;

    /**
     * A simple time formatter to use in this object.
     */
    private DateFormat mTimeFormatter;

    /**
     * A Context object.
     */
    private Context mContext;

    /**
     * A custom constructor for this responder list view.
     *
     * @param context a Context object
     */
    public ResponderListView(Context context)
    {
        // mContext is used for string resources and for the selection broadcast.
        super(context);

        mContext = context;
    }

    /**
     * A custom constructor for this responder list view using the Context and the AttributeSet.
     * @param context Context
     * @param attrs AttributeSet
     */
    public ResponderListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = context;
    }

    /**
     * A custom constructor for this responder list view using the Context, the AttributeSet, and the default style.
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle int
     */
    public ResponderListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        mContext = context;
    }

    /**
     * Clear the items from the responder list view.
     */
    public void clearResponderList()
    {
        // Empties the data and sets the header to "0 Responders" before dropping the adapter, so
        // the list shows only the header.
        mPersons.clear();

        final int numResponders = mPersons != null ? mPersons.size() : 0;
        updateListViewHeader(numResponders);
        setAdapter(null);
    }

    /**
     * Populate the mListItems array with the responders from the mPersons array.
     * @param persons a list of GeolocatedPerson objects.
     */
    private void initializeResponderListItems(List<GeolocatedPerson> persons)
    {
        // The formatters are created on the first build and reused after that. Their patterns come
        // from string resources.
        if (mDateFormatter == null)
        {
            String dateFormatPattern = mContext.getResources().getString(R.string.date_format);
            mDateFormatter = new SimpleDateFormat(dateFormatPattern);
        }

        if (mTimeFormatter == null)
        {
            String timeFormatPattern = mContext.getResources().getString(R.string.time_format);
            mTimeFormatter = new SimpleDateFormat(timeFormatPattern);
        }

        // Build a new array with all the responders who have a name to show...
        if (persons != null && persons.size() > 0)
        {
            // Only people with a name to show go into mPersons. The screen name is used first, and
            // "first last" when the screen name is empty.
            for (GeolocatedPerson geolocPerson : persons)
            {
                String responderName = geolocPerson.getScreenName();

                if (responderName.length() == 0)
                {
                    // The ScreenName is empty, therefore construct the
                    //  responder name using the first and last names...
                    responderName = geolocPerson.getFirstName() + " " + geolocPerson.getLastName();
                }

                // A blank fallback name is a single space and is skipped. For example, empty first
                // and last names give " ", which has length 1. A one-character screen name is
                // skipped too.
                if (responderName.length() > 1)
                {
                    // We have a name to show for this geolocated person...
                    mPersons.add(geolocPerson);
                }
            }
        }

        // mPersons is sorted before the items are built. This keeps the item order and the
        // mPersons order the same, which responderItemSelected depends on.
        Collections.sort(mPersons, new ResponderListItemComparator());

        // A new item list is built on each call. Callers holding the old list from getListItems
        // keep the old contents.
        mListItems = new ArrayList<>();

        if (mPersons != null && mPersons.size() > 0)
        {
            for (GeolocatedPerson geolocPerson : mPersons)
            {
                List<?> locations = geolocPerson.getLocations();

                // Each listed person must carry at least one location. Only the first entry is
                // shown.
                Location location = (Location) locations.get(0);

                // Grab the timestamp, and convert it to the format we want for the text to display in the list items...
                long ts = location.getTime();

                // Get the timestamp for the responder location...
                Date responderDate = new Date(ts);
                String responderDateOnly;
                String responderTimeOnly;

                responderDateOnly = mDateFormatter.format(responderDate);
                responderTimeOnly = mTimeFormatter.format(responderDate);

                // Get the longitude coordinate...
                double dLongitude = location.getLongitude();
                // Six decimal places. For example, 51.5 becomes "51.500000".
                String longitude = String.format("%.6f", dLongitude);

                // Get the latitude coordinate...
                double dLatitude = location.getLatitude();
                String latitude = String.format("%.6f", dLatitude);

                // Format the geographic coordinates...
                String responderLocation = String.format("%s, %s", latitude, longitude);

                String responderScreenName = geolocPerson.getScreenName();

                // If the screen name is zero length, use the responders first and last names to display them...
                if (responderScreenName.length() == 0)
                {
                    final String displayName = geolocPerson.getFirstName() + " " + geolocPerson.getLastName();
                    responderScreenName = displayName;
                }

                // Every row built here is a plain item with an UNKNOWN event type, so no section
                // headers come from this path.
                SubheadersListItem oLI = new SubheadersListItem(ListItemType.TYPE_ITEM,
                                                                responderScreenName,
                                                                responderLocation,
                                                                responderDateOnly,
                                                                responderTimeOnly,
                                                                OnSceneEventType.UNKNOWN.name());
                mListItems.add(oLI);
            }
        }

        // Grab the number of items in the array from the request...
        final int numResponders = persons != null ? persons.size() : 0;
        // The header counts every person passed in, including those left out for having no name to
        // show.
        updateListViewHeader(numResponders);
    }

    /**
     * Build the responders list view to display in this object.
     * @param context Context
     * @param persons the List<GeolocatedPerson> array with the most recently received responder details.
     * @see GeolocatedPerson
     */
    public void buildResponderList(Context context, List<GeolocatedPerson> persons)
    {
        // This also adds the header view before setAdapter runs. Older platform versions reject
        // addHeaderView once an adapter is set.
        initializeResponderListItems(persons);

        // A new adapter is built on every update because the items are re-sorted alphabetically
        // each time.
        SubheadersListAdapter rlAdapter = new SubheadersListAdapter(context,
                                                                    R.layout.list_item_responder,
                                                                    R.layout.list_subheader_location_settings);

        for (SubheadersListItem row : mListItems)
        {
            String name = row.getName();
            String description = row.getDescription();

            // Value 0 is a regular item, value 1 is a section header...
            switch (row.getListItemType().getValue())
            {
                case 0:
                    rlAdapter.addItem(name,
                                      description,
                                      row.getFormattedDate(),
                                      row.getTimestamp());
                    break;

                case 1:
                    rlAdapter.addSectionHeaderItem(name, description);
                    break;

                default:
                    break;
            }
        }

        // This replaces any earlier adapter, so rows from a previous build do not remain.
        setAdapter(rlAdapter);

        // Grab the number of items in the array from the request...
        final int numResponders = persons != null ? persons.size() : 0;
        updateListViewHeader(numResponders);
    }

    /**
     * Returns the list of items in this object.
     * @return List<SubheadersListItem> a List of SubHeadersListItem objects.
     * @see SubheadersListItem
     */
    public List<SubheadersListItem> getListItems()
    {
        return mListItems;
    }

    @Override
    public void onToggleGetLocationsService(boolean enabled)
    {
        // Since this object is a list, all we need to do is handle when the location service is turned off...
        //  The SubheadersListAdapter will need to be refreshed completely every time we get an update from the
        //  server because of the nature of the items being sorted alphabetically.
        if (!enabled)
        {
            // Since the service was disabled, clear the responder items.
            clearResponderList();
        }
    }

    @Override
    public void onToggleSetLocationService(boolean enabled)
    {
        // Nothing to do here for this object.
    }

    /**
     * Notify listeners that a responder list item was selected.
     * @param listItem - the index in the array of the item selected.
     */
    public void responderItemSelected(int listItem)
    {
        // listItem indexes mPersons, which is in display order. A ListView position also counts
        // the header view, so it is one higher.
        GeolocatedPerson person = mPersons.get(listItem);

        OnSceneBroadcastSender.notifyResponderListItemSelected(mContext, person);
    }

    /**
     * A helper method to update the list view header so it displays the correct
     *   number of responders.
     *
     * @param numResponders the number of responders as an integer.
     */
    private void updateListViewHeader(int numResponders)
    {
        // The header is created and added only once. Later calls only change its text.
        if (mHeaderView == null)
        {
            AbsListView.LayoutParams aLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                  ViewGroup.LayoutParams.WRAP_CONTENT);

            mHeaderView = new TextView(getContext());

            // Apply a background to the responder header...
            mHeaderView.setBackgroundResource(R.drawable.list_subheader_background);

            // Apply the layout parameters to the responder header...
            mHeaderView.setLayoutParams(aLayoutParams);

            Resources res = getContext().getResources();

            // Apply some additional styles to the responder header...
            int titleTextColor = res.getColor(R.color.responder_list_header_text_color);
            mHeaderView.setTextColor(titleTextColor);

            // The integer resource is passed straight to setPadding as pixels, with no density
            // scaling.
            int textViewPadding = res.getInteger(R.integer.responder_list_header_padding);
            mHeaderView.setPadding(textViewPadding, textViewPadding, textViewPadding, textViewPadding);

            // Add the header view to the list view...
            this.addHeaderView(mHeaderView);
        }

        // Set the number of responders in the list header...
        String nComplete;

        // Singular for exactly one, otherwise plural. For example, 0 gives "0 Responders" and 3
        // gives "3 Responders".
        if (numResponders == 1) {
            nComplete = "1 " + "Responder";
        } else {
            nComplete = String.format("%s Responders", numResponders);
        }

        mHeaderView.setText(nComplete);
    }
}
