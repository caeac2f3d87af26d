/*
 * Presents geopackage layers as a flat RecyclerView list in which a feature header is followed by
 * its feature layers and an image header by its image layers. Each row shows a checkbox, an icon
 * and a name. A click on a row or its checkbox flips that row's selection. A header click copies
 * its new state to every row of its type. A child click either clears its group header or sets it
 * once every child in the group is selected. The header indices given at construction mark where
 * each group begins, and rows are changed in place in the caller's list before the adapter is
 * refreshed.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.view.listview.GeoPackageLayersListRow.GeopackageRowType;

import java.util.List;

public class GeoPackageLayersListRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final String LOG_TAG = GeoPackageLayersListRowAdapter.class.getSimpleName();
    
    private List<GeoPackageLayersListRow> 	mLayerRows;
    
    private Activity mActivity;
    
    /*
	 * Reference on the feature header index
	 * */
    int mFeatureHeader_idx;
    
    /*
	 * Reference on the Image header index
	 * */
    int mImageHeader_idx;

    /**
     * The list is kept by reference, so selection changes and clear() act on the caller's own
     * list. An index of -1 marks a group as absent in the child-click scans.
     */
    public GeoPackageLayersListRowAdapter(Activity activity, List<GeoPackageLayersListRow> rows, int featureHeaderIdx, int ImageHeaderIdx)
    {
    	mLayerRows = rows;
    	mActivity = activity;
    	mFeatureHeader_idx = featureHeaderIdx;
    	mImageHeader_idx = ImageHeaderIdx;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
    	final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every row uses one layout whatever the viewType; headers differ only by the styling
        // applied in setData.
        final View view = inflater.inflate(R.layout.list_row_geopackage_layer, parent, false);
        return new LayerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position)
    {
        if (viewHolder instanceof LayerViewHolder)
        {
            final LayerViewHolder layerViewHolder = (LayerViewHolder) viewHolder;
            layerViewHolder.setData(mLayerRows.get(position));
        }
    }

    @Override
    public int getItemCount()
    {
        return mLayerRows.size();
    }

    public void clear()
    {
    	// Empties the shared list without sending any change notification.
    	if (mLayerRows != null)
    	{
    		mLayerRows.clear();
    	}
    }

    /**
     * ViewHolder for group layer row items.
     */
    private class LayerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        ImageView layerType;
        TextView layerName;
        CheckBox layerCheckBox;
        GeoPackageLayersListRow mRow;
        Drawable mBackground;
        Drawable mCheckBoxColorDrawable;


        public LayerViewHolder(final View itemView)
        {
            super(itemView);
            layerCheckBox = (CheckBox) itemView.findViewById(R.id.layer_checkbox);
            // Both the checkbox and the whole row send clicks to onClick, so tapping either one
            // toggles the same row.
            layerCheckBox.setOnClickListener(this);
            layerType = (ImageView) itemView.findViewById(R.id.layer_icon);
            layerName = (TextView) itemView.findViewById(R.id.layer_name);
            itemView.setOnClickListener(this);            
            // The background is read before any header styling, so non-header rows can restore it
            // after the holder was last bound to a header.
            mBackground = itemView.getBackground();
            mCheckBoxColorDrawable = layerCheckBox.getBackground();
        }

        public void setData(final GeoPackageLayersListRow geoRow)
        {
            // keep the row bound to this holder.
            this.mRow = geoRow;

            // update UI using values from the row.
            layerCheckBox.setChecked(geoRow.isSelected());
            layerType.setImageResource(geoRow.getLayerTypeIconId());
            layerName.setText(geoRow.getLayerName());
            itemView.setOnClickListener(this);
            
            // Check the type of current row
            if((GeopackageRowType.FEATURE_HEADER == geoRow.getType()) || (GeopackageRowType.IMAGE_HEADER == geoRow.getType()))
            {            	
            	// Header styling sets the background, text colour and icon tint. The else branch
            	// resets all three, because a holder can be reused for a row of the other kind.
            	itemView.setBackground(ContextCompat.getDrawable(mActivity.getApplicationContext(), R.drawable.list_subheader_background));
            	layerName.setTextColor(Color.WHITE);
            	layerType.setColorFilter(Color.WHITE);
            }
            else
            {
            	itemView.setBackground(mBackground);
            	layerName.setTextColor(Color.BLACK);
            	layerType.setColorFilter(Color.BLACK);
            }
            
        }

        @Override
        public void onClick(final View v)
        {
        	// Set to revert the current selection
        	// Check if the mRow has already been set
        	if(null != mRow)
        	{
        		// The model is toggled first, then the checkbox is set from it. A tap on the
        		// checkbox has already flipped its own state, so this resync keeps it equal to the
        		// row.
        		mRow.invertSelection();
        			layerCheckBox.setChecked(mRow.isSelected());
        		if(mRow.getType() == GeopackageRowType.FEATURE_HEADER)
        		{
        			// On a header click, every row of the matching child type copies the header's
        			// new state, so the whole group ends up checked or unchecked together.
        			for(GeoPackageLayersListRow row:mLayerRows)
        			{
        				if(row.getType()== GeopackageRowType.FEATURE)
        				{
        					row.setSelected(mRow.isSelected());
        					notifyDataSetChanged();
        				}
        			}
        		}
        		else if(mRow.getType() == GeopackageRowType.IMAGE_HEADER)
        		{
        			for(GeoPackageLayersListRow row:mLayerRows)
        			{
        				if(row.getType()== GeopackageRowType.IMAGE)
        				{
        					row.setSelected(mRow.isSelected());
        					notifyDataSetChanged();
        				}
        			}
        		}
        		else if(mRow.getType() == GeopackageRowType.IMAGE)
        		{
        			// On an image row click, a selected image header is unselected because a child
        			// changed. Otherwise the header becomes selected only when every image row
        			// after it is selected.
        			GeoPackageLayersListRow row = mLayerRows.get(mImageHeader_idx);
	    			// Check if images is already selected
        			if(row.getType() == GeopackageRowType.IMAGE_HEADER)
        			{
        				if(row.isSelected())
		    			{
		    				row.invertSelection();
        					notifyDataSetChanged();
		    			}
		    			else
		    			{
		    				// Check if sole image inside geopack, not set
		    				if(mImageHeader_idx != -1)
		    				{
		    					// Check that all image rows are all selected, otherwise exit
		    					boolean set = true;
		    					// Image rows are scanned to the end of the list, so the image
		    					// group is expected to come last.
		    					for(int idx = (mImageHeader_idx + 1); idx < mLayerRows.size(); idx++)
		    					{
		    						row = mLayerRows.get(idx);
			    					if(row.getType() == GeopackageRowType.IMAGE)
			    					{
			    						if(!row.isSelected())
				    					{
			    							set = false;
				    					}
			    					}
		    					}
		    					
		    					if(set)
		    					{
		    						row = mLayerRows.get(mImageHeader_idx);
		    						row.setSelected(true);
		    						notifyDataSetChanged();
		    					}
		    				}    					
		    			}
        			}
        		}
        		else if(mRow.getType() == GeopackageRowType.FEATURE)
        		{
        			GeoPackageLayersListRow row = mLayerRows.get(mFeatureHeader_idx);
	    			// Check if feature is already selected
        			if(row.getType() == GeopackageRowType.FEATURE_HEADER)
        			{
	    				if(row.isSelected())
		    			{
		    				row.invertSelection();
        					notifyDataSetChanged();
		    			}
		    			else
		    			{
		    				// Check if sole feature inside geopack, not set
		    				if(mFeatureHeader_idx != -1)
		    				{
		    					// Check that all feature rows are all selected, otherwise exit
		    					boolean set = true;
		    					int maxIdx = mLayerRows.size();
		    					if(mImageHeader_idx != - 1)
		    					{
		    						maxIdx = mImageHeader_idx;
		    					}
		    					
		    					for(int idx = (mFeatureHeader_idx + 1); idx < maxIdx; idx++)
		    					{
		    						row = mLayerRows.get(idx);
			    					if(row.getType() == GeopackageRowType.FEATURE)
			    					{
			    						if(!row.isSelected())
				    					{
				    						set = false;
				    					}
			    					}
		    					}
		    					
		    					if(set)
		    					{
		    						row = mLayerRows.get(mFeatureHeader_idx);
		    						row.setSelected(true);
		    						notifyDataSetChanged();
		    					}
		    				}
		    			}
        			}
        		}        		
        	}
        }
    }

}
