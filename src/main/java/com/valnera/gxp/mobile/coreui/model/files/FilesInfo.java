/*
 * Holds the descriptive metadata of one file (name, creator, timestamps, size, links and spatial
 * text) in a form that can be passed between Android components as a Parcelable. An instance is
 * filled in one of three ways: from a FilesMetadata bean, from a Parcel written by writeToParcel,
 * or field by field through setters, which is also how clone copies it. Identity rests on the
 * unique ID alone, because equals and hashCode look only at it. getCenterPointLatLng turns the
 * stored center point or spatial coverage text into a map coordinate through the
 * DatasetMetadataFactory parsers.
 */
package com.valnera.gxp.mobile.coreui.model.files;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.FilesMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory.DatasetMetadataFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FilesInfo implements Parcelable {
	
    private static final long serialVersionUID = 100L;
    
    /**
     * Rebuilds instances through the protected Parcel constructor; Android needs this public
     * static field named CREATOR to unparcel the class.
     */
    public static final Parcelable.Creator<FilesInfo> CREATOR = new Parcelable.Creator<FilesInfo>() {
        @Override
        public FilesInfo createFromParcel(Parcel in)
        {
            return new FilesInfo(in);
        }

        @Override
        public FilesInfo[] newArray(int size)
        {
            return new FilesInfo[size];
        }
    };
    
	private String mFileName; 
	private String mDescription;
	private String mCreator;
	/**
	 * Creation time as epoch milliseconds, taken from the library import date and rendered by
	 * getFormattedDateTime.
	 */
	private long mDateTimeCreated;
	private String mFileFormat;
	private String mUniqueId;
    private long mFileSize;
    private String mResource;
	private String mPublishedOverview;
    private String mPublishedThumbnail;
	private String mCenterPoint;
    /**
     * Raw spatial coverage text; getCenterPointLatLng checks it for the substrings POLYGON or
     * POINT.
     */
    private String mSpatialCoverage;
    private String mAdaptiveStreamingURI;
	
	/**
	 * Sets the text fields to empty strings and the numbers to zero, except the spatial coverage,
	 * which stays null; clone uses this as a blank target.
	 */
	public FilesInfo(){
		this.mFileName = "";
		this.mDescription = "";
		this.mCreator = "";
		this.mDateTimeCreated = 0;
		this.mFileFormat = "";
		this.mUniqueId = "";
		this.mFileSize = 0;
		this.mResource = "";
		this.mPublishedOverview = "";
        this.mPublishedThumbnail = "";
        this.mCenterPoint = "";
        this.mAdaptiveStreamingURI = "";
	}
	
	/**
	 * Copies the bean's values as they are, so nulls pass through; the library import date must be
	 * non-null because its epoch milliseconds are read directly.
	 */
	public FilesInfo(FilesMetadata pFilesMetadata) {
		this.mFileName = pFilesMetadata.getIdentifier();
		this.mUniqueId = pFilesMetadata.getUniversallyUniqueId();
		this.mCreator = pFilesMetadata.getCreator();
		this.mDescription = pFilesMetadata.getDescription();
		this.mDateTimeCreated = pFilesMetadata.getLibraryImportDate().getTime();
		this.mFileFormat = pFilesMetadata.getFileFormat();
		this.mFileSize = pFilesMetadata.getFileSize();
		this.mPublishedOverview = pFilesMetadata.getPublishedOverview();
        this.mPublishedThumbnail = pFilesMetadata.getPublishedThumbnail();
        this.mSpatialCoverage = pFilesMetadata.getSpatialCoverage();
		this.mCenterPoint = pFilesMetadata.getCenterPoint();
		this.mResource = pFilesMetadata.getResource();
        this.mAdaptiveStreamingURI = pFilesMetadata.getAdaptiveStreamingURI();
	}

    /**
     * Reads fields in exactly the order writeToParcel writes them; a Parcel carries no field
     * names, so a change in one method must be mirrored in the other or values land in the wrong
     * fields.
     */
    protected FilesInfo(Parcel in)
    {
        this.mFileName = in.readString();
        this.mUniqueId = in.readString();
        this.mCreator = in.readString();
        this.mDescription = in.readString();
        this.mDateTimeCreated = in.readLong();
        this.mFileFormat = in.readString();
        this.mFileSize = in.readLong();
        this.mPublishedOverview = in.readString();
        this.mPublishedThumbnail = in.readString();
        this.mSpatialCoverage = in.readString();
        this.mCenterPoint = in.readString();
        this.mResource = in.readString();
        this.mAdaptiveStreamingURI = in.readString();
    }

    /**
     * The flags argument is ignored; the two longs sit between the strings at the same positions
     * where the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(this.mFileName);
        parcel.writeString(this.mUniqueId);
        parcel.writeString(this.mCreator);
        parcel.writeString(this.mDescription);
        parcel.writeLong(this.mDateTimeCreated);
        parcel.writeString(this.mFileFormat);
        parcel.writeLong(this.mFileSize);
        parcel.writeString(this.mPublishedOverview);
        parcel.writeString(this.mPublishedThumbnail);
        parcel.writeString(this.mSpatialCoverage);
        parcel.writeString(this.mCenterPoint);
        parcel.writeString(this.mResource);
        parcel.writeString(this.mAdaptiveStreamingURI);
    }
    
    /**
     * Builds a new instance through the setters instead of Object.clone, so field values are
     * copied; the String references are shared, since Strings are immutable.
     */
    @Override
    public FilesInfo clone() {
    	FilesInfo fi = new FilesInfo();
    	fi.setName(this.mFileName);
    	fi.setUniqueId(this.mUniqueId);
    	fi.setCreator(this.mCreator);
    	fi.setDescription(this.mDescription);
    	fi.setDateTimeCreated(this.mDateTimeCreated);
    	fi.setFileFormat(this.mFileFormat);
    	fi.setFileSize(this.mFileSize);
    	fi.setPublishedOverview(this.mPublishedOverview);
        fi.setPublishedThumbnail(this.mPublishedThumbnail);
        fi.setSpatialCoverage(this.mSpatialCoverage);
    	fi.setCenterPoint(this.mCenterPoint);
    	fi.setResource(this.mResource);
        fi.setAdaptiveStreamingURI(this.mAdaptiveStreamingURI);
    	return fi;
    }

	public void setName(String mFileName) {
		this.mFileName = mFileName;
	}

	public void setDateTimeCreated(long mDateTimeCreated) {
		this.mDateTimeCreated = mDateTimeCreated;
	}

	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public void setUniqueId(String mUniqueId) {
		this.mUniqueId = mUniqueId;
	}

	public void setCreator(String mCreator) {
		this.mCreator = mCreator;
	}

	public void setFileFormat(String mFileFormat) {
		this.mFileFormat = mFileFormat;
	}

	public void setFileSize(long mFileSize) {
		this.mFileSize = mFileSize;
	}
	
	public void setResource(String mResource) {
		this.mResource = mResource;
	}

	public void setPublishedOverview(String mPublishedOverview) {
		this.mPublishedOverview = mPublishedOverview;
	}

	public void setCenterPoint(String mCenterPoint) {
		this.mCenterPoint = mCenterPoint;
	}

	public String getName() {
		return this.mFileName;
	}

	public long getDateTimeCreated() {
		return this.mDateTimeCreated;
	}

	/**
	 * A null or empty description comes back as n/a, so this never returns null or an empty
	 * string; the stored field is left unchanged.
	 */
	public String getDescription() {
		if (this.mDescription == null || this.mDescription.isEmpty()) {
			return "n/a";
		}
		return this.mDescription;
	}

	public String getUniqueId() {
		return this.mUniqueId;
	}

	/**
	 * Uses the same n/a fallback as getDescription.
	 */
	public String getCreator() {
		if (this.mCreator == null || this.mCreator.isEmpty()) {
			return "n/a";
		}
		return this.mCreator;
	}

	public String getFileFormat() {
		return this.mFileFormat;
	}

	public long getFileSize() {
		return this.mFileSize;
	}
	
	public String getResource() {
		return this.mResource;
	}

	public String getPublishedOverview() {
		return this.mPublishedOverview;
	}
	
	/**
	 * Formats in the device's default time zone and locale; the kk pattern counts hours from 1 to
	 * 24, so midnight shows as 24:00:00 rather than 00:00:00.
	 */
	public String getFormattedDateTime() {
		SimpleDateFormat sf_date = new SimpleDateFormat("MMM dd, yyyy"); 
		SimpleDateFormat sf_time = new SimpleDateFormat("kk:mm:ss");
		Date date = new Date(this.mDateTimeCreated);
		String formatted = String.format("%s at %s", sf_date.format(date), sf_time.format(date));
		return formatted;
	}

    public String getPublishedThumbnail()
    {
        return mPublishedThumbnail;
    }

    public void setPublishedThumbnail(String mPublishedThumbnail)
    {
        this.mPublishedThumbnail = mPublishedThumbnail;
    }

    public String getSpatialCoverage()
    {
        return mSpatialCoverage;
    }

    public void setSpatialCoverage(String mSpatialCoverage)
    {
        this.mSpatialCoverage = mSpatialCoverage;
    }

    public String getCenterPoint()
    {
        return this.mCenterPoint;
    }

    public String getAdaptiveStreamingURI() {
        return mAdaptiveStreamingURI;
    }

    public void setAdaptiveStreamingURI(String mAdaptiveStreamingURI) {
        this.mAdaptiveStreamingURI = mAdaptiveStreamingURI;
    }

    /**
     * Tries sources in priority order: the parsed center point first; if that is missing or cannot
     * be parsed, the center of the first polygon's bounding box; otherwise a POINT in the spatial
     * coverage. Returns null when none of them yields a location.
     */
    public LatLng getCenterPointLatLng() {
        LatLng latlng = null;
        if (this.mCenterPoint != null && !this.mCenterPoint.isEmpty()) {
            final Location point = DatasetMetadataFactory.parsePoint(this.mCenterPoint);
            if (point != null) {
                latlng = new LatLng(point.getLatitude(), point.getLongitude());
            }
        }

        // TODO: Get the appropriate center points for Tracks
        if (latlng == null) {
            // POLYGON is tested before POINT, so coverage text containing both is treated as a
            // polygon.
            if (this.mSpatialCoverage != null && this.mSpatialCoverage.contains("POLYGON")) {
                final List<List<Location>> polygons = DatasetMetadataFactory.parsePolygons(this.mSpatialCoverage);
                // Only the first polygon counts; an empty list leaves the result null.
                if (polygons.size() >=1) {
                    final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (final Location location : polygons.get(0)) {
                        // Null locations returned by the parser are skipped rather than added to
                        // the bounds.
                        if (location != null) {
                            builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
                        }
                    }
                    final LatLngBounds bounds = builder.build();
                    if (bounds != null) {
                        // getCenter gives the middle of the bounding box, not the polygon's
                        // centroid: corners at latitudes 0 and 10 and longitudes 0 and 20 give (5,
                        // 10).
                        latlng = bounds.getCenter();
                    }
                }
            }
            else if (this.mSpatialCoverage != null && this.mSpatialCoverage.contains("POINT")) {
                final Location point = DatasetMetadataFactory.parseSpatialCoverageAsPoint(this.mSpatialCoverage);
                if (point != null) {
                    latlng = new LatLng(point.getLatitude(), point.getLongitude());
                }
            }
        }

        return latlng;
    }

    /**
     * Two instances are equal when their unique IDs match, and two null IDs count as equal; every
     * other field, including the name, is ignored.
     */
    @Override
    public boolean equals(final Object object) {
        boolean equivalent = false;
        if (object instanceof  FilesInfo) {
            final FilesInfo filesInfo = (FilesInfo) object;
            equivalent = getUniqueId() == null ? filesInfo.getUniqueId() == null : getUniqueId().equals(filesInfo.getUniqueId());
        }
        return equivalent;
    }

    /**
     * count reaches at most 1, so the division and rounding return the ID's String hash unchanged,
     * and a null ID gives 0. Equal IDs therefore always hash alike, matching equals.
     */
    @Override
    public int hashCode() {
        double hashCode = 0;
        int count = 0;
        if (getUniqueId() != null) {
            hashCode += getUniqueId().hashCode();
            count++;
        }
        if (count > 0) {
            hashCode = hashCode / count;
        }
        return (int) Math.round(hashCode);
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }
}
