package com.valnera.gxp.mobile.onscene.view.map;

import android.content.Context;
import android.graphics.Point;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Manager for the MeasureTool
 */
public class MeasureToolManager extends ViewModel
{

    /**
     * Single shared instance handed out by getInstance; the public constructor can still create
     * others that do not share its state.
     */
    private static MeasureToolManager mInstance;

    private MutableLiveData<Boolean> mMeasureEnabled = null;
    /**
     * Polyline mode starts true, while mDrawPolygon is created lazily as false, so polyline
     * drawing is the default mode.
     */
    private MutableLiveData<Boolean> mDrawPolyline = new MutableLiveData(true);
    private MutableLiveData<Boolean> mDrawPolygon = null;

    private MutableLiveData<Point> mNewPoint = null;
    private MutableLiveData<Boolean> mUndoPoint = null;
    private MutableLiveData<Boolean> mDoneDrawing = null;
    private MutableLiveData<Boolean> mUndoPolygonPoint = null;

    private HashMap<Integer, MapDrawing> mMapDrawings = new HashMap<>();
    private boolean mNeverShowHint = false;
    private boolean mShowHintThisSession = true;
    /**
     * Last camera state stored through setCameraZoom and setCameraTarget; it starts at
     * DEFAULT_ZOOM centred on 0,0.
     */
    private float mCameraZoom = DEFAULT_ZOOM;
    private LatLng mCameraTarget = new LatLng(0, 0);
    /**
     * Static, so it is shared by every instance. It tags each saved drawing and keys mMapDrawings.
     * Only removeAllDrawings resets it, so three saves get ids 0, 1, 2 and the next save after
     * clearing gets 0 again.
     */
    private static int mDrawingId = 0;
    public static final float DEFAULT_ZOOM = 2;
    private Context mAppContext;

    public MeasureToolManager(Context appContext)
    {
        mAppContext = appContext;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. The hint preference is
     * read only when the instance is first created; later calls ignore their context.
     */
    public static synchronized MeasureToolManager getInstance(Context mContext)
    {
        if (mInstance == null)
        {
            mInstance = new MeasureToolManager(mContext);
            OnSceneUserPreferences onSceneUserPreferences = OnSceneUserPreferences.getInstance(mContext);
            if (onSceneUserPreferences != null)
            {
                mInstance.mNeverShowHint = onSceneUserPreferences.getNeverShowMeasureHint();
            }
        }
        return mInstance;
    }

    /**
     * Get the MeasureToolToggle value
     *
     * @return the value of toggle
     */
    public MutableLiveData<Boolean> getIsMeasureEnabled()
    {
        // Each LiveData is created on first get. The setters below post only when it already
        // exists, so events sent before any observer fetched it are dropped.
        if (mMeasureEnabled == null)
        {
            mMeasureEnabled = new MutableLiveData<>(new Boolean(false));
        }
        return mMeasureEnabled;
    }

    /**
     * Get the Point Location clicked on the map
     *
     * @return the position of the point clicked
     */
    public MutableLiveData<Point> getNewPoint()
    {
        if (mNewPoint == null)
        {
            mNewPoint = new MutableLiveData<>();
        }
        return mNewPoint;
    }

    /**
     * Gets the boolean to undo the last drawn point
     *
     * @return to undo the last point or not
     */
    public MutableLiveData<Boolean> getUndoPoint()
    {
        if (mUndoPoint == null)
        {
            mUndoPoint = new MutableLiveData<>();
        }
        return mUndoPoint;
    }

    /**
     * Gets the boolean to undo the last drawn point
     *
     * @return to undo the last point or not
     */
    public MutableLiveData<Boolean> getUndoPolygonPoint()
    {
        // Returns the same mUndoPoint as getUndoPoint, so observers of either one receive the same
        // undo events.
        if (mUndoPoint == null)
        {
            mUndoPoint = new MutableLiveData<>();
        }
        return mUndoPoint;
    }

    /**
     * Signals the end point of the drawing on the map
     *
     * @return whether the drawing is done
     */
    public MutableLiveData<Boolean> getDoneDrawing()
    {
        if (mDoneDrawing == null)
        {
            mDoneDrawing = new MutableLiveData<>();
        }
        return mDoneDrawing;
    }

    /**
     * Whether polyline drawing is selected
     *
     * @return the boolean value of which map drawing function to use
     */
    public MutableLiveData<Boolean> getDrawPolyline()
    {
        if (mDrawPolyline == null)
        {
            mDrawPolyline = new MutableLiveData<>(new Boolean(false));
        }
        return mDrawPolyline;
    }

    /**
     * Whether polygon drawing is selected
     *
     * @return the boolean value of which map drawing function to use
     */
    public MutableLiveData<Boolean> getDrawPolygon()
    {
        if (mDrawPolygon == null)
        {
            mDrawPolygon = new MutableLiveData<>(new Boolean(false));
        }
        return mDrawPolygon;
    }

    /**
     * Exits the MeasureTool on full map drawing
     */
    public void exitMeasureMode()
    {
        // The session hint is re-armed before measuring is disabled, so it shows again on the next
        // entry unless never-show is set.
        setShowHintThisSession(true);
        setEnableMeasure(false);
    }

    /**
     * Enter MeasureTool on full map drawing
     */
    public void enterMeasureMode()
    {
        setEnableMeasure(true);
    }

    /**
     * To enable or disable measure tool
     *
     * @param isEnabled The boolean value denoting if measure tool is in maps
     */
    private void setEnableMeasure(boolean isEnabled)
    {
        if (mMeasureEnabled != null)
        {
            // postValue can be called from any thread and delivers on the main thread. Several
            // posts made before dispatch deliver only the last value.
            mMeasureEnabled.postValue(new Boolean(isEnabled));
        }
    }

    /**
     * Adds a point coordinate to the draw polyline function
     *
     * @param point The newly clicked point on the map
     */
    public void addPoint(Point point)
    {
        if (mNewPoint != null)
        {
            mNewPoint.postValue(point);
        }
    }

    /**
     * Tells the MeasureToolNormal to draw out the PolyLine
     */
    public void doneDrawing()
    {
        if (mDoneDrawing != null)
        {
            mDoneDrawing.postValue(true);
        }
    }

    /**
     * Tells the MeasureToolNormal to undo the last drawn point
     */
    public void undoPoint()
    {
        // Requires getUndoPoint or getUndoPolygonPoint to have been called first, because
        // mUndoPoint is only created there.
        mUndoPoint.postValue(new Boolean(true));
    }

    /**
     * Enables drawing polyline
     */
    public void drawPolyline()
    {
        if (mDrawPolyline != null)
        {
            // Only mDrawPolyline is checked, so getDrawPolygon must already have created
            // mDrawPolygon.
            mDrawPolyline.postValue(true);
            mDrawPolygon.postValue(false);
        }
    }

    /**
     * Enables drawing polygon
     */
    public void drawPolygon()
    {
        if (mDrawPolygon != null)
        {
            mDrawPolygon.postValue(true);
            mDrawPolyline.postValue(false);
        }
    }

    /**
     * Save a completed polyline to the Hashmap
     *
     * @param polyline completed polyline
     */
    public void saveDrawing(Polyline polyline, PolylineOptions polylineOptions, MarkerOptions markerOptions)
    {
        if (mMapDrawings != null)
        {
            MapDrawingPolyline mapDrawing = new MapDrawingPolyline();
            // Made clickable and tagged with its id so that a click handler can read the tag and
            // look the drawing up with getDrawing.
            polyline.setClickable(true);
            polyline.setTag(new Integer(mDrawingId));
            mapDrawing.setPolyline(polyline);
            mapDrawing.setMarkerDistanceOptions(markerOptions);
            mapDrawing.setPolylineOptions(polylineOptions);
            mMapDrawings.put(mDrawingId, mapDrawing);
            mDrawingId++;
        }
    }

    /**
     * Save a completed polygon to the Hashmap
     *
     * @param polygon completed polygon
     */
    public void saveDrawing(Polygon polygon, PolygonOptions polygonOptions, MarkerOptions markerOptions)
    {
        if (mMapDrawings != null)
        {
            MapDrawingPolygon mapDrawing = new MapDrawingPolygon(polygon.getStrokeColor(), mAppContext.getResources().getColor(R.color.yellow));
            polygon.setClickable(true);
            polygon.setTag(new Integer(mDrawingId));
            mapDrawing.setPolygon(polygon);
            mapDrawing.setMarkerDistanceOptions(markerOptions);
            mapDrawing.setPolygonOptions(polygonOptions);
            mMapDrawings.put(mDrawingId, mapDrawing);
            mDrawingId++;
        }
    }

    /**
     * Removes all drawings from the map, clears the Hashmap and resets the mapDrawing ID counter
     */
    public void removeAllDrawings()
    {
        if (mMapDrawings != null)
        {
            // Null entries are skipped. Clearing resets the counter, so ids are reused from 0.
            for (MapDrawing mapDrawing : mMapDrawings.values())
            {
                if (mapDrawing != null)
                {
                    mapDrawing.removeDrawing();
                }
            }
            mMapDrawings.clear();
            mDrawingId = 0;
        }
    }

    /**
     * Removes drawing on the maps and in the Hashmap
     */
    public void removeDrawingWithId(Integer id)
    {
        if (mMapDrawings != null && id != null)
        {
            MapDrawing mapDrawing = mMapDrawings.get(id);
            if (mapDrawing != null)
            {
                mapDrawing.removeDrawing();
            }
            // The entry is removed even if it held null. An unknown id does nothing.
            mMapDrawings.remove(id);
        }
    }

    /**
     * Finds the drawing saved under the given id
     *
     * @param id the drawing id
     * @return the drawing, or null if none
     */
    public MapDrawing getDrawing(Integer id)
    {
        MapDrawing mapDrawing = null;
        if (mMapDrawings != null && id != null)
        {
            mapDrawing = mMapDrawings.get(id);
        }
        return mapDrawing;
    }

    /**
     * Get all the Drawings
     *
     * @return a list of all saved drawings
     */
    public ArrayList getAllDrawings()
    {
        // A new list on each call, so adding to or removing from it leaves the stored drawings
        // unchanged.
        ArrayList drawings = new ArrayList();
        if (mMapDrawings != null)
        {
            drawings.addAll(mMapDrawings.values());
        }
        return drawings;
    }

    /**
     * Removes every drawing, of both kinds, from the map but keeps the entries and ids, unlike
     * removeAllDrawings, so getAllDrawings still returns them.
     */
    public void removePolylines()
    {
        if (mMapDrawings != null)
        {
            for (MapDrawing mapDrawing : mMapDrawings.values())
            {
                if (mapDrawing != null)
                {
                    mapDrawing.removeDrawing();
                }
            }
        }
    }

    public void setCameraZoom(float cameraZoom)
    {
        mCameraZoom = cameraZoom;
    }

    public float getCameraZoom()
    {
        return mCameraZoom;
    }

    public void setCameraTarget(LatLng cameraTarget)
    {
        mCameraTarget = cameraTarget;
    }

    public LatLng getCameraTarget()
    {
        return mCameraTarget;
    }

    public boolean isDrawPolylineEnabled()
    {
        // The stored value is unboxed, so the LiveData must not hold null.
        if (mDrawPolyline != null && mDrawPolyline.getValue())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isDrawPolygonEnabled()
    {
        if (mDrawPolygon != null && mDrawPolygon.getValue())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void setShowHintThisSession(boolean showHintThisSession)
    {
        mShowHintThisSession = showHintThisSession;
    }

    /**
     * Persisted to the preferences immediately as well as kept in memory.
     */
    public void setNeverShowHint(boolean neverShowHint)
    {
        mNeverShowHint = neverShowHint;
        OnSceneUserPreferences onSceneUserPreferences = OnSceneUserPreferences.getInstance(mAppContext);
        onSceneUserPreferences.setNeverShowMeasureHint(neverShowHint);
        onSceneUserPreferences.save();
    }

    /**
     * Never-show takes precedence and yields false; otherwise the per-session flag decides.
     */
    public boolean getShouldShowHint()
    {
        if (mNeverShowHint)
        {
            return !mNeverShowHint;
        }
        return mShowHintThisSession;
    }
}
