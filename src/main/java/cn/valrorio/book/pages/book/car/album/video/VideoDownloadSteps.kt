package cn.valrorio.book.pages.book.car.album.video

import android.content.Context
import cn.valrorio.book.pages.book.customer.sold_records.album.video.downloadVideoToCache
import cn.valrorio.book.pages.book.customer.sold_records.album.video.saveVideoToAlbum

/**
 * 下载到本地缓存文件。
 *
 * @return 下载文件的路径。
 */
internal suspend fun localPathFor(context: Context, downloadUrl: String): String =
    downloadVideoToCache(context, downloadUrl)

/**
 * 写入系统相册成功返回 true。
 */
internal suspend fun savedToAlbum(context: Context, localPath: String): Boolean =
    saveVideoToAlbum(context, localPath)
