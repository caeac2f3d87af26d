package com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory;

import android.location.Location;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Factory that builds and returns a dataset metadata item
 */
public class DatasetMetadataFactory {
  /**
   * Date format used by Xplorer
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:sss.SSS'Z'";

  /**
   * Date formatter used to parse Xplorer dates
   */
  private static final SimpleDateFormat mDateFormatter = new SimpleDateFormat(DATE_FORMAT);

  /**
   * Name of location provider
   */
  private static final String LOCATION_PROVIDER = DatasetMetadataFactory.class.getSimpleName();
  
  /**
   * Constructor
   */
  public DatasetMetadataFactory() {}

  /**
   * Build out a dataset metadata item
   * @param obj
   *          JSONObject to build it off of
   * @return DatasetMetadata created off of the input
   */
  public static DatasetMetadata build(JSONObject obj) {
    // A null object gives an empty DatasetMetadata rather than null.
    DatasetMetadata ds = new DatasetMetadata();

    if (obj != null) {
      ds.setCatalogName(JSONHelper.getString(obj, "catalogName"));
      ds.setCreator(JSONHelper.getString(obj, "creator"));
      ds.setDatasource(JSONHelper.getString(obj, "datasource"));
      ds.setFeatureType(JSONHelper.getString(obj, "featureType"));
      ds.setFeatureTypeVersion(JSONHelper.getInt(obj,
          "featureTypeVersion"));
      ds.setFileFormat(JSONHelper.getString(obj, "fileFormat"));
      // The file name comes from the "identifier" key.
      ds.setFileName(JSONHelper.getString(obj, "identifier"));
      ds.setFileSize(JSONHelper.getLong(obj, "fileSize"));
      ds.setImageClassification(JSONHelper.getString(obj,
          "imageClassification"));
      ds.setImageCompressionJP2KEncoding(JSONHelper.getString(obj,
          "imageCompressionJP2KEncoding"));
      ds.setImageHeight(JSONHelper.getInt(obj, "imageHeight"));
      ds.setImageMeanGSD(JSONHelper.getDouble(obj, "imageMeanGSD"));
      ds.setImageWidth(JSONHelper.getInt(obj, "imageWidth"));
      ds.setIsEditable(JSONHelper.getBoolean(obj, "isEditable"));
      ds.setNativeCoordinate(JSONHelper
          .getString(obj, "nativeCoordinate"));
      ds.setPublishedThumbnailURI(JSONHelper.getString(obj,
          "publishedThumbnail"));
      ds.setPrimaryFileURI(JSONHelper.getString(obj, "primaryFile"));
      ds.setReadablePrimaryFile(JSONHelper.getString(obj,
          "readablePrimaryFile"));
      ds.setResourceId(JSONHelper.getString(obj, "resource"));
      ds.setSecurityClassification(JSONHelper.getString(obj,
          "securityClassification"));
      ds.setTags(JSONHelper.getString(obj, "tags"));
      ds.setTextContents(JSONHelper.getString(obj, "textContents"));
      ds.setThumbnailURI(JSONHelper.getString(obj, "thumbnailURI"));
      ds.setTotalFileCount(JSONHelper.getInt(obj, "totalFileCount"));
      ds.setUniversallyUniqueId(JSONHelper.getString(obj, "uuid"));
      ds.setDescription(JSONHelper.getString(obj, "description"));
      // Dates go through parseDate, so an empty or unparseable value is stored as null.
      ds.setCatalogModifyDate(parseDate(JSONHelper.getString(obj,
          "catalogModifyDate")));
      ds.setCenterPoint(parsePoint(JSONHelper.getString(obj,
          "centerPoint")));
      ds.setLibraryImportDate(parseDate(JSONHelper.getString(obj,
          "libraryImportDate")));
      ds.setModified(parseDate(JSONHelper.getString(obj, "modified")));
      // Only "POLYGON (...)" text yields polygons; any other value is stored as an empty list.
      ds.setSpatialCoverage(parsePolygons(JSONHelper.getString(obj,
          "spatialCoverage")));
    }

    return ds;
  }

  /**
   * Builds out a dataset metadata item given a subset of properties
   * @param obj
   *          JSONObject to build it off of
   * @return DatasetMetadata created off of the input
   */
  public static DatasetMetadata buildSubset(JSONObject obj) {
    // Only the listed fields are filled; everything else stays as a new DatasetMetadata leaves it.
    DatasetMetadata ds = new DatasetMetadata();

    if (obj != null) {
      ds.setFileName(JSONHelper.getString(obj, "identifier"));
      ds.setFileSize(JSONHelper.getLong(obj, "fileSize"));
      ds.setFileFormat(JSONHelper.getString(obj, "fileFormat"));
      ds.setReadablePrimaryFile(JSONHelper.getString(obj,
          "readablePrimaryFile"));
      ds.setUniversallyUniqueId(JSONHelper.getString(obj, "uuid"));
      ds.setResourceId(JSONHelper.getString(obj, "resource"));
      ds.setModified(parseDate(JSONHelper.getString(obj, "modified")));
      ds.setSpatialCoverage(parsePolygons(JSONHelper.getString(obj,
          "spatialCoverage")));
    }

    return ds;
  }

  /**
   * Builds out a dataset metadata item for a delete command
   * @param obj
   *          JSONObject to build it off of
   * @return DatasetMetadata created off of the input
   */
  public static DatasetMetadata buildDeleted(JSONObject obj) {
    // Only the UUID is read, since that is all a delete needs to identify the item.
    DatasetMetadata ds = new DatasetMetadata();

    if (obj != null) {
      ds.setUniversallyUniqueId(JSONHelper.getString(obj, "uuid"));
    }

    return ds;
  }

  /**
   * Parses a date string and returns a date object
   * @param dateString
   *          Date string
   * @return Date parsed, null if invalid
   */
  protected static Date parseDate(String dateString) {
    Date date = null;

    // Null or empty input returns null without touching the formatter.
    if ((dateString != null) && (dateString.length() > 0)) {
      try {
        // The 'Z' in the pattern is a literal, so the zone comes from this setting and every date
        // is read as GMT.
        mDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        date = mDateFormatter.parse(dateString);

      } catch (ParseException e) {
        // A parse failure yields null instead of propagating.
        date = null;
      }
    }
    return date;
  }

  /**
   * Parses a string, in the form "ddd.ddddd,-ddd.ddddd" and returns a Location representing latitude
   * and longitude
   * @param point
   *          String
   * @return Location parsed, null if invalid
   */
  public static Location parsePoint(String point) {
    Location loc = null;

    // Latitude comes first here: "38.9,-77.0" gives latitude 38.9, longitude -77.0. Text after a
    // second comma is ignored.
    if ((point != null) && point.contains(",")) {
      String segs[] = point.split(",");

      double lat;
      double lon;
      try {
        lat = Double.parseDouble(segs[0]);
        lon = Double.parseDouble(segs[1]);
        // The Location is created only after both numbers parse, so a bad number returns null.
        loc = new Location(LOCATION_PROVIDER);
      } catch (NumberFormatException e) {
        return loc;
      }

      try {
        loc.setLatitude(lat);
        loc.setLongitude(lon);
      } catch (NumberFormatException e) {}
    }

    return loc;
  }

  /**
   * Parses out a spatial coverage that describes a single point, in the form
   * "POINT (long lat)".
   * @param spatial
   *          String
   * @return Location on success, null if not in proper POINT format
   */
  public static Location parseSpatialCoverageAsPoint(String spatial) {
    Location loc = null;

    // "POINT (" is 7 characters, hence substring(7). Longitude comes first: "POINT (-77.0 38.9)"
    // gives longitude -77.0, latitude 38.9.
    if ((spatial != null) && spatial.startsWith("POINT (") && spatial.endsWith(")")) {
      String spatialString = spatial.substring(7, spatial.length() - 1);

      if ((!spatialString.isEmpty()) && spatialString.contains(" ")) {
        String points[] = spatialString.split(" ");
        // Exactly one space between the two numbers is required; extra spaces give more than two
        // parts and no Location.
        if (points.length == 2) {
          try {
            loc = new Location(LOCATION_PROVIDER);
          } catch (NumberFormatException e) {
            return loc;
          }

          try {
            double lat = Double.parseDouble(points[1]);
            double lon = Double.parseDouble(points[0]);
            loc.setLatitude(lat);
            loc.setLongitude(lon);
          } catch (NumberFormatException e) {}
        }
      }
    }
    return loc;
  }

  /**
   * Returns a spatial coverage string as lists of polygons
   * @param spatial
   *          String to process
   * @return List of polygons. If invalid, returns an empty list
   */
  public static List<List<Location>> parsePolygons(String spatial) {
    List<List<Location>> polygons = new ArrayList<List<Location>>();

    // "POLYGON (" is 9 characters, hence substring(9). "POLYGON ((1 2, 3 4, 5 6, 1 2))" leaves "(1
    // 2, 3 4, 5 6, 1 2)", which gives one loop of four points.
    if ((spatial != null) && (spatial.startsWith("POLYGON (") && spatial.endsWith(")"))) {
      // substring the POLYGON (); leaving ((start point....), (polygon 1 loops)
      // (polygon2 loop)...)
      String spatialString = spatial.substring(9, spatial.length() - 1);

      boolean processPolygon = (spatialString.startsWith("("));

      // Delimiters are returned as tokens so that "(" and ")" can open and close loops.
      if ((spatialString.endsWith(")")) && processPolygon) {
        // tokenize on the parentheses and commas, keeping the delimiters
        StringTokenizer token = new StringTokenizer(spatialString, "(,)", true);

        List<Location> polygon = null;
        while (token.hasMoreTokens()) {

          // Trimming turns " 3 4" after a comma into "3 4", so it splits into exactly two parts.
          String cs = token.nextToken().trim();

          // Each "(" starts a new loop, and each loop becomes a separate list in the result.
          if (cs.equals("(")) {
            // new loop within polygon
            polygon = new ArrayList<Location>();

          } else if (cs.equals(")")) {

            // end of polygon loop
            if ((polygon != null) && (!polygon.isEmpty())) {
              // Empty loops are dropped.
              polygons.add(polygon);
            }

            polygon = null;

          } else if (cs.equals(",")) {
            // delimiter in loop
            continue;

          } else if (cs.contains(" ")) {
            // value within loop, v1 v2 = long lat
            String coordinates[] = cs.split(" ");
            // Each pair is "long lat". A pair that does not split into exactly two numbers is
            // skipped silently.
            if (coordinates.length == 2) {
              try {
                Location point = new Location(LOCATION_PROVIDER);
                double lon = Double.parseDouble(coordinates[0]);
                double lat = Double.parseDouble(coordinates[1]);
                point = new Location(LOCATION_PROVIDER);
                point.setLatitude(lat);
                point.setLongitude(lon);
                polygon.add(point);
              } catch (NumberFormatException e) {
              }
            }
          }
        }
      }
    }

    // Never null; invalid input gives an empty list.
    return polygons;
  }
}
