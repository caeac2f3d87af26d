// Stand-in for the GeoPackage Google-map module (mil.nga.geopackage.map), which no registry
// serves: written for this project from its callers, with only the members they use.
package mil.nga.geopackage.map.geom;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import mil.nga.proj.Projection;
import mil.nga.proj.ProjectionConstants;
import mil.nga.proj.ProjectionTransform;
import mil.nga.sf.CompoundCurve;
import mil.nga.sf.Curve;
import mil.nga.sf.CurvePolygon;
import mil.nga.sf.Geometry;
import mil.nga.sf.GeometryCollection;
import mil.nga.sf.LineString;
import mil.nga.sf.MultiLineString;
import mil.nga.sf.MultiPoint;
import mil.nga.sf.MultiPolygon;
import mil.nga.sf.Point;
import mil.nga.sf.PolyhedralSurface;

/**
 * Converts simple-features geometries in a projection to Google map shape options in WGS84, and
 * adds shapes to a map.
 */
public class GoogleMapShapeConverter {

    /**
     * Transform from the geometries' projection to WGS84, or null when they are in WGS84 already.
     */
    private final ProjectionTransform mToWgs84;

    /**
     * @param projection the projection of the geometries, or null for WGS84
     */
    public GoogleMapShapeConverter(Projection projection) {
        ProjectionTransform toWgs84 = null;
        if (projection != null) {
            toWgs84 = projection.getTransformation(ProjectionConstants.EPSG_WORLD_GEODETIC_SYSTEM);
            if (toWgs84.isSameProjection()) {
                toWgs84 = null;
            }
        }
        mToWgs84 = toWgs84;
    }

    /**
     * Converts a geometry: a point to a LatLng, a line to PolylineOptions, a polygon to
     * PolygonOptions, the multi kinds to their Multi* holders and other collections to a list of
     * shapes.
     *
     * @param geometry the geometry
     * @return the shape
     */
    public GoogleMapShape toShape(Geometry geometry) {
        GoogleMapShapeType shapeType;
        Object shape;
        if (geometry instanceof Point) {
            shapeType = GoogleMapShapeType.LAT_LNG;
            shape = toLatLng((Point) geometry);
        } else if (geometry instanceof LineString) {
            shapeType = GoogleMapShapeType.POLYLINE_OPTIONS;
            shape = toPolyline((Curve) geometry);
        } else if (geometry instanceof CompoundCurve) {
            shapeType = GoogleMapShapeType.MULTI_POLYLINE_OPTIONS;
            MultiPolylineOptions lines = new MultiPolylineOptions();
            for (LineString lineString : ((CompoundCurve) geometry).getLineStrings()) {
                lines.add(toPolyline(lineString));
            }
            shape = lines;
        } else if (geometry instanceof CurvePolygon) {
            shapeType = GoogleMapShapeType.POLYGON_OPTIONS;
            shape = toPolygon((CurvePolygon<?>) geometry);
        } else if (geometry instanceof PolyhedralSurface) {
            shapeType = GoogleMapShapeType.MULTI_POLYGON_OPTIONS;
            MultiPolygonOptions polygons = new MultiPolygonOptions();
            for (mil.nga.sf.Polygon polygon : ((PolyhedralSurface) geometry).getPolygons()) {
                polygons.add(toPolygon(polygon));
            }
            shape = polygons;
        } else if (geometry instanceof MultiPoint) {
            shapeType = GoogleMapShapeType.MULTI_LAT_LNG;
            MultiLatLng latLngs = new MultiLatLng();
            for (Point point : ((MultiPoint) geometry).getPoints()) {
                latLngs.add(toLatLng(point));
            }
            shape = latLngs;
        } else if (geometry instanceof MultiLineString) {
            shapeType = GoogleMapShapeType.MULTI_POLYLINE_OPTIONS;
            MultiPolylineOptions lines = new MultiPolylineOptions();
            for (LineString lineString : ((MultiLineString) geometry).getLineStrings()) {
                lines.add(toPolyline(lineString));
            }
            shape = lines;
        } else if (geometry instanceof MultiPolygon) {
            shapeType = GoogleMapShapeType.MULTI_POLYGON_OPTIONS;
            MultiPolygonOptions polygons = new MultiPolygonOptions();
            for (mil.nga.sf.Polygon polygon : ((MultiPolygon) geometry).getPolygons()) {
                polygons.add(toPolygon(polygon));
            }
            shape = polygons;
        } else if (geometry instanceof GeometryCollection) {
            shapeType = GoogleMapShapeType.COLLECTION;
            List<GoogleMapShape> shapes = new ArrayList<>();
            for (Geometry member : ((GeometryCollection<?>) geometry).getGeometries()) {
                shapes.add(toShape(member));
            }
            shape = shapes;
        } else {
            // An unsupported geometry type gives an IllegalArgumentException in this stub, unlike
            // the GeoPackage library, which throws a GeoPackageException.
            throw new IllegalArgumentException("Unsupported geometry type: "
                    + geometry.getGeometryType());
        }
        return new GoogleMapShape(geometry.getGeometryType(), shapeType, shape);
    }

    private LatLng toLatLng(Point point) {
        double x = point.getX();
        double y = point.getY();
        if (mToWgs84 != null) {
            double[] lonLat = mToWgs84.transform(x, y);
            x = lonLat[0];
            y = lonLat[1];
        }
        return new LatLng(y, x);
    }

    /**
     * The points of a line string, or of the line strings of a compound curve in order.
     */
    private List<LatLng> toLatLngs(Curve curve) {
        List<LatLng> latLngs = new ArrayList<>();
        if (curve instanceof LineString) {
            for (Point point : ((LineString) curve).getPoints()) {
                latLngs.add(toLatLng(point));
            }
        } else if (curve instanceof CompoundCurve) {
            for (LineString lineString : ((CompoundCurve) curve).getLineStrings()) {
                latLngs.addAll(toLatLngs(lineString));
            }
        }
        return latLngs;
    }

    private PolylineOptions toPolyline(Curve curve) {
        return new PolylineOptions().addAll(toLatLngs(curve));
    }

    /**
     * The first ring is the outline and the others are holes.
     */
    private PolygonOptions toPolygon(CurvePolygon<?> curvePolygon) {
        PolygonOptions polygonOptions = new PolygonOptions();
        List<? extends Curve> rings = curvePolygon.getRings();
        for (int i = 0; i < rings.size(); i++) {
            List<LatLng> ring = toLatLngs(rings.get(i));
            if (i == 0) {
                polygonOptions.addAll(ring);
            } else if (!ring.isEmpty()) {
                polygonOptions.addHole(ring);
            }
        }
        return polygonOptions;
    }

    /**
     * Adds a shape of options to the map, each member of a multi shape styled by its template.
     *
     * @param map   the map
     * @param shape a shape of options, as made by toShape
     * @return the shape of the objects added to the map
     */
    @SuppressWarnings("unchecked")
    public static GoogleMapShape addShapeToMap(GoogleMap map, GoogleMapShape shape) {
        GoogleMapShapeType shapeType;
        Object added;
        switch (shape.getShapeType()) {
            case LAT_LNG:
                shapeType = GoogleMapShapeType.MARKER;
                added = map.addMarker(new MarkerOptions().position((LatLng) shape.getShape()));
                break;
            case MARKER_OPTIONS:
                shapeType = GoogleMapShapeType.MARKER;
                added = map.addMarker((MarkerOptions) shape.getShape());
                break;
            case POLYLINE_OPTIONS:
                shapeType = GoogleMapShapeType.POLYLINE;
                added = map.addPolyline((PolylineOptions) shape.getShape());
                break;
            case POLYGON_OPTIONS:
                shapeType = GoogleMapShapeType.POLYGON;
                added = map.addPolygon((PolygonOptions) shape.getShape());
                break;
            case MULTI_LAT_LNG:
                shapeType = GoogleMapShapeType.MULTI_MARKER;
                MultiLatLng multiLatLng = (MultiLatLng) shape.getShape();
                List<Marker> markers = new ArrayList<>();
                for (LatLng latLng : multiLatLng.getLatLngs()) {
                    markers.add(map.addMarker(markerFrom(multiLatLng.getMarkerOptions()).position(latLng)));
                }
                added = markers;
                break;
            case MULTI_POLYLINE_OPTIONS:
                shapeType = GoogleMapShapeType.MULTI_POLYLINE;
                MultiPolylineOptions multiPolyline = (MultiPolylineOptions) shape.getShape();
                List<Polyline> polylines = new ArrayList<>();
                for (PolylineOptions line : multiPolyline.getPolylineOptions()) {
                    polylines.add(map.addPolyline(styled(line, multiPolyline.getOptions())));
                }
                added = polylines;
                break;
            case MULTI_POLYGON_OPTIONS:
                shapeType = GoogleMapShapeType.MULTI_POLYGON;
                MultiPolygonOptions multiPolygon = (MultiPolygonOptions) shape.getShape();
                List<Polygon> polygons = new ArrayList<>();
                for (PolygonOptions polygon : multiPolygon.getPolygonOptions()) {
                    polygons.add(map.addPolygon(styled(polygon, multiPolygon.getOptions())));
                }
                added = polygons;
                break;
            case COLLECTION:
                shapeType = GoogleMapShapeType.COLLECTION;
                List<GoogleMapShape> shapes = new ArrayList<>();
                for (GoogleMapShape member : (List<GoogleMapShape>) shape.getShape()) {
                    shapes.add(addShapeToMap(map, member));
                }
                added = shapes;
                break;
            default:
                // A shape type with no case here gives an IllegalArgumentException in this stub,
                // unlike the GeoPackage library, which throws a GeoPackageException for an
                // unsupported shape type.
                throw new IllegalArgumentException("Shape is on a map already: " + shape.getShapeType());
        }
        return new GoogleMapShape(shape.getGeometryType(), shapeType, added);
    }

    /**
     * A new MarkerOptions with the template's look, or a default one without template.
     */
    private static MarkerOptions markerFrom(MarkerOptions template) {
        MarkerOptions markerOptions = new MarkerOptions();
        if (template != null) {
            markerOptions.icon(template.getIcon())
                    .anchor(template.getAnchorU(), template.getAnchorV())
                    .alpha(template.getAlpha())
                    .title(template.getTitle())
                    .snippet(template.getSnippet())
                    .zIndex(template.getZIndex())
                    .visible(template.isVisible());
        }
        return markerOptions;
    }

    /**
     * The line's points with the template's look; the line as it is without template.
     */
    private static PolylineOptions styled(PolylineOptions line, PolylineOptions template) {
        if (template == null) {
            return line;
        }
        return new PolylineOptions().addAll(line.getPoints())
                .color(template.getColor())
                .width(template.getWidth())
                .zIndex(template.getZIndex())
                .geodesic(template.isGeodesic())
                .visible(template.isVisible());
    }

    /**
     * The polygon's points and holes with the template's look; the polygon as it is without
     * template.
     */
    private static PolygonOptions styled(PolygonOptions polygon, PolygonOptions template) {
        if (template == null) {
            return polygon;
        }
        PolygonOptions styled = new PolygonOptions().addAll(polygon.getPoints())
                .strokeColor(template.getStrokeColor())
                .fillColor(template.getFillColor())
                .strokeWidth(template.getStrokeWidth())
                .zIndex(template.getZIndex())
                .geodesic(template.isGeodesic())
                .visible(template.isVisible());
        for (List<LatLng> hole : polygon.getHoles()) {
            styled.addHole(hole);
        }
        return styled;
    }
}
