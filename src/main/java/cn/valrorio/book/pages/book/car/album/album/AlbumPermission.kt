/*
 * Default per-category photo counts are 60 car photos, 40 credentials photos and 60 condition
 * photos.
 */
package cn.valrorio.book.pages.book.car.album.album

internal data class AlbumPermission(
    val carPhotos: Int = 60,
    val credentialsPhotos: Int = 40,
    val conditionPhotos: Int = 60
)
