// Stand-in for the GeoPackage Google-map module (mil.nga.geopackage.map), which no registry
// serves: written for this project from its callers, with only the members they use.
package mil.nga.geopackage.map.geom;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import mil.nga.geopackage.BoundingBox;
import mil.nga.sf.GeometryType;

/**
 * A geometry converted for a Google map: its shape is one of the GoogleMapShapeType kinds, either
 * options still to be added or the objects already on the map.
 */
public class GoogleMapShape {

    private final GeometryType mGeometryType;

    private GoogleMapShapeType mShapeType;

    private Object mShape;

    public GoogleMapShape(GeometryType geometryType, GoogleMapShapeType shapeType, Object shape) {
        mGeometryType = geometryType;
        mShapeType = shapeType;
        mShape = shape;
    }

    public GeometryType getGeometryType() {
        return mGeometryType;
    }

    public GoogleMapShapeType getShapeType() {
        return mShapeType;
    }

    public void setShapeType(GoogleMapShapeType shapeType) {
        mShapeType = shapeType;
    }

    public Object getShape() {
        return mShape;
    }

    public void setShape(Object shape) {
        mShape = shape;
    }

    /**
     * Removes the objects of this shape from the map; options are left as they are.
     */
    @SuppressWarnings("unchecked")
    public void remove() {
        switch (mShapeType) {
            case MARKER:
                ((Marker) mShape).remove();
                break;
            case POLYLINE:
                ((Polyline) mShape).remove();
                break;
            case POLYGON:
                ((Polygon) mShape).remove();
                break;
            case MULTI_MARKER:
                for (Marker marker : (List<Marker>) mShape) {
                    marker.remove();
                }
                break;
            case MULTI_POLYLINE:
                for (Polyline polyline : (List<Polyline>) mShape) {
                    polyline.remove();
                }
                break;
            case MULTI_POLYGON:
                for (Polygon polygon : (List<Polygon>) mShape) {
                    polygon.remove();
                }
                break;
            case COLLECTION:
                for (GoogleMapShape shape : (List<GoogleMapShape>) mShape) {
                    shape.remove();
                }
                break;
            default:
        }
    }

    /**
     * Shows or hides the objects of this shape on the map; options are left as they are.
     */
    @SuppressWarnings("unchecked")
    public void setVisible(boolean visible) {
        switch (mShapeType) {
            case MARKER:
                ((Marker) mShape).setVisible(visible);
                break;
            case POLYLINE:
                ((Polyline) mShape).setVisible(visible);
                break;
            case POLYGON:
                ((Polygon) mShape).setVisible(visible);
                break;
            case MULTI_MARKER:
                for (Marker marker : (List<Marker>) mShape) {
                    marker.setVisible(visible);
                }
                break;
            case MULTI_POLYLINE:
                for (Polyline polyline : (List<Polyline>) mShape) {
                    polyline.setVisible(visible);
                }
                break;
            case MULTI_POLYGON:
                for (Polygon polygon : (List<Polygon>) mShape) {
                    polygon.setVisible(visible);
                }
                break;
            case COLLECTION:
                for (GoogleMapShape shape : (List<GoogleMapShape>) mShape) {
                    shape.setVisible(visible);
                }
                break;
            default:
        }
    }

    /**
     * Gets the WGS84 bounding box of the shape.
     *
     * @return the box, or null when the shape has no point
     */
    public BoundingBox boundingBox() {
        BoundingBox boundingBox = null;
        List<LatLng> points = points();
        if (!points.isEmpty()) {
            LatLng first = points.get(0);
            boundingBox = new BoundingBox(first.longitude, first.latitude, first.longitude, first.latitude);
            expand(boundingBox, points);
        }
        return boundingBox;
    }

    /**
     * Expands the given WGS84 bounding box, in place, to cover the shape.
     */
    public void expandBoundingBox(BoundingBox boundingBox) {
        expand(boundingBox, points());
    }

    private static void expand(BoundingBox boundingBox, List<LatLng> points) {
        for (LatLng point : points) {
            boundingBox.setMinLongitude(Math.min(boundingBox.getMinLongitude(), point.longitude));
            boundingBox.setMaxLongitude(Math.max(boundingBox.getMaxLongitude(), point.longitude));
            boundingBox.setMinLatitude(Math.min(boundingBox.getMinLatitude(), point.latitude));
            boundingBox.setMaxLatitude(Math.max(boundingBox.getMaxLatitude(), point.latitude));
        }
    }

    /**
     * Collects the points of the shape; polygons give their outer ring, which bounds the holes.
     */
    @SuppressWarnings("unchecked")
    private List<LatLng> points() {
        List<LatLng> points = new ArrayList<>();
        switch (mShapeType) {
            case LAT_LNG:
                points.add((LatLng) mShape);
                break;
            case MARKER_OPTIONS:
                points.add(((MarkerOptions) mShape).getPosition());
                break;
            case POLYLINE_OPTIONS:
                points.addAll(((PolylineOptions) mShape).getPoints());
                break;
            case POLYGON_OPTIONS:
                points.addAll(((PolygonOptions) mShape).getPoints());
                break;
            case MULTI_LAT_LNG:
                points.addAll(((MultiLatLng) mShape).getLatLngs());
                break;
            case MULTI_POLYLINE_OPTIONS:
                for (PolylineOptions options : ((MultiPolylineOptions) mShape).getPolylineOptions()) {
                    points.addAll(options.getPoints());
                }
                break;
            case MULTI_POLYGON_OPTIONS:
                for (PolygonOptions options : ((MultiPolygonOptions) mShape).getPolygonOptions()) {
                    points.addAll(options.getPoints());
                }
                break;
            case MARKER:
                points.add(((Marker) mShape).getPosition());
                break;
            case POLYLINE:
                points.addAll(((Polyline) mShape).getPoints());
                break;
            case POLYGON:
                points.addAll(((Polygon) mShape).getPoints());
                break;
            case MULTI_MARKER:
                for (Marker marker : (List<Marker>) mShape) {
                    points.add(marker.getPosition());
                }
                break;
            case MULTI_POLYLINE:
                for (Polyline polyline : (List<Polyline>) mShape) {
                    points.addAll(polyline.getPoints());
                }
                break;
            case MULTI_POLYGON:
                for (Polygon polygon : (List<Polygon>) mShape) {
                    points.addAll(polygon.getPoints());
                }
                break;
            case COLLECTION:
                for (GoogleMapShape shape : (List<GoogleMapShape>) mShape) {
                    points.addAll(shape.points());
                }
                break;
            default:
        }
        return points;
    }
}
