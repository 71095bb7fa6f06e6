/*
 * query narrows rows by the URI's collection before adding the caller's selection. insert returns
 * the new row's URI, and openFile maps that URI back to the path stored in _data, so a picker can
 * go from a query row to file bytes. Tests call install, then insert rows through the returned
 * provider.
 */
package cn.valrorio.common.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns as C
import java.io.File
import org.robolectric.Robolectric

/**
 * The device's media database for the picker tests: one SQLite table behind the "media" authority.
 * The images/video collections see their media type only and Downloads sees Download/ only, so
 * the pickers' own selections and sort orders run for real; an item's content URI opens its file.
 */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null factory gives an in-memory database, so each installed provider starts empty.
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (${C._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${C.DISPLAY_NAME} TEXT, ${C.DATA} TEXT, " +
                "${C.RELATIVE_PATH} TEXT, ${C.BUCKET_DISPLAY_NAME} TEXT, ${C.BUCKET_ID} TEXT, ${C.SIZE} INTEGER, " +
                "${C.WIDTH} INTEGER, ${C.HEIGHT} INTEGER, ${C.MIME_TYPE} TEXT, ${C.DATE_ADDED} INTEGER, " +
                "${C.DATE_TAKEN} INTEGER, ${C.DATE_MODIFIED} INTEGER, ${C.DURATION} INTEGER, ${C.TITLE} TEXT, media_type INTEGER)"
        )
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // A Files URI matches no branch and sees every row. The values 1 and 3 are MediaStore's
        // image and video media types.
        val collection = when {
            "images" in uri.pathSegments -> "media_type = 1"
            "video" in uri.pathSegments -> "media_type = 3"
            "downloads" in uri.pathSegments -> "${C.RELATIVE_PATH} LIKE 'Download/%'"
            else -> null
        }
        // The caller's selection is wrapped so its OR cannot bind across the AND: "media_type = 1"
        // with "a OR b" gives "media_type = 1 AND (a OR b)". With neither part, where is null and
        // all rows come back.
        val where = listOfNotNull(collection, selection?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }
        return db.query("files", projection, where, args, null, null, sort)
    }

    /**
     * The row id is appended, so the first insert into the Files URI comes back as that URI plus
     * /1.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, db.insert("files", null, values).toString())
    /**
     * The mode is not used; the file behind the row's _data path is always opened read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        db.query("files", arrayOf(C.DATA), "${C._ID} = ?", arrayOf(uri.lastPathSegment), null, null, null).use {
            it.moveToFirst()
            ParcelFileDescriptor.open(File(it.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY)
        }

    override fun getType(uri: Uri): String? = null
    /**
     * Deletes and updates change nothing and report zero rows.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
    }
}
