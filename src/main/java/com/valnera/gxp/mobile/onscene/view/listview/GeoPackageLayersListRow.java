package com.valnera.gxp.mobile.onscene.view.listview;

/**
 * Holds one geopackage layer row. Only the selection state can change after construction.
 */
public class GeoPackageLayersListRow
{
    @SuppressWarnings("unused")
	private static final String LOG_TAG = GeoPackageLayersListRow.class.getSimpleName();
    
    /**
     * The different types of entries that we expect to see inside a geopackage
     */
    public enum GeopackageRowType
    {   
        /**
         *   FEATURE_HEADER is applying to a header with feature layer only
         */
    	FEATURE_HEADER,
    	
    	/**
         *   IMAGE_HEADER is applying to a header with image layer only
         */
    	IMAGE_HEADER,
    	
    	/**
    	 *  FEATURE is applying to a layer in feature layer group
    	 */
        FEATURE,
        
        /**
    	 *  IMAGE is applying to a layer in image layer group
    	 */
        IMAGE
    };
    
    private boolean 				mSelected;
    private GeopackageRowType 		mRowType;
    /**
     * This is a drawable resource id, which the adapter passes to ImageView.setImageResource.
     */
    private int 					mLayerTypeIconID;
    private String 					mLayerName;

    public GeoPackageLayersListRow(boolean selected, GeopackageRowType rowType, int layerTypeIconRef, String layerName)
    {
    	mSelected = selected;
    	mRowType = rowType;
    	mLayerTypeIconID = layerTypeIconRef;
    	mLayerName = layerName;
    }
    
    public String getLayerName()
    {
    	return mLayerName;
    }
    
    public int getLayerTypeIconId()
    {
    	return mLayerTypeIconID;
    }
    
    public boolean isSelected()
    {
    	return mSelected;
    }
    
    public void setSelected(boolean isSelcted)
    {
    	mSelected = isSelcted;
    }
    
    /**
     * Every click on a row or its checkbox goes through here, so a repeated click toggles the row
     * back.
     */
    public void invertSelection()
    {
    	mSelected = !mSelected;
    }

	public GeopackageRowType getType() {
		return mRowType;
	}
}
