package cn.valrorio.shop.pages.shop.share.modify.takephoto

/**
 * The camera the page shows; the two values cover both camera directions.
 */
enum class CameraSide {
    Back,
    Front
}
