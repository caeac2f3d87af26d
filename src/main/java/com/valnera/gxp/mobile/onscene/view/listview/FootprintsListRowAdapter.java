/*
 * Binds a list of footprint rows into one inflated row layout. Each row is drawn as a product, an
 * incident or a plain title, chosen in getView by which of the row's two references is set.
 * Products and incidents show a bitmap icon tinted from a fixed cycle of eight colours, while
 * titles hide the icon and centre their text. The start position computed in the constructor
 * drives the product tint arithmetic. The name gravity read at first inflation is reused to undo
 * title centring on recycled views.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.onscene.R;

import java.util.List;

public class FootprintsListRowAdapter extends ArrayAdapter<FootprintsListRow>
{
    /**
     * Tint palette; every index into it is reduced modulo its length, so any position maps to an
     * entry.
     */
    private String   colorList[] =
    {
        "#2A17CD", //blue
        "#FF7F00", //orange
        "#FFC700", //yellow
        "#059DC1", //sky blue aka turquoise
        "#8509C9", //purple
        "#D90092", //pink
        "#593416",
        "#1A4646"
    };

    private int mNumProductsStartPos;

    private int mDefaultNameGravity;

    public FootprintsListRowAdapter(Activity activity,
                                    List<FootprintsListRow> rows, int numberOfIncidents) 
    {
        super(activity.getApplicationContext(), R.layout.list_row_footprints, rows);
        // Example: 10 rows with 4 incidents gives 6.
        mNumProductsStartPos = rows.size() - numberOfIncidents;     // The position after dataset indicators and before the incidents
    }

    @Override
    public View getView(int position, View reuseThis, ViewGroup viewGroup) 
    {
        View listViewRow = reuseThis;

        if (listViewRow == null)
        {
            listViewRow = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.list_row_footprints, null);
            // Read only from freshly inflated views, while the text still has its layout gravity.
            // Title rows overwrite the gravity, so product and incident binding restore this value
            // when a recycled view is rebound.
            mDefaultNameGravity = ((TextView) listViewRow.findViewById(R.id.productFileName)).getGravity();
        }

        // Do the text fields

        if (getItem(position).mProduct != null)
        {
            // A row with both a product and an incident is drawn as a product; title styling
            // applies only when both are null.
            initializeProductViews(position, listViewRow);
        }
        else if (getItem(position).mIncident != null)
        {
            initializeIncidentViews(position, listViewRow);
        }
       else
       {
       	   initializeTitleViews(position, listViewRow);
       }
        
        return listViewRow;
    }  

    private void initializeProductViews(int position, View listViewRow)
    {
        FootprintsListRow row = getItem(position);

        ImageView iconTextView = (ImageView) listViewRow.findViewById(R.id.fileDocumentImage);
        TextView nameTextView = (TextView) listViewRow.findViewById(R.id.productFileName);

        ProductInfo p = row.buildProductInfo();

        iconTextView.setVisibility(View.VISIBLE);
        iconTextView.setImageBitmap(row.mIcon);

        // With a start of 1, position 4 gives colour 3. Otherwise, with a start of 3, position 5
        // gives |5-3| + (3-2) = 3, so it also uses colour 3.
        if (mNumProductsStartPos == 1)  // Just indicators followed by products
        {
            iconTextView.setColorFilter (Color.parseColor(colorList[Math.abs(position - mNumProductsStartPos) % colorList.length]));
        }
        else    // There is an incidents row at start (index 0) so increment
        {
            int index = Math.abs(position - mNumProductsStartPos) + (mNumProductsStartPos - 2);     // -2 accounts for "incidents" row and footprints row
            iconTextView.setColorFilter (Color.parseColor(colorList[index % colorList.length]));
        }

        nameTextView.setText(row.mName);
        nameTextView.setGravity(mDefaultNameGravity);
        // The tag carries the ProductInfo rebuilt from the row, so code holding only the name view
        // can reach the product.
        nameTextView.setTag(p);
    }
    
    private void initializeIncidentViews(int position, View listViewRow)
    {
        FootprintsListRow row = getItem(position);

        ImageView iconTextView = (ImageView) listViewRow.findViewById(R.id.fileDocumentImage);
        TextView nameTextView = (TextView) listViewRow.findViewById(R.id.productFileName);

        iconTextView.setVisibility(View.VISIBLE);
        iconTextView.setImageBitmap(row.mIcon);

        // Incident tints count from position 1: position 1 uses colour 0, and position 9 wraps
        // back to colour 0.
        iconTextView.setColorFilter (Color.parseColor(colorList[Math.abs(position - 1) % colorList.length]));
        nameTextView.setGravity(mDefaultNameGravity);

        nameTextView.setText(row.mName);
    }
    
    private void initializeTitleViews(int position, View listViewRow)
    {
        FootprintsListRow row = getItem(position);

        ImageView iconTextView = (ImageView) listViewRow.findViewById(R.id.fileDocumentImage);
        TextView nameTextView = (TextView) listViewRow.findViewById(R.id.productFileName);

        // GONE takes the icon out of layout; product and incident binding set it VISIBLE again
        // when this view is recycled.
        iconTextView.setVisibility(View.GONE);

        nameTextView.setText(row.mName);
        nameTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }
}
