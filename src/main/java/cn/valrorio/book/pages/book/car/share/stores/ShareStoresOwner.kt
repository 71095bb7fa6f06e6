/*
 * Holds a store owner's phone number, with a default so it can be built without arguments.
 */
package cn.valrorio.book.pages.book.car.share.stores

data class ShareStoresOwner(
    val phone:String = ""
)
