/*
 * Downloads remote http and https images into the app cache directory in the background and maps
 * each trimmed URL to its local file path. A miss in get queues the URL and returns it unchanged.
 * One worker coroutine at a time drains the queue, one download after another. The map, the queue
 * and the worker flag are shared and touched only under one lock.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

import android.content.Context
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageCache {
    private val logger = Logger("ShareShopImageCache")
    private var appContext: Context? = null
    // Marker in cache file names; only files carrying it are ever deleted.
    private val sign = "_IMG_CACHE"

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later downloads
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val lock = Any()
    private val pathMap = LinkedHashMap<String, String>()
    private val queue = ArrayList<String>()
    private var processing = false

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Returns the local path while the cached file exists. A stale entry whose file vanished is
     * dropped and queued again, and the caller gets the original untrimmed url until the download
     * finishes.
     */
    fun get(url: String): String {
        val key = url.trim()
        if (!isRemote(key)) return url

        val cached = synchronized(lock) { pathMap[key] }
        if (!cached.isNullOrBlank()) {
            val file = File(cached)
            if (file.exists()) return cached
            synchronized(lock) { pathMap.remove(key) }
        }

        set(listOf(key))
        return url
    }

    fun set(urls: List<String>) {
        var shouldStart = false
        synchronized(lock) {
            for (url in urls) {
                val key = url.trim()
                if (!isRemote(key)) continue
                // Skips URLs already cached or waiting, so repeated calls never queue the same
                // download twice.
                if (pathMap.containsKey(key)) continue
                if (queue.contains(key)) continue
                queue.add(key)
                shouldStart = true
            }
        }
        if (shouldStart) startProcessing()
    }

    fun clear(payload: CacheClearPayload) {
        val key = payload.url.trim()
        if (key.isEmpty()) return

        val removedPath = synchronized(lock) {
            queue.remove(key)
            pathMap.remove(key)
        }
        if (!removedPath.isNullOrBlank()) {
            safeDelete(removedPath)
        }
    }

    fun clearAll() {
        val paths = synchronized(lock) {
            val values = pathMap.values.toList()
            pathMap.clear()
            queue.clear()
            values
        }

        for (path in paths) {
            if (path.contains(sign)) {
                safeDelete(path)
            }
        }

        // Also sweeps the cache directory for marker-prefixed files missing from the map, such as
        // ones left by an earlier process.
        val ctx = getContext() ?: return
        val dir = ctx.cacheDir ?: return
        val children = dir.listFiles() ?: return
        for (file in children.filter { it.name.startsWith(sign) }) {
            safeDelete(file.absolutePath)
        }
    }

    private fun isRemote(url: String): Boolean {
        return url.startsWith("http://") || url.startsWith("https://")
    }

    private fun startProcessing() {
        scope.launch {
            processQueue()
        }
    }

    private suspend fun processQueue() {
        synchronized(lock) {
            // Another worker already owns the queue and will take any newly added URLs.
            if (processing) return
            processing = true
        }

        try {
            while (true) {
                val url = synchronized(lock) {
                    if (queue.isEmpty()) null else queue.removeAt(0)
                } ?: break

                val alreadyCached = synchronized(lock) { pathMap.containsKey(url) }
                if (alreadyCached) continue

                cacheOne(url)
            }
        } finally {
            // After clearing the flag, it checks again under the lock. A set call that ran while
            // the flag was still true launched a worker that exited at once, so this relaunch
            // keeps those URLs from stalling.
            val shouldContinue = synchronized(lock) {
                processing = false
                queue.isNotEmpty()
            }
            if (shouldContinue) {
                startProcessing()
            }
        }
    }

    private suspend fun cacheOne(url: String) {
        // Without a context, the URL is dequeued but not mapped, so a later get or set queues it
        // again.
        val ctx = getContext() ?: return
        val targetFile = buildTargetFile(ctx, url)

        val ok = download(url, targetFile)
        if (!ok) return

        synchronized(lock) {
            pathMap[url] = targetFile.absolutePath
        }
    }

    private fun buildTargetFile(context: Context, url: String): File {
        // The timestamp keeps names distinct for URLs that share a hash, and the marker prefix
        // lets clearAll find the file.
        val ts = System.currentTimeMillis()
        val hash = abs(url.hashCode())
        val suffix = getSuffix(url)
        return File(context.cacheDir, "${sign}_${ts}_$hash$suffix")
    }

    private fun getSuffix(url: String): String {
        val file = url.substringBefore("?").substringAfterLast("/", "")
        val ext = file.substringAfterLast(".", "")
        if (ext.length !in 2..8) return ".img"
        return ".$ext"
    }

    /**
     * A non-2xx status, an exception or an empty file yields false, and cacheOne then records
     * nothing.
     */
    private suspend fun download(url: String, targetFile: File): Boolean = withContext(Dispatchers.IO) {
        safeDelete(targetFile.absolutePath)
        targetFile.parentFile?.let { parent ->
            if (!parent.exists()) parent.mkdirs()
        }

        var connection: HttpURLConnection? = null
        try {
            val fileUrl = URL(url)
            connection = fileUrl.openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.instanceFollowRedirects = true

            val status = connection.responseCode
            if (status !in 200..299) return@withContext false

            connection.inputStream.use { ins ->
                FileOutputStream(targetFile).use { outs ->
                    ins.copyTo(outs)
                }
            }

            targetFile.exists() && targetFile.length() > 0
        } catch (e: Exception) {
            logger.warn("[ShareShopImageCache] download failed", e.message)
            safeDelete(targetFile.absolutePath)
            false
        } finally {
            connection?.disconnect()
        }
    }

    private fun getContext(): Context? {
        val ctx = appContext
        if (ctx != null) return ctx
        return Uni.currentActivity?.applicationContext
    }

    /**
     * Deletes a file only if it exists and its name carries the marker, so other paths are left
     * alone. Errors are logged, not thrown.
     */
    private fun safeDelete(filePath: String) {
        if (filePath.isBlank()) return
        try {
            val file = File(filePath)
            if (file.exists() && file.name.contains(sign)) {
                file.delete()
            }
        } catch (e: Exception) {
            logger.warn("[ShareShopImageCache] delete failed", e.message)
        }
    }
}
