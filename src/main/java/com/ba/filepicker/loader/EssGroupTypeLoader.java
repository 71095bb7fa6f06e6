/*
 * Builds and runs a MediaStore query for the files of one group of extensions, then keeps a list
 * of the matching paths that still exist on disk. The static factory turns a GroupType's
 * extensions, an optional title keyword and a numeric sort choice into a selection string, bound
 * MIME-type arguments and a sort order. loadInBackground runs that query, fills essFileList from
 * the cursor's path column and returns the cursor. getEssFileList is only meaningful after a load
 * has finished.
 */
package com.ba.filepicker.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.loader.content.CursorLoader;

import com.ba.filepicker.model.EssFile;
import com.ba.filepicker.model.GroupType;
import com.ba.filepicker.util.Const;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EssGroupTypeLoader extends CursorLoader {
	/**
	 * Every query reads the external volume's Files table, and PROJECTION fixes the columns each
	 * returned cursor carries.
	 */
	private static final Uri QUERY_URI = MediaStore.Files.getContentUri("external");
	private static final String[] PROJECTION = new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
	        MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE,
	        MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.TITLE,
	        MediaStore.Files.FileColumns.DATE_MODIFIED
	};
	/**
	 * Null until the first loadInBackground finishes, then replaced by a new list on each load.
	 */
	private List<EssFile> essFileList;

	public EssGroupTypeLoader(Context context, String selection, String[] selectionArgs, String sortOder) {
		super(context, QUERY_URI, PROJECTION, selection, selectionArgs, sortOder);
	}

    public static CursorLoader newInstance(Context context, GroupType type, int sortType) {
        return newInstance(context,type, sortType, "");
    }

	public static CursorLoader newInstance(Context context, GroupType type, int sortType,String keyword) {
		String selection = "";
		// image types additionally require a non-zero media type
		boolean imgRegard2Audio = false;
		List<String> mimeTypeList = new ArrayList<>();
		for (String ext : type.getFileTypes()) {
			// APK files are matched by path suffix, not by MIME type, so this clause is ANDed with
			// the MIME-type clause built below.
			if (ext.equalsIgnoreCase("apk")) {
				selection = MediaStore.Files.FileColumns.DATA + " LIKE '%.apk' ";
				continue;
			}
			switch (ext) {
				case "png":
				case "jpg":
				case "jpeg":
					// Falls through on purpose, so png, jpg and jpeg also take their MIME type
					// from Const.mimeTypeMap.
					imgRegard2Audio = true;
				case "doc":
				case "docx":
				case "xls":
				case "xlsx":
				case "ppt":
				case "pptx":
					mimeTypeList.add(Const.mimeTypeMap.get(ext));
					break;
				default:
					// Any other extension is lowercased and looked up in the platform MIME map; an
					// unknown one adds no argument and so no placeholder.
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
					if (mimeType != null)
						mimeTypeList.add(mimeType);
					if (ext.equalsIgnoreCase("gif"))
						imgRegard2Audio = true;
					break;
			}
		}
		int mimeTypeSize = mimeTypeList.size();
		String[] selectionArgs = null;
		if (mimeTypeSize > 0)
			selectionArgs = mimeTypeList.toArray(new String[0]);
		// One placeholder per MIME type; for extensions jpg and pdf this yields "MIME_TYPE in(?,?)
		// " bound to the two MIME strings, followed by the media-type and size clauses.
		if (selectionArgs != null && selectionArgs.length > 0) {
			if (!TextUtils.isEmpty(selection)) {
				selection += " and ";
			}
			selection += MediaStore.Files.FileColumns.MIME_TYPE + " in(";
			for (int i = 0; i < selectionArgs.length; i++) {
				if (i == 0)
					selection += "?";
				else
					selection += ",?";
			}
			selection += ") ";
		}
		selection += (imgRegard2Audio ? " and " + MediaStore.Files.FileColumns.MEDIA_TYPE + " != 0" : "") + " and "
		        + MediaStore.Files.FileColumns.SIZE + " >0 ";
		// Single quotes are doubled because the keyword is pasted into a SQL string literal rather
		// than bound as an argument.
		if (!TextUtils.isEmpty(keyword)){
			selection+=" and " + MediaStore.Files.FileColumns.TITLE + " LIKE '%"+keyword.replace("'", "''")+"%' ";
		}
		String sortOrder;
		// Sort codes 0 to 5 pick path, date added or size, ascending then descending; any other
		// value sorts newest-added first.
		if (sortType == 0)
			sortOrder = MediaStore.Files.FileColumns.DATA + " ASC ";
		else if (sortType == 1)
			sortOrder = MediaStore.Files.FileColumns.DATA + " DESC ";
		else if (sortType == 2)
			sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " ASC ";
		else if (sortType == 3)
			sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC ";
		else if (sortType == 4)
			sortOrder = MediaStore.Files.FileColumns.SIZE + " ASC ";
		else if (sortType == 5)
			sortOrder = MediaStore.Files.FileColumns.SIZE + " DESC ";
		else
			sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC ";
		return new EssGroupTypeLoader(context, selection, selectionArgs, sortOrder);
	}

	@Override
	public Cursor loadInBackground() {
		// The cursor holds every indexed row that matched, so each path is checked against the
		// file system.
		Cursor cursor = super.loadInBackground();
		// collect only the entries whose file still exists
		essFileList = new ArrayList<>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
				String fileName = cursor.getString(idColumn);
				EssFile essFile = new EssFile(fileName);
				if (essFile.isExits()) {
					essFileList.add(essFile);
				}
			}
			// The scan leaves the cursor past its last row, so it is moved back to the first row
			// before being handed to the caller.
			cursor.moveToFirst();
		}
		return cursor;
	}

	public List<EssFile> getEssFileList() {
		return essFileList;
	}
}
