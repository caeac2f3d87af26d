/*
 * Binds FilesInfo records to list rows that show a name, description, creation text, creator, a
 * thumbnail or format icon, a download button and a map button. getView inflates or reuses a row
 * and fills it through initializeTextViews and initializeImageButtons. It also records the row's
 * ViewGroup in mFilesViewGroups, so the download callbacks can disable the controls of each
 * recorded row when a download starts and enable them again when it finishes. The search methods
 * replace rows with results queried from FilesMetadataPersister, and sortFiles reorders the rows
 * with FilesInfoRowComparator.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiDownloadEventListener;
import com.valnera.gxp.mobile.coreui.model.files.FilesInfo;
import com.valnera.gxp.mobile.coreui.model.files.LocalFileDirectoryFactory;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.FilesActivity;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.FilesMetadataPersister;
import com.valnera.gxp.mobile.onscene.view.enumeration.SortType;
import com.valnera.gxp.mobile.onscene.view.fragment.ViewHelper;
import com.valnera.gxp.mobile.onscene.view.listener.DownloadFileOnClickListener;
import com.valnera.gxp.mobile.onscene.view.listener.OverviewOnClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilesListRowAdapter extends ArrayAdapter<FilesInfo> implements CoreUiDownloadEventListener {
    private static final String LOG_TAG = "FilesListRowAdapter";

    /**
     * Each FilesInfo ever bound maps to the row view last shown for it; because rows are recycled,
     * several keys can point to the same ViewGroup.
     */
    private Map<FilesInfo, ViewGroup> mFilesViewGroups;
    private SortType mSortType;
    private EditText mEditTextToClearFocus;

    //class variable for the activity context
    private Activity mActivity;

    /**
     * The activity is kept for starting screens, reading resources and reaching the application
     * context.
     */
    public FilesListRowAdapter(Activity context, List<FilesInfo> rows) {
        super(context, R.layout.list_row_files, rows);
        mActivity = context;
        mFilesViewGroups = new HashMap<>();
    }

    /**
     * Returns the index of the first item that is equal to the argument under equals, or -1 when
     * none matches; the match variable tells a found item apart from a loop that ran off the end.
     */
    public int contains(FilesInfo filesInfo) {
        int id;
        FilesInfo match = null;

        for (id = 0; id < getCount(); id++) {
            FilesInfo line = getItem(id);
            if (line.equals(filesInfo)) {
                match = getItem(id);
                break;
            }
        }

        if (match != null) {
            return id;
        } else {
            return -1;
        }
    }

    /**
     * Collects rows whose lowercased name does not contain searchText. The text itself is not
     * lowercased, so the caller must pass lowercase text: a name of Site.PNG matches png but not
     * PNG. Null rows are never hidden.
     */
    private static List<FilesInfo> findRowsToHide(String searchText, ArrayAdapter<FilesInfo> existingRows) {
        List<FilesInfo> rowsToHide = new ArrayList<>();
        FilesInfo row;
        for (int index = 0; index < existingRows.getCount(); index++) {
            row = existingRows.getItem(index);
            if (row != null && !row.getName().toLowerCase().contains(searchText)) {
                rowsToHide.add(row);
            }
        }
        return rowsToHide;
    }

    /**
     * Return a list of files that have names that match the search input
     *
     * @param searchText   search string, display rows that contain this string
     * @param existingRows complete list of file rows.
     * @return files list that match the specified search string
     */
    private static List<FilesInfo> findRowsToUnHide(String searchText, List<FilesInfo> existingRows) {
        // Uses the same test as findRowsToHide with the opposite outcome, so for one set of rows
        // each non-null row lands in exactly one of the two lists.
        List<FilesInfo> rowsToUnHide = new ArrayList<>();
        for (FilesInfo row : existingRows) {
            if (row == null || !row.getName().toLowerCase().contains(searchText)) {
                // do not show this row
            } else {
                rowsToUnHide.add(row);
            }
        }
        return rowsToUnHide;
    }

    /**
     * Used to display the file information on the UI.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // initialize the row views
        if (convertView == null) {
            // Inflated with a null parent; the ViewHolder caches the child lookups and is stored
            // on the row as its tag, so reused rows skip findViewById.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_row_files, null);
            ViewHolder holder = new ViewHolder();
            holder.fileNameView = (TextView) convertView.findViewById(R.id.fileName);
            holder.fileDescriptionView = (TextView) convertView.findViewById(R.id.fileDescription);
            holder.dateTimeCreatedView = (TextView) convertView.findViewById(R.id.fileDateTimeCreated);
            holder.fileCreatedByView = (TextView) convertView.findViewById(R.id.fileCreatedBy);
            holder.fileTypeImageView = (ImageView) convertView.findViewById(R.id.fileTypeImageView);
            holder.downloadFileButton = (ImageButton) convertView.findViewById(R.id.downloadFileButton);
            holder.jumpToMapButton = (ImageButton) convertView.findViewById(R.id.jumpToMapButton);

            if (convertView != null) {
                convertView.setTag(holder);
            }
        }

        if (convertView == null) {
            Log.e(LOG_TAG, "Failed to inflate view with id R.layout.list_row_files");
        } else {
            // New and reused rows both reach this point with a ViewHolder tag, and every field is
            // rebound because a reused row still shows its previous file.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            initializeTextViews(position, holder);
            initializeImageButtons(position, holder);

            // store view for this row.
            if (!(convertView instanceof ViewGroup)) {
                //viewgroup used so that view can enable/disable its contained views.
                Log.e(LOG_TAG, "Expected ViewGroup not " + convertView.getClass().getSimpleName());
            } else {
                // Recorded under the file now shown, so enableRowInputControls can reach this row
                // later.
                FilesInfo fileInfo = getItem(position);
                mFilesViewGroups.put(fileInfo, (ViewGroup) convertView);
            }
        }
        return convertView;
    }

    private void initializeImageButtons(int position, ViewHolder holder) {
        // The map button works only for files with a center point; other files get the gray image
        // and a disabled button.
        final FilesInfo fileInfo = getItem(position);
        if (fileInfo.getCenterPointLatLng() != null) {
            holder.jumpToMapButton.setImageResource(R.drawable.map_jump);
            holder.jumpToMapButton.setEnabled(true);
            holder.jumpToMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The bundle names the files screen as the origin, carries the file itself and
                    // asks for a full screen map.
                    Bundle bundle = new Bundle();
                    bundle.putString("FROM", FilesActivity.class.getSimpleName());
                    bundle.putParcelable("files_info", fileInfo);
                    bundle.putBoolean("fullScreenMap", true);
                    ActivityRouter.onClickVisualizationButton(mActivity, bundle);

                }
            });
        } else {
            holder.jumpToMapButton.setEnabled(false);
            holder.jumpToMapButton.setImageResource(R.drawable.map_jump_gray);
        }
        // A new download listener is built on every bind, so a reused row downloads the file it
        // now shows rather than the one it showed before.
        holder.downloadFileButton.setColorFilter(mActivity.getResources().getColor(R.color.files_blue), PorterDuff.Mode.SRC_ATOP);
        holder.downloadFileButton.setOnClickListener(new DownloadFileOnClickListener(
                mActivity,
                fileInfo.getName(),
                fileInfo.getFileSize(),
                fileInfo.getResource(),
                fileInfo.getFileFormat(),
                fileInfo.getUniqueId()
        ));
    }

    private void initializeTextViews(int position, ViewHolder holder) {
        FilesInfo fileInfo = getItem(position);

        holder.fileNameView.setText(fileInfo.getName());

        holder.fileDescriptionView.setText(fileInfo.getDescription());

        String created = "Created " + fileInfo.getFormattedDateTime();
        holder.dateTimeCreatedView.setText(created);

        String creator = "by " + fileInfo.getCreator();
        holder.fileCreatedByView.setText(creator);

        // view the file details for the selected row
        View.OnClickListener onClickListener = new OverviewOnClickListener(fileInfo, mActivity);
        // One listener opens the file's details from any of the text views and, further down, from
        // the image view.
        holder.fileNameView.setOnClickListener(onClickListener);
        holder.fileDescriptionView.setOnClickListener(onClickListener);
        holder.dateTimeCreatedView.setOnClickListener(onClickListener);
        holder.fileCreatedByView.setOnClickListener(onClickListener);


        // Each text view carries the bound file as its tag; enableRowInputControls reads the name
        // view's tag to learn which file a recycled row now shows.
        holder.fileNameView.setTag(fileInfo);
        holder.fileDescriptionView.setTag(fileInfo);
        holder.dateTimeCreatedView.setTag(fileInfo);
        holder.fileCreatedByView.setTag(fileInfo);

        // show thumbnail if it exists, otherwise show a generic image depending on the file type.
        try {
            // Only the last extension is dropped: report.final.pdf gives report.final, and a name
            // with no dot is used whole.
            int lastDotIndex = fileInfo.getName().lastIndexOf('.');
            String fileNameWithoutExtension = null;
            if (lastDotIndex != -1) {
                fileNameWithoutExtension = fileInfo.getName().substring(0, lastDotIndex);
            } else {
                fileNameWithoutExtension = fileInfo.getName();
            }
            // The thumbnail path is the cache directory for the source, then the unique id, a
            // thumbnail folder and the base name with a .WEBP extension, e.g.
            // cache/abc/thumbnail/report.final.WEBP for id abc.
            String thumbnailPath = LocalFileDirectoryFactory.getLocalCacheDirectory(mActivity.getApplicationContext(), DataSource.GXP_XPLORER).getCanonicalPath()
                    + System.getProperty("file.separator")
                    + fileInfo.getUniqueId()
                    + System.getProperty("file.separator")
                    + "thumbnail"
                    + System.getProperty("file.separator")
                    + fileNameWithoutExtension
                    + ".WEBP";
            File thumbnailImage = new File(thumbnailPath);
            if (thumbnailImage.exists()) {
                // decodeFile returns null for a file it cannot decode, which leaves the image view
                // empty.
                Bitmap bitmap = BitmapFactory.decodeFile(thumbnailImage.getAbsolutePath());
                holder.fileTypeImageView.setImageBitmap(bitmap);
            } else {
                // Falls back to an icon chosen by format substring. If no branch matches, the
                // image view is cleared.
                if (fileInfo.getFileFormat().contains("image")) {
                    holder.fileTypeImageView.setImageResource(R.drawable.baseline_image_black_36);
                } else if (fileInfo.getFileFormat().contains("video")) {
                    holder.fileTypeImageView.setImageResource(R.drawable.baseline_movie_black_36);
                } else if (fileInfo.getFileFormat().contains("application") || fileInfo.getFileFormat().contains("text")) {
                    holder.fileTypeImageView.setImageResource(R.drawable.document);
                } else {
                    holder.fileTypeImageView.setImageDrawable(null);
                }
            }
        } catch (Exception h) {
            // Any exception while building the path or loading the thumbnail falls back to the
            // same format-based icons that are used when no thumbnail exists.
            if (fileInfo.getFileFormat().contains("image")) {
                holder.fileTypeImageView.setImageResource(R.drawable.baseline_image_black_36);
            } else if (fileInfo.getFileFormat().contains("video")) {
                holder.fileTypeImageView.setImageResource(R.drawable.baseline_movie_black_36);
            } else if (fileInfo.getFileFormat().contains("application") || fileInfo.getFileFormat().contains("text")) {
                holder.fileTypeImageView.setImageResource(R.drawable.document);
            } else {
                holder.fileTypeImageView.setImageDrawable(null);
            }
        }
        holder.fileTypeImageView.setOnClickListener(onClickListener);
    }

    /**
     * Removes each listed file that is in the adapter, matched by equals; a null list does
     * nothing.
     */
    private void removeRows(List<FilesInfo> filesInfoList) {
        if (filesInfoList != null) {
            for (FilesInfo filesInfo : filesInfoList) {
                remove(filesInfo);
            }
        }
    }

    /**
     * Drops every row equal to a persisted file, then appends the files the persister returns for
     * the search; rows not equal to any persisted file stay. Removal runs first so that persisted
     * files already shown are not listed twice.
     */
    public void updateRowsForSearch(String searchString) {
        FilesMetadataPersister filesMetadataPersister = FilesMetadataPersister.getInstance(mActivity.getApplicationContext());
        List<FilesInfo> listFiles = filesMetadataPersister.getAllFiles();
        removeRows(listFiles);
        List<FilesInfo> filesInfoList = filesMetadataPersister.getFilesBySearchString(searchString);
        addAll(filesInfoList);
    }

    /**
     * Works like updateRowsForSearch, but the query is limited to one file format.
     */
    public void updateRowsForSearchAndType(String searchString, String fileType) {
        FilesMetadataPersister filesMetadataPersister = FilesMetadataPersister.getInstance(mActivity.getApplicationContext());
        List<FilesInfo> listFiles = filesMetadataPersister.getAllFiles();
        removeRows(listFiles);
        List<FilesInfo> filesInfoList = filesMetadataPersister.getFilesByFormatAndSearchString(fileType,searchString);
        addAll(filesInfoList);
    }

    /**
     * Appends the docType results first and the imageType results second, so document matches come
     * before image matches until the list is sorted.
     */
    public void updateRowsForSearchAndType(String searchString, String docType, String imageType) {
        FilesMetadataPersister filesMetadataPersister = FilesMetadataPersister.getInstance(mActivity.getApplicationContext());
        List<FilesInfo> listFiles = filesMetadataPersister.getAllFiles();
        removeRows(listFiles);
        List<FilesInfo> filesInfoList = filesMetadataPersister.getFilesByFormatAndSearchString(docType,searchString);
        addAll(filesInfoList);
        filesInfoList = filesMetadataPersister.getFilesByFormatAndSearchString(imageType,searchString);
        addAll(filesInfoList);
    }

    public void setEditTextToClearFocus(EditText editTextToClearFocus) {
        mEditTextToClearFocus = editTextToClearFocus;
    }

    /**
     * A null type keeps the previous type and leaves the order as it is; a non-null type is stored
     * and the rows are re-sorted newest first.
     */
    public void sortFiles(SortType pSortType) {
        if (pSortType == null) {
            //use previous sort type.
            if (mSortType == null) {
                mSortType = SortType.NONE;
            }
        } else {
            mSortType = pSortType;

            sort(new FilesInfoRowComparator(mSortType));
            notifyDataSetChanged();
        }
    }

    /**
     * Enable or disable input controls for each row.
     *
     * @param enable true to enable the row controls, false to disable them.
     */
    public void enableRowInputControls(boolean enable) {
        // Goes over every row ever recorded, not only the rows on screen.
        for (FilesInfo fileInfo: mFilesViewGroups.keySet()) {
            ViewGroup viewGroup = mFilesViewGroups.get(fileInfo);
            ViewHelper.enableOrDisableView(mActivity, viewGroup, !enable, enable);
            // After enabling, map buttons of rows whose bound file has no center point are
            // disabled again, matching the rule in initializeImageButtons.
            if (enable) {
                ViewHolder holder = (ViewHolder) viewGroup.getTag();
                FilesInfo boundInfo = (FilesInfo) holder.fileNameView.getTag();
                if (boundInfo != null && boundInfo.getCenterPointLatLng() == null) {
                    holder.jumpToMapButton.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onProductDownloadStatusUpdate(ProductDownloadStatus productDownloadStatus) {
        /* not used */
    }

    @Override
    public void onProductDownloadComplete(ProductInfo productInfo, ProductInfo updatedProductInfo, Exception ex, boolean fileDownloadSuccess) {
        Log.d(LOG_TAG, "file downloaded successfully");
        enableRowInputControls(true);
    }

    @Override
    public void onProductDownloadStarted() {
        enableRowInputControls(false);
    }

    /**
     * Holds the child views of one row so that they are looked up only once per inflation.
     */
    private static class ViewHolder {
        TextView fileNameView;
        TextView dateTimeCreatedView;
        TextView fileDescriptionView;
        TextView fileCreatedByView;
        ImageView fileTypeImageView;
        ImageButton downloadFileButton;
        ImageButton jumpToMapButton;
    }
}
