/*
 * Turns one JSON object of file metadata into a FilesMetadata bean by copying fields key by key.
 * Text, int and long values are read through JSONHelper, and the two date fields go through
 * DatasetMetadataFactory.parseDate. That method parses in GMT with a shared formatter and yields
 * null for empty or unparseable strings. Unlike DatasetMetadataFactory, the centre point and
 * spatial coverage are kept as raw strings rather than parsed into locations.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.FilesMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import org.json.JSONObject;

/**
 * Factory that builds and returns a file metadata item
 */
public class FilesMetadataFactory {

  /**
   * Constructor
   */
  public FilesMetadataFactory() {

  }

  /**
   * Build out a file metadata item
   * @param obj
   *          JSONObject to build it off of
   * @return FilesMetadata created off of the input
   */
  public static FilesMetadata build(JSONObject obj) {
    // The bean is created even for null input, so callers always get an object back, just
    // unpopulated when there is no JSON.
    FilesMetadata fm = new FilesMetadata();

    if (obj != null) {
      // The centre point is stored as text, so a caller needing a Location must parse it, for
      // example with DatasetMetadataFactory.parsePoint.
      fm.setCenterPoint(JSONHelper.getString(obj, "centerPoint"));
      fm.setCreator(JSONHelper.getString(obj, "creator"));
      fm.setDescription(JSONHelper.getString(obj, "description"));
      fm.setFileFormat(JSONHelper.getString(obj, "fileFormat"));
      fm.setIdentifier(JSONHelper.getString(obj, "identifier"));
      fm.setImageHeight(JSONHelper.getInt(obj, "imageHeight"));
      fm.setImageWidth(JSONHelper.getInt(obj, "imageWidth"));
      fm.setFileSize(JSONHelper.getLong(obj, "fileSize"));
      // The JSON key here differs from the setter name, so renaming either side needs checking
      // against the server's field names.
      fm.setIncidentId(JSONHelper.getString(obj, "incident_s"));
      // An absent, empty or badly formatted date string ends up as a null date here rather than an
      // exception.
      fm.setLibraryImportDate(DatasetMetadataFactory.parseDate(JSONHelper.getString(obj,
          "libraryImportDate")));
      fm.setDateModified(DatasetMetadataFactory.parseDate(JSONHelper.getString(obj,
          "modified")));
      fm.setOverviewURI(JSONHelper
          .getString(obj, "overviewURI"));
      fm.setPublishedOverview(JSONHelper.getString(obj,
          "publishedOverview"));
      fm.setPublishedThumbnail(JSONHelper.getString(obj,
          "publishedThumbnail"));
      fm.setPublishedVideoPreview_s(JSONHelper.getString(obj,
          "publishedVideoPreview_s"));
      // The WKT-style coverage text is stored as-is; DatasetMetadataFactory.parsePolygons can turn
      // it into location lists when needed.
      fm.setSpatialCoverage(JSONHelper.getString(obj,
          "spatialCoverage"));
      fm.setUniversallyUniqueId(JSONHelper.getString(obj, "uuid"));
      fm.setVideoFramHeight(JSONHelper.getInt(obj, "videoFrameHeight"));
      fm.setVideoFrameWidth(JSONHelper.getInt(obj, "videoFrameWideth"));
      fm.setTags(JSONHelper.getString(obj, "tags"));
      fm.setResource(JSONHelper.getString(obj, "resource"));
      fm.setAdaptiveStreamingURI(JSONHelper.getString(obj,
          "videoAdaptiveStreamingURI_u"));
    }

    return fm;
  }

}
