/*
 * Stand-in for the Google Maps renderer (play-services-maps 18.0.2) under Robolectric: a GoogleMap
 * built on a java.lang.reflect.Proxy of IGoogleMapDelegate that keeps what the app draws (markers,
 * polygons, polylines, tile overlays, circles), the camera, map type, UI settings and listeners,
 * answers the projection with web-mercator maths on the display size, and lets a test read the
 * map back and tap it as a user would. Handed out by ShadowSupportMapFragment.
 */
package com.valnera.gxp.mobile.standin;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzaa;
import com.google.android.gms.internal.maps.zzad;
import com.google.android.gms.internal.maps.zzag;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzl;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzd;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The stand-in map. Tests read it back with {@link #current()} (the map last handed to an
 * onMapReady) or {@link #of(Fragment)}, and drive it with the click and camera methods, whose
 * listeners run through the main looper (idle it to see them run).
 */
public final class StandInMap implements InvocationHandler {

    /** The renderer's zoom range for the normal map types. */
    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    /** Tile size in dp of the web-mercator world at zoom 0. */
    private static final double TILE = 256;
    /** How near (dp) a tap must fall to a marker's anchor to hit it. */
    private static final float TAP_SLOP_DP = 24;
    /** One frame of the renderer. */
    private static final long FRAME_MILLIS = 16;
    /** GoogleMap.OnCameraMoveStartedListener reasons. */
    private static final int REASON_GESTURE = 1, REASON_DEVELOPER_ANIMATION = 3;

    /* Obfuscated shape-delegate methods (read off Marker, Polygon, ... with javap -c) to the state
     * they keep; '#' marks an action. Names of the state match the options' getters. */
    private static final Map<String, String> MARKER = table(zzx.class, "d alpha,e rotation,f zIndex,"
            + "g #hash,h tag,i position,j #id,k snippet,l title,m #hideInfo,n #remove,o alpha,p anchor,"
            + "q draggable,r flat,s icon,t infoWindowAnchor,u position,v rotation,w snippet,x tag,y title,"
            + "z visible,A zIndex,B #showInfo,C #equals,D draggable,E flat,F infoWindowShown,G visible");
    private static final Map<String, String> POLYGON = table(zzaa.class, "d strokeWidth,e zIndex,"
            + "f fillColor,g strokeColor,h strokeJointType,i #hash,j tag,k #id,l holes,m points,"
            + "n strokePattern,o #remove,p clickable,q fillColor,r geodesic,s holes,t points,u strokeColor,"
            + "v strokeJointType,w strokePattern,x strokeWidth,y tag,z visible,A zIndex,B #equals,"
            + "C clickable,D geodesic,E visible");
    private static final Map<String, String> POLYLINE = table(zzad.class, "d width,e zIndex,f color,"
            + "g jointType,h #hash,i tag,j endCap,k startCap,l #id,m pattern,n points,o #remove,"
            + "p clickable,q color,r endCap,s geodesic,t jointType,u pattern,v points,w startCap,x tag,"
            + "y visible,z width,A zIndex,B #equals,C clickable,D geodesic,E visible");
    private static final Map<String, String> TILE_OVERLAY = table(zzag.class, "d transparency,"
            + "e zIndex,f #hash,g #id,h #clearTileCache,i #remove,j fadeIn,k transparency,l visible,"
            + "m zIndex,n #equals,o fadeIn,p visible");
    private static final Map<String, String> CIRCLE = table(zzl.class, "d radius,e strokeWidth,"
            + "f zIndex,g fillColor,h strokeColor,i #hash,j tag,k center,l #id,m strokePattern,n #remove,"
            + "o center,p clickable,q fillColor,r radius,s strokeColor,t strokePattern,u strokeWidth,"
            + "v tag,w visible,x zIndex,y #equals,z clickable,A visible");

    static {
        expect(IGoogleMapDelegate.class, 75);
        expect(IUiSettingsDelegate.class, 21);
        expect(IProjectionDelegate.class, 3);
        expect(ICameraUpdateFactoryDelegate.class, 11);
        expect(zzi.class, 7);
    }

    private static StandInMap sCurrent;
    private static int sNextId;

    private final GoogleMap mGoogleMap;
    private final Map<String, Object> mState = new HashMap<>();
    private final Map<String, Object> mUiSettings = new HashMap<>();
    private final List<Shape> mShapes = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);

    StandInMap() {
        initFactories();
        mState.put("MapType", GoogleMap.MAP_TYPE_NORMAL);
        mState.put("BuildingsEnabled", true);
        mState.put("IndoorEnabled", true);
        mGoogleMap = new GoogleMap(proxy(IGoogleMapDelegate.class, this));
    }

    /** The map last handed to an onMapReady, or null. */
    public static StandInMap current() {
        return sCurrent;
    }

    /** The map of a SupportMapFragment, or null before its getMapAsync. */
    public static StandInMap of(Fragment supportMapFragment) {
        return ((ShadowSupportMapFragment) Shadow.extract(supportMapFragment)).mMap;
    }

    static void setCurrent(StandInMap map) {
        sCurrent = map;
    }

    public GoogleMap googleMap() {
        return mGoogleMap;
    }

    public List<Marker> markers() {
        return shapes(MARKER, p -> new Marker((zzx) p));
    }

    public List<Polygon> polygons() {
        return shapes(POLYGON, p -> new Polygon((zzaa) p));
    }

    public List<Polyline> polylines() {
        return shapes(POLYLINE, p -> new Polyline((zzad) p));
    }

    public List<TileOverlay> tileOverlays() {
        return shapes(TILE_OVERLAY, p -> new TileOverlay((zzag) p));
    }

    public List<Circle> circles() {
        return shapes(CIRCLE, p -> new Circle((zzl) p));
    }

    /** What a marker's icon was made from: the Bitmap, the resource id (Integer), or a String. */
    public Object icon(Marker marker) {
        Object icon = shape(marker.getId()).mState.get("icon");
        return icon == null ? null : ObjectWrapper.unwrap((IObjectWrapper) icon);
    }

    public TileProvider tileProvider(TileOverlay overlay) {
        return (TileProvider) shape(overlay.getId()).mState.get("tileProvider");
    }

    public CameraPosition camera() {
        return mCamera;
    }

    public int mapType() {
        return (Integer) mState.get("MapType");
    }

    /** A listener the app set, by GoogleMap's setter name less "set" (e.g. "OnMapClickListener"). */
    public boolean hasListener(String name) {
        return mState.get(name) != null;
    }

    /** Taps a marker: its click listener, or else the info window shows and the camera centres. */
    public void clickMarker(Marker marker) {
        Shape shape = shape(marker.getId());
        mMainHandler.post(() -> {
            if (!Boolean.TRUE.equals(fire("OnMarkerClickListener", shape.mProxy))) {
                shape.mState.put("infoWindowShown", true);
                moveCamera(at((LatLng) shape.mState.get("position"), mCamera.zoom, mCamera), REASON_DEVELOPER_ANIMATION, null);
            }
        });
    }

    public void clickInfoWindow(Marker marker) {
        Shape shape = shape(marker.getId());
        mMainHandler.post(() -> fire("OnInfoWindowClickListener", shape.mProxy));
    }

    public void clickPolygon(Polygon polygon) {
        Shape shape = shape(polygon.getId());
        mMainHandler.post(() -> fire("OnPolygonClickListener", shape.mProxy));
    }

    public void clickPolyline(Polyline polyline) {
        Shape shape = shape(polyline.getId());
        mMainHandler.post(() -> fire("OnPolylineClickListener", shape.mProxy));
    }

    /**
     * Taps the map at a place, as a user would: the topmost visible marker within reach takes it,
     * else the topmost clickable polygon holding the place, else the map's click listener.
     */
    public void clickMap(LatLng place) {
        // Only markers and polygons take a tap here, and polylines and circles never do, though
        // the renderer passes taps on clickable polylines and circles to their listeners.
        Point tap = toScreen(place);
        float slop = TAP_SLOP_DP * density();
        Shape hit = null;
        for (Shape s : mShapes) {
            if (s.mTable == MARKER && s.is("visible") && (hit == null || s.zIndex() >= hit.zIndex())) {
                Point p = toScreen((LatLng) s.mState.get("position"));
                hit = Math.hypot(p.x - tap.x, p.y - tap.y) <= slop ? s : hit;
            }
        }
        if (hit != null) {
            clickMarker(new Marker((zzx) hit.mProxy));
            return;
        }
        for (Shape s : mShapes) {
            if (s.mTable == POLYGON && s.is("visible") && s.is("clickable") && (hit == null || s.zIndex() >= hit.zIndex())
                    && contains((List<?>) s.mState.get("points"), place)) {
                hit = s;
            }
        }
        if (hit != null) {
            clickPolygon(new Polygon((zzaa) hit.mProxy));
        } else {
            mMainHandler.post(() -> fire("OnMapClickListener", place));
        }
    }

    /**
     * Always goes to the map's long-click listener. A draggable marker at the place is not picked
     * up to start a drag as on a device, so the marker drag listeners never fire.
     */
    public void longClickMap(LatLng place) {
        mMainHandler.post(() -> fire("OnMapLongClickListener", place));
    }

    /** Moves the camera as a user's gesture does (move-started reason REASON_GESTURE). */
    public void moveCamera(CameraPosition position) {
        moveCamera(position, REASON_GESTURE, null);
    }

    /** Answers IGoogleMapDelegate. */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Object arg = args == null ? null : args[0];
        switch (name) {
            case "addMarker": return add(MARKER, zzx.class, arg);
            case "addPolygon": return add(POLYGON, zzaa.class, arg);
            case "addPolyline": return add(POLYLINE, zzad.class, arg);
            case "addTileOverlay": return add(TILE_OVERLAY, zzag.class, arg);
            case "addCircle": return add(CIRCLE, zzl.class, arg);
            case "clear": mShapes.clear(); return null;
            case "getCameraPosition": return mCamera;
            // Every update takes effect at once: a duration is ignored and the camera jumps to its
            // end. The renderer instead moves the camera over the duration and calls the move
            // listener at each step, whereas here each listener hears one move.
            case "moveCamera": case "animateCamera": case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                @SuppressWarnings("unchecked")
                Function<StandInMap, CameraPosition> update = (Function<StandInMap, CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) arg);
                moveCamera(update.apply(this), REASON_DEVELOPER_ANIMATION, args[args.length - 1] instanceof zzd ? (zzd) args[args.length - 1] : null);
                return null;
            case "getMaxZoomLevel": return zoomLimit("MaxZoomPreference", MAX_ZOOM);
            case "getMinZoomLevel": return zoomLimit("MinZoomPreference", MIN_ZOOM);
            case "resetMinMaxZoomPreference": mState.remove("MaxZoomPreference"); mState.remove("MinZoomPreference"); return null;
            // Reads the camera on every call, so it follows later moves, unlike the renderer's
            // projection, which is a snapshot of the camera at the time getProjection was called.
            case "getProjection": return proxy(IProjectionDelegate.class, this::projection);
            case "getUiSettings": return proxy(IUiSettingsDelegate.class, this::uiSettings);
            case "setOnMapLoadedCallback":
                // Fires on the next main-looper turn with nothing rendered, where the renderer
                // waits until the map's tiles have loaded.
                mMainHandler.post(() -> fire("OnMapLoadedCallback"));
                break;
            case "getMapAsync":
                mMainHandler.post(() -> call(arg, "zzb", proxy));
                return null;
            default:
        }
        return property(mState, name, args, method.getReturnType(), false);
    }

    /** Keeps setX(v) and answers getX()/isX() (setters returning boolean say true). */
    private static Object property(Map<String, Object> state, String name, Object[] args, Class<?> type, boolean dflt) {
        if (name.startsWith("set")) {
            state.put(name.substring(3), args.length == 1 ? args[0] : args);
            return type == boolean.class ? Boolean.TRUE : null;
        }
        String key = name.startsWith("is") ? name.substring(2) : name.startsWith("get") ? name.substring(3) : null;
        Object value = key == null ? null : state.get(key);
        return value != null || !type.isPrimitive() ? value : type == boolean.class ? dflt : zero(type);
    }

    private Object uiSettings(Object proxy, Method method, Object[] args) {
        // The renderer starts with all gestures, compass, toolbar and location button on, zoom
        // controls off.
        return property(mUiSettings, method.getName(), args, method.getReturnType(), !method.getName().contains("ZoomControls"));
    }

    private Object projection(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "toScreenLocation": return ObjectWrapper.wrap(toScreen((LatLng) args[0]));
            case "fromScreenLocation":
                Point p = (Point) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                return fromScreen(p.x, p.y, mCamera);
            case "getVisibleRegion":
                int w = width(), h = height();
                LatLng nearLeft = fromScreen(0, h, mCamera), farRight = fromScreen(w, 0, mCamera);
                return new VisibleRegion(nearLeft, fromScreen(w, h, mCamera), fromScreen(0, 0, mCamera), farRight,
                        new LatLngBounds(nearLeft, farRight));
            default: return null;
        }
    }

    /**
     * Sets the camera now and ends the update with the camera events and its callback, as the
     * renderer does: through the main looper at once after a real move, else one frame (16 ms, real
     * time, from a daemon timer thread) later, so that the main looper goes idle between frames.
     */
    private void moveCamera(CameraPosition to, int reason, zzd callback) {
        // The zoom range is fixed at 2 to 21 for every map type and place, where the renderer's
        // range varies with them.
        float zoom = Math.max(zoomLimit("MinZoomPreference", MIN_ZOOM), Math.min(zoomLimit("MaxZoomPreference", MAX_ZOOM), to.zoom));
        CameraPosition position = new CameraPosition(to.target, zoom, to.tilt, to.bearing);
        boolean moved = !position.equals(mCamera);
        mCamera = position;
        Runnable events = () -> {
            fire("OnCameraMoveStartedListener", reason);
            fire("OnCameraMoveListener");
            fire("OnCameraChangeListener", position);
            fire("OnCameraIdleListener");
            if (callback != null) {
                call(callback, "zzc");
            }
        };
        if (moved) {
            mMainHandler.post(events);
        } else {
            CompletableFuture.delayedExecutor(FRAME_MILLIS, TimeUnit.MILLISECONDS).execute(() -> {
                // A map no longer current (its fragment's shadow reset after a test) draws no more frames.
                if (sCurrent == this) {
                    mMainHandler.post(events);
                }
            });
        }
    }

    private float zoomLimit(String preference, float renderer) {
        return mState.containsKey(preference) ? (Float) mState.get(preference) : renderer;
    }

    /** Calls the listener set through setName with args (listeners answer through zzb). */
    private Object fire(String name, Object... args) {
        Object listener = mState.get(name);
        return listener == null ? null : call(listener, "zzb", args);
    }

    private static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> type : c.getInterfaces()) {
                for (Method m : type.getMethods()) {
                    if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                        continue;
                    }
                    try {
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalStateException("no " + name + " on " + target);
    }

    private Object add(Map<String, String> table, Class<?> type, Object options) {
        Shape shape = new Shape(table, type, options);
        mShapes.add(shape);
        return shape.mProxy;
    }

    private Shape shape(String id) {
        for (Shape s : mShapes) {
            if (s.mId.equals(id)) {
                return s;
            }
        }
        throw new IllegalArgumentException("not on the map: " + id);
    }

    private <T> List<T> shapes(Map<String, String> table, Function<Object, T> wrap) {
        List<T> list = new ArrayList<>();
        for (Shape s : mShapes) {
            if (s.mTable == table) {
                list.add(wrap.apply(s.mProxy));
            }
        }
        return list;
    }

    /** One shape on the map: its state, kept from its options and changed by its setters. */
    private final class Shape implements InvocationHandler {
        final Map<String, String> mTable;
        final Map<String, Object> mState = new HashMap<>();
        final String mId;
        final Object mProxy;

        Shape(Map<String, String> table, Class<?> type, Object options) {
            mTable = table;
            mId = type.getSimpleName() + (sNextId++);
            for (Method m : options.getClass().getMethods()) {
                String n = m.getName();
                int prefix = n.startsWith("get") && !n.equals("getClass") ? 3 : n.startsWith("is") ? 2 : 0;
                if (prefix > 0 && m.getParameterCount() == 0 && n.length() > prefix) {
                    try {
                        Object value = m.invoke(options);
                        mState.put(Character.toLowerCase(n.charAt(prefix)) + n.substring(prefix + 1),
                                value instanceof BitmapDescriptor ? ((BitmapDescriptor) value).zza() : value);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            mProxy = proxy(type, this);
        }

        boolean is(String key) {
            return Boolean.TRUE.equals(mState.get(key));
        }

        float zIndex() {
            return (Float) mState.get("zIndex");
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String key = mTable.get(method.getName());
            if (key == null) {
                return null; // asBinder
            }
            switch (key) {
                case "#hash": return mId.hashCode();
                case "#equals": return proxy == args[0];
                case "#id": return mId;
                case "#remove": mShapes.remove(this); return null;
                // Only the flag is set: no info-window view is built, and an InfoWindowAdapter set
                // on the map is never asked for one, unlike on a device.
                case "#showInfo": mState.put("infoWindowShown", true); return null;
                case "#hideInfo": mState.put("infoWindowShown", false); return null;
                // No tiles are ever drawn here, so the tile provider is never asked for a tile and
                // there is no cache to clear.
                case "#clearTileCache": return null;
                default:
            }
            if (method.getReturnType() == void.class) {
                Object value = args.length == 1 ? args[0] : args;
                mState.put(key, value instanceof List ? new ArrayList<>((List<?>) value) : value);
                return null;
            }
            Object value = mState.get(key);
            if (value == null && method.getReturnType() == IObjectWrapper.class) {
                return ObjectWrapper.wrap(null); // an unset tag, as the renderer answers
            }
            return value != null || !method.getReturnType().isPrimitive() ? value : zero(method.getReturnType());
        }
    }

    /** Gives CameraUpdateFactory and BitmapDescriptorFactory their delegates (as the renderer does). */
    static void initFactories() {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (p, m, a) -> ObjectWrapper.wrap(cameraUpdate(m.getName(), a))));
        // A descriptor wraps what it was made from: a Bitmap, a resource id, or a path/asset/hue.
        BitmapDescriptorFactory.zza(proxy(zzi.class, (p, m, a) -> ObjectWrapper.wrap(a == null ? "default"
                : m.getName().equals("zze") ? "hue:" + a[0] : a[0])));
    }

    private static Function<StandInMap, CameraPosition> cameraUpdate(String name, Object[] a) {
        switch (name) {
            case "newCameraPosition": return map -> (CameraPosition) a[0];
            case "newLatLng": return map -> at((LatLng) a[0], map.mCamera.zoom, map.mCamera);
            case "newLatLngZoom": return map -> at((LatLng) a[0], (Float) a[1], map.mCamera);
            case "newLatLngBounds": return map -> map.fit((LatLngBounds) a[0], map.width(), map.height(), (Integer) a[1]);
            case "newLatLngBoundsWithSize": return map -> map.fit((LatLngBounds) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3]);
            case "scrollBy": return map -> at(fromScreen(map.width() / 2f + (Float) a[0], map.height() / 2f + (Float) a[1], map.mCamera), map.mCamera.zoom, map.mCamera);
            // The focus point of zoomByWithFocus is ignored and the zoom is about the camera
            // target, where the renderer keeps the focus point fixed on screen.
            case "zoomBy": case "zoomByWithFocus": return map -> at(map.mCamera.target, map.mCamera.zoom + (Float) a[0], map.mCamera);
            case "zoomIn": return map -> at(map.mCamera.target, map.mCamera.zoom + 1, map.mCamera);
            case "zoomOut": return map -> at(map.mCamera.target, map.mCamera.zoom - 1, map.mCamera);
            default: return map -> at(map.mCamera.target, (Float) a[0], map.mCamera); // zoomTo
        }
    }

    private static CameraPosition at(LatLng target, float zoom, CameraPosition from) {
        return new CameraPosition(target, zoom, from.tilt, from.bearing);
    }

    /** The camera that shows bounds in a w x h view less padding, centred in mercator. */
    private CameraPosition fit(LatLngBounds bounds, int w, int h, int padding) {
        double[] sw = world(bounds.southwest), ne = world(bounds.northeast);
        double dx = ne[0] >= sw[0] ? ne[0] - sw[0] : ne[0] + TILE - sw[0], dy = sw[1] - ne[1];
        double scale = Math.min((w - 2 * padding) / Math.max(dx, 1e-9), (h - 2 * padding) / Math.max(dy, 1e-9));
        float zoom = (float) (Math.log(scale / density()) / Math.log(2));
        return at(latLng(sw[0] + dx / 2, (sw[1] + ne[1]) / 2), zoom, mCamera);
    }

    /** Web-mercator world coordinates (0..256 at zoom 0). */
    private static double[] world(LatLng place) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, place.latitude))));
        return new double[] {(place.longitude + 180) / 360 * TILE, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE};
    }

    private static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / TILE)))), x / TILE * 360 - 180);
    }

    /**
     * Ignores the camera's tilt and bearing, which the renderer's projection takes into account.
     */
    private Point toScreen(LatLng place) {
        double[] p = world(place), c = world(mCamera.target);
        double scale = density() * Math.pow(2, mCamera.zoom), dx = p[0] - c[0];
        dx = dx > TILE / 2 ? dx - TILE : dx < -TILE / 2 ? dx + TILE : dx;
        return new Point((int) Math.round(width() / 2.0 + dx * scale), (int) Math.round(height() / 2.0 + (p[1] - c[1]) * scale));
    }

    private static LatLng fromScreen(double x, double y, CameraPosition camera) {
        double[] c = world(camera.target);
        double scale = density() * Math.pow(2, camera.zoom);
        return latLng(c[0] + (x - width() / 2.0) / scale, c[1] + (y - height() / 2.0) / scale);
    }

    private static boolean contains(List<?> ring, LatLng place) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            LatLng a = (LatLng) ring.get(i), b = (LatLng) ring.get(j);
            if ((a.latitude > place.latitude) != (b.latitude > place.latitude) && place.longitude
                    < (b.longitude - a.longitude) * (place.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The whole display's size stands for the map's, where the renderer uses the map view's own
     * size, so the visible region and the bounds fitting differ whenever the map does not fill the
     * screen.
     */
    private static int width() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private static int height() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    private static Object zero(Class<?> type) {
        return type == float.class ? (Object) 0f : type == double.class ? (Object) 0d : type == boolean.class ? (Object) false : (Object) 0;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) ->
                m.getDeclaringClass() != Object.class ? handler.invoke(p, m, a)
                        : m.getName().equals("equals") ? (Object) (p == a[0])
                        : m.getName().equals("hashCode") ? (Object) System.identityHashCode(p) : type.getSimpleName());
    }

    /** Reads a table, failing loudly when the library's interface is not the one it was read off. */
    private static Map<String, String> table(Class<?> type, String spec) {
        Map<String, String> table = new HashMap<>();
        for (String entry : spec.split(",")) {
            table.put("zz" + entry.substring(0, entry.indexOf(' ')), entry.substring(entry.indexOf(' ') + 1));
        }
        expect(type, table.size());
        for (Method m : type.getDeclaredMethods()) {
            if (!table.containsKey(m.getName())) {
                throw new IllegalStateException(type.getName() + "." + m.getName() + " unknown: the stand-in map was written for play-services-maps 18.0.2");
            }
        }
        return table;
    }

    private static void expect(Class<?> type, int methods) {
        if (type.getDeclaredMethods().length != methods) {
            throw new IllegalStateException(type.getName() + " has " + type.getDeclaredMethods().length + " methods, not "
                    + methods + ": the stand-in map was written for play-services-maps 18.0.2");
        }
    }
}
