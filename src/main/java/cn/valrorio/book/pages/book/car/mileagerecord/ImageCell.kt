/*
 * Distinguishes three image cell kinds with a sealed interface: a stored image with an index and
 * URL, one holding a CoordinatedImageUpload, and a stateless Upload.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

import cn.valrorio.book.services.CoordinatedImageUpload

internal sealed interface ImageCell {
    data class Existing(val index: Int, val url: String) : ImageCell
    data class Pending(val upload: CoordinatedImageUpload) : ImageCell
    /**
     * A data object is a single shared instance, so every Upload cell compares equal.
     */
    data object Upload : ImageCell
}
