/*
 * Collects files of a requested MIME type or extension set from MediaStore, the system download
 * provider and direct walks of shared storage, and turns each match into a UniChooseFile.FileItem.
 * loadFastFiles merges the provider queries with a shallow file-system walk, loadDeepFiles walks
 * the whole storage root only when all-files access is held, and loadFiles joins the two. Every
 * source filters rows through matchesFilter or the checks in scanDirectory, drops entries without
 * a positive size and converts times to milliseconds. Sources are merged in insertion-ordered maps
 * keyed by uri, where a later item is dropped if one with the same name and size is already
 * present, and every public result is sorted newest first.
 */
package cn.valrorio.common.utils.FilePicker

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale
import kotlin.io.extension

/**
 * Holds no state between calls: each load repeats all provider queries and directory walks, and
 * nothing is cached.
 */
object FileDataSource {
    private const val TAG = "CSJFilePicker"

    fun loadFiles(context: Context, type: String, extensions: Set<String>): List<UniChooseFile.FileItem> {
        Log.d(TAG, "loadFiles start sdk=${Build.VERSION.SDK_INT}, type=$type, extensions=$extensions")
        val results = linkedMapOf<String, UniChooseFile.FileItem>()
        val fastFiles = loadFastFiles(context, type, extensions)
        fastFiles.forEach { item -> results[item.uri] = item }
        val deepFiles = loadDeepFiles(context, type, extensions)
        // Skip deep-scan entries that already appear under another uri with the same name and size
        deepFiles.forEach { deepItem ->
            if (results.values.none { it.name == deepItem.name && it.size == deepItem.size }) {
                results[deepItem.uri] = deepItem
            }
        }
        return sortDefault(results.values).also {
            Log.d(TAG, "loadFiles done final=${it.size}")
        }
    }

    /**
     * Source order decides which uri survives for a given name and size: Files first, then
     * Downloads on Q and later, then the download provider, then the file-system walk on Q and
     * earlier.
     */
    fun loadFastFiles(context: Context, type: String, extensions: Set<String>): List<UniChooseFile.FileItem> {
        Log.d(TAG, "loadFastFiles start sdk=${Build.VERSION.SDK_INT}, type=$type, extensions=$extensions")
        val results = linkedMapOf<String, UniChooseFile.FileItem>()

        // The "external" files collection spans all of shared storage, not only media, so this
        // query can return documents and archives too.
        val filesUri = MediaStore.Files.getContentUri("external")
        val filesItems = queryCollection(context, filesUri, type, extensions)
        Log.d(TAG, "MediaStore.Files matched=${filesItems.size}")
        // MediaStore.Files results are inserted without the name and size check, so a later entry
        // with the same uri replaces an earlier one. MediaStore.Downloads, DownloadProvider and
        // file-system entries are filtered by name and size.
        filesItems.forEach { results[it.uri] = it }

        // MediaStore.Downloads is only available from API 29, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val downloadsUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val downloadsItems = queryCollection(context, downloadsUri, type, extensions, isDownloadsCollection = true)
            Log.d(TAG, "MediaStore.Downloads matched=${downloadsItems.size}")
            downloadsItems.forEach { item ->
                if (results.values.none { it.name == item.name && it.size == item.size }) {
                    results[item.uri] = item
                }
            }
        }

        val providerItems = queryDownloadProvider(context, type, extensions)
        Log.d(TAG, "DownloadProvider matched=${providerItems.size}")
        providerItems.forEach { item ->
            if (results.values.none { it.name == item.name && it.size == item.size }) {
                results[item.uri] = item
            }
        }

        // This walk runs on Q and earlier only; on Q itself both it and the Downloads query run,
        // and the name and size check keeps duplicates out.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            val fastFileSystemItems = queryPriorityDirectories(type, extensions)
            Log.d(TAG, "FileSystem fast scan matched=${fastFileSystemItems.size}")
            fastFileSystemItems.forEach { item ->
                if (results.values.none { it.name == item.name && it.size == item.size }) {
                    results[item.uri] = item
                }
            }
        }

        // The summary is built from the sorted list purely for the log line; it does not change
        // the result.
        val sorted = sortDefault(results.values)
        Log.d(TAG, "loadFastFiles extensions summary=${summaryByExtension(sorted)}")
        return sorted.also {
            Log.d(TAG, "loadFastFiles done final=${it.size}")
        }
    }

    /**
     * Before API 30 hasAllFilesAccess is always true, so there the full walk of the storage root
     * always runs.
     */
    fun loadDeepFiles(context: Context, type: String, extensions: Set<String>): List<UniChooseFile.FileItem> {
        if (!hasAllFilesAccess(context)) {
            Log.d(TAG, "loadDeepFiles skipped because MANAGE_EXTERNAL_STORAGE is not granted")
            return emptyList()
        }
        val publicFileSystemItems = queryPublicDirectories(type, extensions)
        Log.d(TAG, "FileSystem deep scan matched=${publicFileSystemItems.size}")
        return sortDefault(publicFileSystemItems).also {
            Log.d(TAG, "loadDeepFiles extensions summary=${summaryByExtension(it)}")
        }
    }

    /**
     * The all-files permission does not exist below API 30, so true is returned without a check;
     * from 30 on, Environment.isExternalStorageManager decides.
     */
    fun hasAllFilesAccess(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
    }

    /**
     * For example, "b.txt" and "A.txt" both at time 1000 come out as "A.txt" then "b.txt". Items
     * with time 0 fall to the end.
     */
    private fun sortDefault(files: Collection<UniChooseFile.FileItem>): List<UniChooseFile.FileItem> {
        return files.sortedWith(
            compareByDescending<UniChooseFile.FileItem> { it.modifiedTime }
                .thenBy { it.name.lowercase() }
        )
    }

    /**
     * The SQL selection only narrows which rows are read: readCursor applies matchesFilter again
     * in code to every row. Any exception from the query or while reading is logged and turns into
     * an empty list.
     */
    private fun queryCollection(
        context: Context,
        collectionUri: Uri,
        type: String,
        extensions: Set<String>,
        isDownloadsCollection: Boolean = false
    ): List<UniChooseFile.FileItem> {
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DATE_ADDED
        )
        val normalizedType = type.trim().lowercase()
        val mimePrefix = if (normalizedType.isBlank() || normalizedType == "*/*" || normalizedType == "all") null else normalizedType
        val extensionSelection = if (extensions.isEmpty()) {
            null
        } else {
            // One placeholder per extension; the arguments are appended below by iterating the
            // same set, so placeholders and arguments line up in order.
            extensions.joinToString(" OR ") { "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?" }
        }
        val selection = mutableListOf<String>()
        val selectionArgs = mutableListOf<String>()
        // For example, type "application/pdf" with extensions {pdf, doc} gives "(mime_type=? OR
        // _display_name LIKE ? OR _display_name LIKE ?)" with args ["application/pdf", "%.pdf",
        // "%.doc"].
        if (mimePrefix != null && extensionSelection != null) {
            selection += "(${MediaStore.MediaColumns.MIME_TYPE}=? OR $extensionSelection)"
            selectionArgs += mimePrefix
            extensions.forEach { selectionArgs += "%.$it" }
        } else if (mimePrefix != null) {
            if (mimePrefix.endsWith("/*")) {
                selection += "${MediaStore.MediaColumns.MIME_TYPE} LIKE ?"
                selectionArgs += mimePrefix.removeSuffix("*") + "%"
            } else {
                selection += "${MediaStore.MediaColumns.MIME_TYPE}=?"
                selectionArgs += mimePrefix
            }
        } else if (extensionSelection != null) {
            selection += "($extensionSelection)"
            extensions.forEach { selectionArgs += "%.$it" }
        }

        val result = runCatching {
            // The logged selection is built the same way as the one passed to the query below.
            Log.d(TAG, "queryCollection uri=$collectionUri, selection=${selection.takeIf { it.isNotEmpty() }?.joinToString(" AND ")}, args=${selectionArgs.joinToString()}")
            // With no conditions the selection is null and every row is returned; rows come newest
            // first, with higher ids first among equal times.
            context.contentResolver.query(
                collectionUri,
                projection,
                selection.takeIf { it.isNotEmpty() }?.joinToString(" AND "),
                selectionArgs.toTypedArray(),
                "${MediaStore.MediaColumns.DATE_MODIFIED} DESC, ${MediaStore.MediaColumns._ID} DESC"
            )?.use { cursor ->
                readCursor(collectionUri, cursor, type, extensions)
            } ?: emptyList()
        }.onFailure { error ->
            Log.e(TAG, "queryCollection failed uri=$collectionUri", error)
        }.getOrElse { emptyList() }
        // The downloads collection may not match the filtered query; retry without a selection
        if (result.isEmpty() && isDownloadsCollection) {
            // The retry reads every row of the collection, but readCursor still filters them, so
            // only matching files are returned.
            return runCatching {
                Log.d(TAG, "queryCollection fallback all uri=$collectionUri")
                context.contentResolver.query(
                    collectionUri,
                    projection,
                    null,
                    null,
                    "${MediaStore.MediaColumns.DATE_MODIFIED} DESC, ${MediaStore.MediaColumns._ID} DESC"
                )?.use { cursor ->
                    readCursor(collectionUri, cursor, type, extensions)
                } ?: emptyList()
            }.onSuccess {
                Log.d(TAG, "MediaStore.Downloads fallback all matched=${it.size}")
            }.onFailure { error ->
                Log.e(TAG, "queryCollection fallback failed uri=$collectionUri", error)
            }.getOrElse { emptyList() }
        }
        return result
    }

    /**
     * Queries three download-provider uris in order; one that throws, for example because it is
     * not accessible, is logged and skipped without stopping the others. The projection is null
     * because the column names vary, and readDownloadCursor looks each one up among alternatives.
     * An item whose name and size already came from an earlier uri is dropped.
     */
    private fun queryDownloadProvider(context: Context, type: String, extensions: Set<String>): List<UniChooseFile.FileItem> {
        val uris = listOf(
            Uri.parse("content://downloads/public_downloads"),
            Uri.parse("content://downloads/my_downloads"),
            Uri.parse("content://downloads/all_downloads")
        )
        val results = linkedMapOf<String, UniChooseFile.FileItem>()
        uris.forEach { uri ->
            runCatching {
                Log.d(TAG, "queryDownloadProvider uri=$uri")
                context.contentResolver.query(uri, null, null, null, "lastmod DESC")?.use { cursor ->
                    readDownloadCursor(uri, cursor, type, extensions)
                } ?: emptyList()
            }.onSuccess { items ->
                Log.d(TAG, "queryDownloadProvider uri=$uri matched=${items.size}")
                items.forEach { item ->
                    if (results.values.none { it.name == item.name && it.size == item.size }) {
                        results[item.uri] = item
                    }
                }
            }.onFailure { error ->
                Log.d(TAG, "queryDownloadProvider failed uri=$uri, message=${error.message}")
            }
        }
        return sortDefault(results.values)
    }

    /**
     * Column indexes are resolved once before the loop; a missing column gives -1, which the
     * cursor helpers turn into "" or 0 instead of failing.
     */
    private fun readDownloadCursor(
        collectionUri: Uri,
        cursor: Cursor,
        type: String,
        extensions: Set<String>
    ): List<UniChooseFile.FileItem> {
        val items = mutableListOf<UniChooseFile.FileItem>()
        val idIndex = cursor.getColumnIndex(MediaStore.Downloads._ID)
        val displayNameIndex = cursor.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME)
        val titleIndex = cursor.getColumnIndex("title")
        val dataIndex = cursor.getColumnIndex(MediaStore.Downloads.DATA)
        val localFilenameIndex = cursor.getColumnIndex("local_filename")
        val localUriIndex = cursor.getColumnIndex("local_uri")
        // The first column that exists among the alternatives is used for every row.
        val sizeIndex = cursor.firstColumnIndex(
            MediaStore.Downloads.SIZE,
            "total_size",
            "total_bytes"
        )
        val mimeIndex = cursor.firstColumnIndex(
            MediaStore.Downloads.MIME_TYPE,
            "mimetype"
        )
        val modifiedIndex = cursor.firstColumnIndex(
            "lastmod",
            "last_modified_timestamp",
            MediaStore.Downloads.DATE_MODIFIED
        )
        while (cursor.moveToNext()) {
            val displayName = cursor.getStringOrEmpty(displayNameIndex)
                .ifBlank { cursor.getStringOrEmpty(titleIndex) }
                .ifBlank { cursor.getStringOrEmpty(dataIndex).substringAfterLast('/') }
                .ifBlank { cursor.getStringOrEmpty(localFilenameIndex).substringAfterLast('/') }
                .ifBlank { cursor.getStringOrEmpty(localUriIndex).substringAfterLast('/') }
                .substringBefore('?')
                .substringBefore('#')
            if (displayName.isBlank()) {
                continue
            }
            val mime = cursor.getStringOrEmpty(mimeIndex)
            val extension = resolveExtension(displayName, mime)
            if (!matchesFilter(type, extensions, extension, mime, displayName)) {
                continue
            }
            val size = cursor.getLongOrZero(sizeIndex)
            // Rows without a positive size are skipped, which also covers a cursor that has none
            // of the size columns.
            if (size <= 0L) {
                continue
            }
            val id = cursor.getLongOrZero(idIndex)
            // A positive id gives collectionUri plus the id; otherwise local_uri is parsed, and a
            // row with neither is skipped.
            val fileUri = when {
                id > 0L -> ContentUris.withAppendedId(collectionUri, id)
                else -> cursor.getStringOrEmpty(localUriIndex).takeIf { it.isNotBlank() }?.let(Uri::parse)
            } ?: continue
            // A missing or zero time becomes the current time, and second values become
            // milliseconds.
            val modified = cursor.getLongOrZero(modifiedIndex).normalizeProviderTime()
            Log.d(
                TAG,
                "download provider matched name=$displayName, size=$size, extension=$extension, mime=$mime, uri=$fileUri"
            )
            items += UniChooseFile.FileItem(
                uri = fileUri.toString(),
                name = displayName,
                size = size,
                mimeType = mime.ifBlank { MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).orEmpty() },
                extension = extension,
                modifiedTime = modified,
                createdTime = modified
            )
        }
        return items
    }

    /**
     * A single root, the shared-storage directory, walked down to 12 levels below it.
     */
    private fun queryPublicDirectories(type: String, extensions: Set<String>): List<UniChooseFile.FileItem> {
        val roots = mutableListOf<File>()
        Environment.getExternalStorageDirectory()?.let(roots::add)
        return scanDirectories("deep", roots, type, extensions, maxDepth = 12)
    }

    private fun queryPriorityDirectories(type: String, extensions: Set<String>): List<UniChooseFile.FileItem> {
        // With no storage directory there is nothing to walk.
        val root = Environment.getExternalStorageDirectory() ?: return emptyList()
        // listFiles may return null or throw; both become an empty list. Only top-level
        // directories whose lowercased name is in isPriorityDirectory's set are kept.
        val priorityRoots = runCatching { root.listFiles() }
            .getOrNull()
            .orEmpty()
            .filter { it.isDirectory && isPriorityDirectory(it) }
        // Scan only the top level of the storage root, then go deeper into known download folders
        return scanDirectories("fast-root", listOf(root), type, extensions, maxDepth = 0) +
            scanDirectories("fast-priority", priorityRoots, type, extensions, maxDepth = 5)
    }

    /**
     * Roots are deduplicated by absolute path, and one ScanStats is shared across all of them, so
     * the logged summary covers the whole call.
     */
    private fun scanDirectories(
        label: String,
        roots: List<File>,
        type: String,
        extensions: Set<String>,
        maxDepth: Int
    ): List<UniChooseFile.FileItem> {
        val stats = ScanStats()
        roots.distinctBy { it.absolutePath }.forEach { root ->
            Log.d(TAG, "$label scan root path=${root.absolutePath}, exists=${root.exists()}, canRead=${root.canRead()}")
        }
        return roots.distinctBy { it.absolutePath }.flatMap { root ->
            scanDirectory(root, type, extensions, maxDepth = maxDepth, stats = stats)
        }.also {
            Log.d(
                TAG,
                "$label scan summary dirs=${stats.dirs}, files=${stats.files}, matched=${stats.matched}, unreadableDirs=${stats.unreadableDirs}, skippedDirs=${stats.skippedDirs}"
            )
        }
    }

    /**
     * Walks depth-first and returns files in listing order. The root is depth 0, so with maxDepth
     * 0 only the root's own files are read: each subdirectory is entered at depth 1 and returns
     * empty at once. Readability is checked before depth, so unreadable directories are counted
     * even beyond the limit.
     */
    private fun scanDirectory(
        root: File,
        type: String,
        extensions: Set<String>,
        depth: Int = 0,
        maxDepth: Int,
        stats: ScanStats
    ): List<UniChooseFile.FileItem> {
        if (!root.exists()) {
            return emptyList()
        }
        if (!root.canRead()) {
            stats.unreadableDirs += 1
            Log.d(TAG, "scan unreadable dir=${root.absolutePath}")
            return emptyList()
        }
        // For example, with maxDepth 5 a directory at depth 5 is listed, but the subdirectories
        // found in it, at depth 6, return empty.
        if (depth > maxDepth) return emptyList()
        if (shouldSkipDirectory(root, depth)) {
            stats.skippedDirs += 1
            return emptyList()
        }
        stats.dirs += 1

        val current = mutableListOf<UniChooseFile.FileItem>()
        // An unlistable directory yields no children but still counts in stats.dirs.
        val files = runCatching { root.listFiles() }.getOrNull().orEmpty()
        for (child in files) {
            if (child.isDirectory) {
                current += scanDirectory(child, type, extensions, depth + 1, maxDepth, stats)
                continue
            }
            // Counts every non-directory entry, including the empty or special files skipped next.
            stats.files += 1
            if (!child.isFile || child.length() <= 0L) continue
            val extension = child.extension.lowercase()
            // When extensions are given the type is ignored, and the extension comes from the file
            // name alone with no MIME fallback, so a file named "README" has the extension "" and
            // never matches.
            if (extensions.isNotEmpty() && !extensions.contains(extension)) continue
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).orEmpty()
            // Otherwise the MIME type is guessed from the extension, and a file whose extension
            // maps to no MIME type fails any specific type.
            if (extensions.isEmpty() && !matchesType(type, mime)) continue
            stats.matched += 1
            Log.d(TAG, "scan matched file path=${child.absolutePath}, size=${child.length()}, extension=$extension, mime=$mime")
            current += UniChooseFile.FileItem(
                uri = Uri.fromFile(child).toString(),
                name = child.name,
                size = child.length(),
                mimeType = mime,
                extension = extension,
                modifiedTime = child.lastModified(),
                createdTime = child.lastModified()
            )
        }
        return current
    }

    /**
     * Depth 0 is never skipped, so a root that is itself named "cache" is still walked. Names are
     * compared in lower case, so "Cache" and "TEMP" are skipped too.
     */
    private fun shouldSkipDirectory(directory: File, depth: Int): Boolean {
        if (depth == 0) return false
        val name = directory.name.lowercase()
        val blockedNames = setOf(
            ".android_secure",
            ".thumbnails",
            ".trash",
            ".recycle",
            "cache",
            "caches",
            "tmp",
            "temp"
        )
        return blockedNames.contains(name)
    }

    /**
     * Names are compared in lower case, so "Download" and "DOWNLOADS" both match.
     */
    private fun isPriorityDirectory(directory: File): Boolean {
        val name = directory.name.lowercase()
        val priorityNames = setOf(
            "download",
            "downloads",
            "documents",
            "browser",
            "tencent",
            "micromsg",
            "weixin",
            "wechat",
            "qq",
            "qqbrowser",
            "ucdownloads",
            "baidu",
            "huawei",
            "honor",
            "dingtalk"
        )
        return priorityNames.contains(name)
    }

    private fun matchesType(type: String, mimeType: String): Boolean {
        val normalizedType = type.trim().lowercase()
        if (normalizedType.isBlank() || normalizedType == "*/*" || normalizedType == "all") return true
        val normalizedMime = mimeType.trim().lowercase()
        if (normalizedMime.isBlank()) return false
        return if (normalizedType.endsWith("/*")) {
            normalizedMime.startsWith(normalizedType.substringBefore('/') + "/")
        } else {
            normalizedMime == normalizedType
        }
    }

    /**
     * When extensions are given they alone decide and the type is never consulted. Both the
     * resolved extension and the raw one taken from the name are tried, so "a.my_ext" matches
     * {"my_ext"} even though resolveExtension rejects the underscore. Both candidates are
     * lowercased, so set entries must be lowercase to match.
     */
    private fun matchesFilter(
        type: String,
        extensions: Set<String>,
        extension: String,
        mimeType: String,
        displayName: String
    ): Boolean {
        if (extensions.isNotEmpty()) {
            val nameBasedExtension = displayName
                .substringBefore('?')
                .substringBefore('#')
                .substringAfterLast('.', "")
                .lowercase()
            return extensions.contains(extension) || extensions.contains(nameBasedExtension)
        }
        return matchesType(type, mimeType)
    }

    /**
     * For example, items with the extensions pdf, pdf and "" give "{pdf=2, unknown=1}", with keys
     * in alphabetical order.
     */
    private fun summaryByExtension(files: List<UniChooseFile.FileItem>): String {
        return files.groupingBy { it.extension.ifBlank { "unknown" } }
            .eachCount()
            .entries
            .sortedBy { it.key }
            .joinToString(prefix = "{", postfix = "}") { "${it.key}=${it.value}" }
    }

    /**
     * Skips rows without a positive id, with a blank name, rejected by matchesFilter or without a
     * positive size. The uri is collectionUri plus the id, so the same file read from Files and
     * from Downloads gets two different uris, which is why callers also compare name and size.
     */
    private fun readCursor(
        collectionUri: Uri,
        cursor: Cursor,
        type: String,
        extensions: Set<String>
    ): List<UniChooseFile.FileItem> {
        val items = mutableListOf<UniChooseFile.FileItem>()
        val idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
        val nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
        val sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
        val mimeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
        val modifiedIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
        val createdIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
        while (cursor.moveToNext()) {
            val id = cursor.getLongOrZero(idIndex)
            if (id <= 0L) continue
            val displayName = cursor.getStringOrEmpty(nameIndex)
            if (displayName.isBlank()) continue
            val mime = cursor.getStringOrEmpty(mimeIndex)
            val extension = resolveExtension(displayName, mime)
            if (!matchesFilter(type, extensions, extension, mime, displayName)) continue
            val size = cursor.getLongOrZero(sizeIndex)
            if (size <= 0L) continue
            val createdTime = cursor.getLongOrZero(createdIndex)
            // A missing or zero modified time falls back to the added time.
            val modifiedTime = cursor.getLongOrZero(modifiedIndex).takeIf { it > 0L } ?: createdTime
            val uri = ContentUris.withAppendedId(collectionUri, id).toString()
            items += UniChooseFile.FileItem(
                uri = uri,
                name = displayName,
                size = size,
                mimeType = mime.ifBlank {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).orEmpty()
                },
                extension = extension,
                modifiedTime = modifiedTime.normalizeSecondsTime(),
                createdTime = createdTime.normalizeSecondsTime()
            )
        }
        return items
    }

    /**
     * For example, "Report.PDF?x=1" gives "pdf" and "archive.tar.gz" gives "gz".
     */
    private fun resolveExtension(displayName: String, mimeType: String): String {
        val fromName = displayName.substringBefore('?').substringBefore('#').substringAfterLast('.', "").lowercase()
        // Anything other than 1 to 10 lowercase letters or digits, such as a name with no dot,
        // falls back to the extension MimeTypeMap gives for the MIME type, or "" if there is none.
        if (fromName.matches(Regex("[a-z0-9]{1,10}"))) return fromName
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.lowercase()).orEmpty().lowercase()
    }

    // Values below 10^10 are taken as seconds and converted to milliseconds
    private fun Long.normalizeProviderTime(): Long {
        // A missing time becomes now, so such downloads sort as newest.
        if (this <= 0L) return System.currentTimeMillis()
        return if (this < 10_000_000_000L) this * 1000L else this
    }

    /**
     * Returns -1 when none of the names exist, which the get helpers treat as an absent value.
     */
    private fun Cursor.firstColumnIndex(vararg names: String): Int {
        return names.firstNotNullOfOrNull { name ->
            getColumnIndex(name).takeIf { it >= 0 }
        } ?: -1
    }

    /**
     * A missing column or a SQL NULL both give "".
     */
    private fun Cursor.getStringOrEmpty(index: Int): String {
        return if (index >= 0 && !isNull(index)) getString(index).orEmpty() else ""
    }

    private fun Cursor.getLongOrZero(index: Int): Long {
        return if (index >= 0 && !isNull(index)) getLong(index) else 0L
    }

    /**
     * Same conversion as normalizeProviderTime, except that a missing time stays 0, so undated
     * MediaStore items sort last in sortDefault.
     */
    private fun Long.normalizeSecondsTime(): Long {
        if (this <= 0L) return 0L
        return if (this < 10_000_000_000L) this * 1000L else this
    }

    /**
     * Mutable counters passed by reference through the whole recursion of one scanDirectories
     * call; they only feed its summary log line.
     */
    private data class ScanStats(
        var dirs: Int = 0,
        var files: Int = 0,
        var matched: Int = 0,
        var unreadableDirs: Int = 0,
        var skippedDirs: Int = 0
    )
}
