package cn.valrorio.shop.pages.shop.share.modify.takephoto

/**
 * Private to this file, so only code in CameraSide.kt can name it; the two values cover both
 * camera directions.
 */
enum class CameraSide {
    Back,
    Front
}
