/*
 * Names four image kinds: both ID card sides, a business licence and a shop.
 */
package cn.valrorio.user.pages.user.corp.auth

/** 四张图片的类型。 */
internal enum class AuthImageType {
    IdCardFront,
    IdCardBack,
    BusinessLicense,
    Shop
}
