/*
 * Stages file-metadata records as ContentValues rows in a static list, writes them to the files
 * table through a ContentResolver, and reads rows back as FilesInfo objects. Callers stage records
 * one at a time with addFileMetadataToContentValues and then call addAllFiles, which sends the
 * whole batch in one bulkInsert and empties the list. deleteAllFiles also empties the list, so any
 * pending rows are dropped along with the table contents. Every FilesInfo query uses the
 * projection from getProjectionForAllColumns and the order libraryImportDate DESC, and turns each
 * row into a FilesInfo with getFileInfo. Other methods return the stored unique ids or delete rows
 * by id.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.rdbms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.files.FilesInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.FilesMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class FilesMetadataAccessor
{
	private static final String LOG_TAG = "FilesMetadataAccessor";

	/**
	 * Pending rows shared by every caller of this class; rows stay here between
	 * addFileMetadataToContentValues and addAllFiles, and both addAllFiles and deleteAllFiles
	 * empty it.
	 */
	private static List<ContentValues> mCVList = new ArrayList<ContentValues>();

	/**
	 * Builds one row from the bean and stages it without touching the database. A null bean, or
	 * one whose unique id is null or empty, is only logged, so every staged row carries a
	 * non-empty uniqueId.
	 */
	protected static void addFileMetadataToContentValues(final FilesMetadata piFile)
	{
		if (piFile == null)
		{
			Log.e(LOG_TAG, new StringBuilder().append("Cannot insert file record ").append("for null file").toString());
		}
		else
		{
			// The null check has to come first, because isEmpty on a null id would throw.
			if ((piFile.getUniversallyUniqueId() == null) || (piFile.getUniversallyUniqueId().isEmpty()))
			{
				Log.e(LOG_TAG, new StringBuilder().append("Cannot insert file record ")
						.append("for file with no id").toString());
			}
			else
			{
				final ContentValues values = new ContentValues();

				values.put("centerPoint", piFile.getCenterPoint());
				values.put("createdBy", piFile.getCreator());
				// The date is stored as the long returned by getTime(). When the date is null the
				// key is left out of the row instead of being written as a value.
				if (piFile.getDateModified() != null)
				{
					values.put("modifiedDate", piFile
							.getDateModified().getTime());
				}
				values.put("description",
						piFile.getDescription());
				values.put("fileFormat", piFile.getFileFormat());
				values.put("fileSize", piFile.getFileSize());
				// The bean's identifier becomes the filename column, which getFileInfo reads back
				// as the name and the search-string queries match against.
				values.put("filename", piFile.getIdentifier());
				values.put("imageHeight", piFile.getImageHeight());
				values.put("imageWidth", piFile.getImageWidth());
				values.put("incidentId", piFile.getIncidentId());
				// libraryImportDate is the column that every query here sorts by, newest first.
				if (piFile.getLibraryImportDate() != null)
				{
					values.put("libraryImportDate", piFile
							.getLibraryImportDate().getTime());
				}
				values.put("overviewURI",
						piFile.getOverviewURI());
				values.put("publishedOverview",
						piFile.getPublishedOverview());
				values.put("publishedThumbnail",
						piFile.getPublishedThumbnail());
				values.put("publishedVideoPreview_s",
						piFile.getPublishedVideoPreview_s());
				values.put("resource", piFile.getResource());
				values.put("spatialCoverage",
						piFile.getSpatialCoverage());
				values.put("tags", piFile.getTags());
				values.put("uniqueId",
						piFile.getUniversallyUniqueId());
				values.put("videoFramHeight",
						piFile.getVideoFramHeight());
				values.put("videoFrameWidth",
						piFile.getVideoFrameWidth());
				values.put("adaptiveStreamingURI",
						piFile.getAdaptiveStreamingURI());

				// Only staged here; nothing reaches the provider until addAllFiles runs.
				mCVList.add(values);
			}
		}
	}

	/**
	 * Copies the staged list into an array and inserts it with a single bulkInsert call, then logs
	 * the count the provider returns. If nothing was staged, an empty array is passed.
	 */
	protected static void addAllFiles(final ContentResolver piContentResolver)
	{
		final int liNumInserted = piContentResolver.bulkInsert(OnSceneContentProvider.FILES_INFO_URI, mCVList
				.toArray(new ContentValues[mCVList.size()]));

		Log.d(LOG_TAG, new StringBuilder().append("Inserted ").append(liNumInserted).append(" records into file table")
				.toString());

		// Clearing after the insert keeps the same rows from being sent again by the next
		// addAllFiles call.
		mCVList.clear();
	}

	/**
	 * A null selection with null arguments matches every row, so the whole files table is emptied.
	 */
	protected static void deleteAllFiles(final ContentResolver piContentResolver)
	{
		if (piContentResolver == null)
		{
			Log.e(LOG_TAG, "ContentResolver is null");
		}
		else
		{
			int liNumDeleted = piContentResolver.delete(OnSceneContentProvider.FILES_INFO_URI, null, null);

			Log.d(LOG_TAG, new StringBuilder().append("Deleted ").append(liNumDeleted)
					.append(" rows from files table").toString());
		}

		// This runs in both branches, so staged rows are discarded even when the resolver is null.
		mCVList.clear();
	}

	/**
	 * Returns every row, newest import first. The result is an empty Vector, never null, when the
	 * resolver is null, the cursor is null, or the table has no rows.
	 */
	protected static List<FilesInfo> getFiles(final ContentResolver piContentResolver)
	{
		final List<FilesInfo> lFilesInfo = new Vector<FilesInfo>();

		if (piContentResolver == null)
		{
			Log.e(LOG_TAG, "ContentResolver is null");
		}
		else
		{
			final Cursor loFilesCursor = piContentResolver.query(
					OnSceneContentProvider.FILES_INFO_URI,
					getProjectionForAllColumns(),
					null, null,
					new StringBuilder().append("libraryImportDate")
							.append(" DESC")
							.toString());

			if (loFilesCursor != null)
			{
				Log.d(LOG_TAG, new StringBuilder().append("getFiles extracted ").append(loFilesCursor.getCount())
						.append(" rows from")
						.append(" files table").toString());
				// moveToFirst returns false on an empty cursor, and the do-while below assumes a
				// current row, so the loop runs only when there is at least one row.
				if (loFilesCursor.moveToFirst())
				{
					Log.d(LOG_TAG, new StringBuilder().append("Extracted ").append(loFilesCursor.getCount())
							.append(" rows from files table").toString());
					do
					{
						FilesInfo lFileInfo = getFileInfo(loFilesCursor);
						// getFileInfo returns null only for a null cursor, so with a live cursor
						// every row is added.
						if (lFileInfo != null)
						{
							lFilesInfo.add(lFileInfo);
						}
					}
					while (loFilesCursor.moveToNext());
				}

				// The cursor is closed only after the loop has read all rows.
				loFilesCursor.close();
			}
		}

		return lFilesInfo;
	}

	/**
	 * Builds one placeholder per id and binds the ids as arguments: three ids give the selection
	 * "uniqueId IN (?,?,?)" with the three strings as selectionArgs. The id text is never written
	 * into the SQL string itself.
	 */
	protected static List<FilesInfo> getFilesByUniqueIDs(final ContentResolver piContentResolver,
			final List<String> ptListIDs)
	{
		final List<FilesInfo> lFilesInfo = new Vector<FilesInfo>();

		if (piContentResolver == null)
		{
			Log.e(LOG_TAG, "ContentResolver is null");
		}
		else
		{
			final Cursor loFilesCursor = piContentResolver.query(
					OnSceneContentProvider.FILES_INFO_URI,
					getProjectionForAllColumns(),
					new StringBuilder().append("uniqueId")
							.append(" IN (")
							.append(TextUtils.join(",", Collections.nCopies(ptListIDs.size(), "?")))
							.append(")")
							.toString(),
					ptListIDs.toArray(new String[ptListIDs.size()]),
					new StringBuilder().append("libraryImportDate")
							.append(" DESC")
							.toString());

			if (loFilesCursor != null)
			{
				Log.d(LOG_TAG, new StringBuilder().append("getFilesByUniqueIDs extracted ")
						.append(loFilesCursor.getCount())
						.append(" rows from")
						.append(" files table").toString());
				if (loFilesCursor.moveToFirst())
				{
					Log.d(LOG_TAG, new StringBuilder().append("Extracted ").append(loFilesCursor.getCount())
							.append(" rows from files table").toString());
					do
					{
						FilesInfo lFileInfo = getFileInfo(loFilesCursor);
						if (lFileInfo != null)
						{
							lFilesInfo.add(lFileInfo);
						}
					}
					while (loFilesCursor.moveToNext());
				}

				loFilesCursor.close();
			}
		}

		return lFilesInfo;
	}

	/**
	 * Prefix match on fileFormat: "image" becomes the pattern "image%", which matches "image/png"
	 * but not "x-image". A % or _ inside the argument acts as a LIKE wildcard. A null format is
	 * appended by StringBuilder as the text "null", giving "null%".
	 */
	protected static List<FilesInfo> getFilesByFileFormat(final ContentResolver piContentResolver,
			final String psFileFormat)
	{
		final List<FilesInfo> lFilesInfo = new Vector<FilesInfo>();

		if (piContentResolver == null)
		{
			Log.e(LOG_TAG, "ContentResolver is null");
		}
		else
		{
			final Cursor loFilesCursor = piContentResolver.query(
					OnSceneContentProvider.FILES_INFO_URI,
					getProjectionForAllColumns(),
					new StringBuilder().append("fileFormat")
							.append(" LIKE ?")
							.toString(),
					new String[] { new StringBuilder().append(psFileFormat).append("%").toString() },
					new StringBuilder().append("libraryImportDate")
							.append(" DESC")
							.toString());

			if (loFilesCursor != null)
			{
				Log.d(LOG_TAG, new StringBuilder().append("Query by fileFormat type ").append(psFileFormat)
						.append(" result count ")
						.append(loFilesCursor.getCount()).toString());
				if (loFilesCursor.moveToFirst())
				{
					Log.d(LOG_TAG, new StringBuilder().append("Extracted ").append(loFilesCursor.getCount())
							.append(" rows from files table").toString());
					do
					{
						FilesInfo lFileInfo = getFileInfo(loFilesCursor);
						if (lFileInfo != null)
						{
							lFilesInfo.add(lFileInfo);
						}
					}
					while (loFilesCursor.moveToNext());
				}

				loFilesCursor.close();
			}
		}

		return lFilesInfo;
	}

	/**
	 * Prefix match on the whole tags column. If tags holds "fire,smoke", then "fire" matches
	 * through "fire%" but "smoke" does not, because "smoke%" has to match from the first
	 * character.
	 */
	protected static List<FilesInfo> getFilesByTag(final ContentResolver piContentResolver,
			final String psTag)
	{
		final List<FilesInfo> lFilesInfo = new Vector<FilesInfo>();

		if (piContentResolver == null)
		{
			Log.e(LOG_TAG, "ContentResolver is null");
		}
		else
		{
			final Cursor loFilesCursor = piContentResolver.query(
					OnSceneContentProvider.FILES_INFO_URI,
					getProjectionForAllColumns(),
					new StringBuilder().append("tags")
							.append(" LIKE ?")
							.toString(),
					new String[] { new StringBuilder().append(psTag).append("%").toString() },
					new StringBuilder().append("libraryImportDate")
							.append(" DESC")
							.toString());

			if (loFilesCursor != null)
			{
				Log.d(LOG_TAG, new StringBuilder().append("Query by fileFormat type ").append(psTag)
						.append(" result count ")
						.append(loFilesCursor.getCount()).toString());
				if (loFilesCursor.moveToFirst())
				{
					Log.d(LOG_TAG, new StringBuilder().append("Extracted ").append(loFilesCursor.getCount())
							.append(" rows from files table").toString());
					do
					{
						FilesInfo lFileInfo = getFileInfo(loFilesCursor);
						if (lFileInfo != null)
						{
							lFilesInfo.add(lFileInfo);
						}
					}
					while (loFilesCursor.moveToNext());
				}

				loFilesCursor.close();
			}
		}

		return lFilesInfo;
	}

	/**
	 * Contains match on filename: "cam" becomes "%cam%", which matches "dashcam_01.mp4" anywhere
	 * in the name.
	 */
	protected static List<FilesInfo> getFilesBySearchString(final ContentResolver piContentResolver,
			final String psSearchString)
	{
		final List<FilesInfo> lFilesInfo = new Vector<FilesInfo>();

		if (piContentResolver == null)
		{
			Log.e(LOG_TAG, "ContentResolver is null");
		}
		else
		{
			final Cursor loFilesCursor = piContentResolver.query(
					OnSceneContentProvider.FILES_INFO_URI,
					getProjectionForAllColumns(),
					new StringBuilder().append("filename")
							.append(" LIKE ?")
							.toString(),
					new String[] { new StringBuilder().append("%").append(psSearchString).append("%").toString() },
					new StringBuilder().append("libraryImportDate")
							.append(" DESC")
							.toString());

			if (loFilesCursor != null)
			{
				Log.d(LOG_TAG, new StringBuilder().append("Query by fileFormat type ").append(psSearchString)
						.append(" result count ")
						.append(loFilesCursor.getCount()).toString());
				if (loFilesCursor.moveToFirst())
				{
					Log.d(LOG_TAG, new StringBuilder().append("Extracted ").append(loFilesCursor.getCount())
							.append(" rows from files table").toString());
					do
					{
						FilesInfo lFileInfo = getFileInfo(loFilesCursor);
						if (lFileInfo != null)
						{
							lFilesInfo.add(lFileInfo);
						}
					}
					while (loFilesCursor.moveToNext());
				}

				loFilesCursor.close();
			}
		}

		return lFilesInfo;
	}

	/**
	 * Both conditions must hold. The two arguments bind in the order of the ? marks: first the
	 * format prefix ("video" becomes "video%"), then the filename contains pattern ("cam" becomes
	 * "%cam%").
	 */
	protected static List<FilesInfo> getFilesByFormatAndSearchString(final ContentResolver piContentResolver,
			final String psFileFormat,
			final String psSearchString)
	{
		final List<FilesInfo> lFilesInfo = new Vector<FilesInfo>();

		if (piContentResolver == null)
		{
			Log.e(LOG_TAG, "ContentResolver is null");
		}
		else
		{
			final Cursor loFilesCursor = piContentResolver.query(
					OnSceneContentProvider.FILES_INFO_URI,
					getProjectionForAllColumns(),
					new StringBuilder()
							.append("fileFormat")
							.append(" LIKE ?")
							.append(" AND ")
							.append("filename")
							.append(" LIKE ?")
							.toString(),
					new String[] { new StringBuilder().append(psFileFormat).append("%").toString(),
							new StringBuilder().append("%").append(psSearchString).append("%").toString() },
					new StringBuilder().append("libraryImportDate")
							.append(" DESC")
							.toString());

			if (loFilesCursor != null)
			{
				Log.d(LOG_TAG, new StringBuilder().append("Query by fileFormat type ").append(psSearchString)
						.append(" result count ")
						.append(loFilesCursor.getCount()).toString());
				if (loFilesCursor.moveToFirst())
				{
					Log.d(LOG_TAG, new StringBuilder().append("Extracted ").append(loFilesCursor.getCount())
							.append(" rows from files table").toString());
					do
					{
						FilesInfo lFileInfo = getFileInfo(loFilesCursor);
						if (lFileInfo != null)
						{
							lFilesInfo.add(lFileInfo);
						}
					}
					while (loFilesCursor.moveToNext());
				}

				loFilesCursor.close();
			}
		}

		return lFilesInfo;
	}

	/**
	 * Reads the cursor's current row into a new FilesInfo. Column indexes are looked up by name on
	 * every call, so the cursor must come from a query that used getProjectionForAllColumns;
	 * getColumnIndex returns -1 for a column outside the projection. Returns null only when the
	 * cursor itself is null.
	 */
	private static FilesInfo getFileInfo(final Cursor psFileCursor)
	{
		FilesInfo loFileInfo = null;

		if (psFileCursor != null)
		{
			final int LiColFileName = psFileCursor.getColumnIndex("filename");
			final int LiColDateTimeCreated = psFileCursor.getColumnIndex("libraryImportDate");
			final int LiColUniqueId = psFileCursor.getColumnIndex("uniqueId");
			final int LiColCreatedBy = psFileCursor.getColumnIndex("createdBy");
			final int LiColFileFormat = psFileCursor.getColumnIndex("fileFormat");
			final int LiColDescription = psFileCursor.getColumnIndex("description");
			final int LiColFileSize = psFileCursor.getColumnIndex("fileSize");
			final int LiColResource = psFileCursor.getColumnIndex("resource");
			final int LiColOverviewUpload = psFileCursor.getColumnIndex("publishedOverview");
			final int LiColThumnailUpload = psFileCursor.getColumnIndex("publishedThumbnail");
			final int LiColSpatialConverage = psFileCursor
					.getColumnIndex("spatialCoverage");
			final int LiColCenterPoint = psFileCursor.getColumnIndex("centerPoint");
			final int liColAdaptiveStreamingUri = psFileCursor
					.getColumnIndex("adaptiveStreamingURI");

			final String FileName = psFileCursor.getString(LiColFileName);
			// This is the epoch value addFileMetadataToContentValues stored from getTime(), and it
			// becomes the FilesInfo creation time below.
			final long DateTimeCreated = psFileCursor.getLong(LiColDateTimeCreated);
			Log.d(LOG_TAG, new StringBuilder().append("long date ").append(FileName).append(" ")
					.append(DateTimeCreated).toString());
			final String UniqueId = psFileCursor.getString(LiColUniqueId);
			final String CreatedBy = psFileCursor.getString(LiColCreatedBy);
			final String FileFormat = psFileCursor.getString(LiColFileFormat);
			final String Description = psFileCursor.getString(LiColDescription);
			final long FileSize = psFileCursor.getLong(LiColFileSize);
			final String Resource = psFileCursor.getString(LiColResource);
			final String Overview = psFileCursor.getString(LiColOverviewUpload);
			final String Thumbnail = psFileCursor.getString(LiColThumnailUpload);
			final String SpatialConverage = psFileCursor.getString(LiColSpatialConverage);
			final String CenterPoint = psFileCursor.getString(LiColCenterPoint);
			final String AdaptiveStreamingUri = psFileCursor.getString(liColAdaptiveStreamingUri);

			loFileInfo = new FilesInfo();
			loFileInfo.setDateTimeCreated(DateTimeCreated);
			loFileInfo.setName(FileName);
			loFileInfo.setUniqueId(UniqueId);
			loFileInfo.setCreator(CreatedBy);
			loFileInfo.setFileFormat(FileFormat);
			loFileInfo.setDescription(Description);
			loFileInfo.setFileSize(FileSize);
			loFileInfo.setResource(Resource);
			loFileInfo.setPublishedOverview(Overview);
			loFileInfo.setPublishedThumbnail(Thumbnail);
			loFileInfo.setSpatialCoverage(SpatialConverage);
			loFileInfo.setCenterPoint(CenterPoint);
			loFileInfo.setAdaptiveStreamingURI(AdaptiveStreamingUri);
		}

		return loFileInfo;
	}

	/**
	 * Projects only uniqueId and returns the ids in the same newest-first order as the other
	 * queries. The result is an empty Vector when the resolver or the cursor is null or the table
	 * is empty.
	 */
	protected static List<String> getExistingUniqueIds(final ContentResolver piContentResolver)
	{
		final List<String> lUniqueIds = new Vector<String>();

		if (piContentResolver == null)
		{
			Log.e(LOG_TAG, "ContentResolver is null");
		}
		else
		{
			final Cursor loFilesCursor = piContentResolver.query(
					OnSceneContentProvider.FILES_INFO_URI,
					new String[] { "uniqueId" },
					null,
					null,
					new StringBuilder().append("libraryImportDate")
							.append(" DESC").toString());

			if (loFilesCursor != null)
			{
				// The index is looked up once before the loop because the single-column projection
				// is the same for every row.
				final int LiColUniqueId = loFilesCursor.getColumnIndex("uniqueId");
				Log.d(LOG_TAG, new StringBuilder().append("getExistingUniqueIds extracted ")
						.append(loFilesCursor.getCount())
						.append(" rows from files table").toString());

				if (loFilesCursor.moveToFirst())
				{
					Log.d(LOG_TAG, new StringBuilder().append("Extracted ").append(loFilesCursor.getCount())
							.append(" rows from files table").toString());
					do
					{
						final String UniqueId = loFilesCursor.getString(LiColUniqueId);
						lUniqueIds.add(loFilesCursor.getString(LiColUniqueId));
					}
					while (loFilesCursor.moveToNext());
				}

				loFilesCursor.close();
			}
		}

		return lUniqueIds;
	}

	/*
	 * Deletes file entries from the database corresponding to a list of unique ids
	 */
	public static int deleteFiles(final ContentResolver piContentResolver, final List<String> psUniqueIds)
	{
		// Issues one delete per id and adds up the returned row counts. An empty list returns 0
		// without calling the resolver.
		int liRowsDeleted = 0;

		for (String unique_id : psUniqueIds)
		{
			liRowsDeleted += piContentResolver.delete(
					OnSceneContentProvider.FILES_INFO_URI,
					"uniqueId" + " = ? ",
					new String[] { unique_id });
		}

		return liRowsDeleted;
	}

	/**
	 * Returns a new array on each call, so a caller that changes one result cannot affect later
	 * queries. getFileInfo finds columns by name, so the order here does not matter. Columns
	 * written at insert time but not listed here, such as tags, modifiedDate and the image and
	 * video dimensions, are never copied into FilesInfo, although tags can still be used in a
	 * selection.
	 */
	private static String[] getProjectionForAllColumns()
	{
		final String[] lasProjection = {
				"filename",
				"libraryImportDate",
				"uniqueId",
				"createdBy",
				"fileFormat",
				"description",
				"fileSize",
				"resource",
				"publishedOverview",
				"publishedThumbnail",
				"spatialCoverage",
				"centerPoint",
				"adaptiveStreamingURI" };

		return lasProjection;
	}
}
