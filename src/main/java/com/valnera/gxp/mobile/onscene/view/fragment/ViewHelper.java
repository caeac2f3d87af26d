/*
 * Static helpers that restyle and toggle Android views and search view trees. The
 * enableOrDisableView overloads share one pattern: a flag picks the look (image alpha, color
 * filter or text color) from resources, while the clickable argument alone drives both
 * setClickable and setEnabled. The ViewGroup overload walks a tree and hands each child to those
 * overloads. The findTextView overloads form a depth-first search that the View overload routes by
 * container type, stopping at the first TextView whose text contains the query. The remaining
 * methods look a view up by id on an Activity and change it only when the lookup finds one.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnera.gxp.mobile.onscene.R;

public class ViewHelper
{
    /**
     * @param context Context
     * @param object ImageButton
     * @param enabled boolean
     * @param clickable boolean
     */
    public static void enableOrDisableView(final Context context, final ImageButton object, final boolean enabled,
            final boolean clickable)
    {
        // A null button is ignored, but once a button is given the context must be non-null, since
        // its resources are read.
        if (object != null)
        {
            int alpha;
            final Resources mResources = context.getResources();

            // The enabled flag only selects which of the two integer resources becomes the alpha;
            // it has no effect on the button's enabled state.
            if (enabled)
            {
                alpha = mResources.getInteger(R.integer.image_button_alpha_disabled);
            }
            else
            {
                alpha = mResources.getInteger(R.integer.image_button_alpha_enabled);
            }

            // The alpha goes on the button's drawable, so the button must have an image set, or
            // getDrawable returns null and this call throws.
            object.getDrawable().setAlpha(alpha);
            object.setClickable(clickable);
            // Both clickable and enabled follow the clickable argument, so the look and the
            // interactivity are set independently of each other.
            object.setEnabled(clickable);
        }
    }

    /**
     * @param context Context
     * @param object ImageView
     * @param enabled boolean
     * @param clickable boolean
     */
    public static void enableOrDisableView(final Context context, final ImageView object, final boolean enabled,
            final boolean clickable)
    {
        if (object != null)
        {
            final Resources mResources = context.getResources();

            // A true flag tints the whole image with the inactive-capability color; false clears
            // any filter so the image shows its own colors.
            if (enabled)
            {
                object.setColorFilter(mResources.getColor(R.color.icon_filter_for_inactive_capability));
            }
            else
            {
                object.setColorFilter(null);
            }

            object.setClickable(clickable);
            object.setEnabled(clickable);
        }
    }

    /**
     * @param context Context
     * @param object TextView
     * @param enabled boolean
     * @param clickable boolean
     */
    public static void enableOrDisableView(final Context context, final TextView object, final boolean enabled,
            final boolean clickable)
    {
        if (object != null)
        {
            final Resources mResources = context.getResources();

            // Here the flag picks the text color: the inactive-capability color when true, the
            // default text color when false. Buttons and edit fields are TextViews, so they reach
            // this overload too.
            if (enabled)
            {
                object.setTextColor(mResources.getColor(R.color.icon_filter_for_inactive_capability));
            }
            else
            {
                object.setTextColor(mResources.getColor(R.color.text_default_color));
            }

            object.setClickable(clickable);
            object.setEnabled(clickable);
        }
    }

    /**
     * @param context Context
     * @param vg ViewGroup
     * @param enabled boolean
     * @param clickable boolean
     */
    public static synchronized void enableOrDisableView(final Context context, final ViewGroup vg, final boolean enabled,
            final boolean clickable)
    {
        // vg must be non-null. The method is static synchronized, so every call locks the class
        // object and runs one at a time; the recursive calls re-enter the same lock.
        for (int i = 0; i < vg.getChildCount(); i++)
        {
            // Children that are none of the four handled types, such as a plain View, are skipped
            // and keep their state.
            View child = vg.getChildAt(i);

            // ImageButton is tested before ImageView because it extends ImageView; reversing the
            // order would send buttons to the color-filter overload instead of the alpha overload.
            if (child instanceof ImageButton)
            {
                enableOrDisableView(context, (ImageButton) child, enabled, clickable);
            }
            else if (child instanceof ImageView)
            {
                enableOrDisableView(context, (ImageView) child, enabled, clickable);
            }
            else if (child instanceof TextView)
            {
                enableOrDisableView(context, (TextView) child, enabled, clickable);
            }
            else if (child instanceof ViewGroup)
            {
                // call recursively to iterate through all child views
                enableOrDisableView(context, (ViewGroup) child, enabled, clickable);
            }
        }
    }

    /**
     * @param adapterView AdapterView
     * @param text String
     * @return TextView
     */
    public static TextView findTextView(final AdapterView adapterView, final String text)
    {
        // Walks only the children the AdapterView currently holds, so items without a laid-out row
        // are not searched; returns null when nothing matches.
        TextView res = null;

        for (int i = 0; i < adapterView.getChildCount(); i++)
        {
            // Each child goes through the View overload, which recurses into supported containers;
            // the loop stops at the first non-null result, so earlier children win.
            res = findTextView(adapterView.getChildAt(i), text);

            if (res != null)
            {
                break;
            }
        }

        return res;
    }

    /**
     * @param linearLayout LinearLayout
     * @param text String
     * @return TextView
     */
    public static TextView findTextView(final LinearLayout linearLayout, final String text)
    {
        // The same depth-first search over the layout's direct children in index order; null when
        // no descendant matches.
        TextView res = null;

        for (int i = 0; i < linearLayout.getChildCount(); i++)
        {
            res = findTextView(linearLayout.getChildAt(i), text);

            if (res != null)
            {
                break;
            }
        }

        return res;
    }

    /**
     * @param listView ListView
     * @param text String
     * @return TextView
     */
    public static TextView findTextView(final ListView listView, final String text)
    {
        TextView res = null;
        // Searches the adapter's items rather than the visible children, asking the adapter to
        // build each row with no convertView and no parent; the list must have an adapter set.
        final ListAdapter adapter = listView.getAdapter();

        for (int j = 0; j < adapter.getCount(); j++)
        {
            // A match is a TextView inside the row built by this call, not necessarily a view
            // shown in the ListView.
            res = findTextView(adapter.getView(j, null, null), text);

            if (res != null)
            {
                break;
            }
        }

        return res;
    }

    /**
     * @param relativeLayout RelativeLayout
     * @param text String
     * @return TextView
     */
    public static TextView findTextView(final RelativeLayout relativeLayout, final String text)
    {
        // The same depth-first search as the LinearLayout overload, over the RelativeLayout's
        // direct children.
        TextView res = null;

        for (int i = 0; i < relativeLayout.getChildCount(); i++)
        {
            res = findTextView(relativeLayout.getChildAt(i), text);

            if (res != null)
            {
                break;
            }
        }

        return res;
    }

    /**
     * @param view View
     * @param text String
     * @return TextView
     */
    public static TextView findTextView(final View view, final String text)
    {
        TextView res = null;

        // Containers other than LinearLayout, ListView and RelativeLayout, such as a FrameLayout,
        // are not searched and yield null.
        if (view instanceof LinearLayout)
        {
            res = findTextView((LinearLayout) view, text);
        }
        else if (view instanceof ListView)
        {
            res = findTextView((ListView) view, text);
        }
        else if (view instanceof RelativeLayout)
        {
            res = findTextView((RelativeLayout) view, text);
        }
        else if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
        {
            // A TextView matches when its text contains the query as a substring, so a query of
            // "Map" also matches "Map view"; the query must be non-null.
            res = (TextView) view;
        }

        return res;
    }

    /**
     * Sets the title and the sub text of the map view.
     *
     * @param activity Activity
     * @param res_title_view int
     * @param res_sub_text int
     * @param res_title_text int
     * @param res_sub_text_text int
     */
    public static void setMapViewTitle(final Activity activity, final int res_title_view, final int res_sub_text,
            final int res_title_text, final int res_sub_text_text)
    {
        // The cast assumes the id names a TextView; an id missing from the layout just skips that
        // view.
        final TextView titleTextView = (TextView) activity.findViewById(res_title_view);
        if (titleTextView != null)
        {
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the title becomes 15sp with all padding
            // removed before its text is set from the string resource id.
            titleTextView.setTextSize(2, 15);
            titleTextView.setPadding(0, 0, 0, 0);
            titleTextView.setText(res_title_text);
        }

        // The sub text is looked up and set independently of the title, so either can be updated
        // without the other.
        final TextView subTextView = (TextView) activity.findViewById(res_sub_text);
        if (subTextView != null)
        {
            subTextView.setText(res_sub_text_text);
        }

    }

    /**
     * Sets the text, text size and padding of a text view.
     *
     * @param activity Activity
     * @param res_textview int
     * @param res_textview_text int
     */
    public static void setTextViewText(final Activity activity, final int res_textview, final int res_textview_text)
    {
        final TextView view = (TextView) activity.findViewById(res_textview);
        if (view != null)
        {
            view.setText(res_textview_text);
            // The text becomes 18sp with 10 pixels of top padding; setPadding takes pixels, so the
            // gap is not scaled by screen density.
            view.setTextSize(2, 18);
            view.setPadding(0, 10, 0, 0);
        }
    }

    /**
     * @param activity Activity
     * @param res_id_menu_config_main_button int
     * @param res_id_menu_config_main_icon int
     */
    public static void setMainMenuIcon(final Activity activity, final int res_id_menu_config_main_button,
            final int res_id_menu_config_main_icon)
    {
        // Replaces the button image from a drawable resource id; nothing happens if the id is not
        // in the activity's layout.
        final ImageButton button = (ImageButton) activity.findViewById(res_id_menu_config_main_button);
        if (button != null)
        {
            button.setImageResource(res_id_menu_config_main_icon);
        }
    }

    /**
     * @param activity Activity
     * @param viewId int
     * @param visibility int
     */
    public static void setViewVisibility(final Activity activity, final int viewId, final int visibility)
    {
        final View view = activity.findViewById(viewId);
        if (view != null)
        {
            // visibility takes View.VISIBLE, View.INVISIBLE or View.GONE.
            view.setVisibility(visibility);
        }
    }
}
