package com.valnera.gxp.mobile.imagetiles.load;

/**
 * @desc Interface for import task
 */
public interface IImportGeoPackageTask {

    /**
     * Return event when import is complete
     */
    public void onImportComplete();
}
