/*
 * Enumerates the two camera sides, Back and Front, with no extra data.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.takephoto

enum class CameraSide {
    Back,
    Front,
}
