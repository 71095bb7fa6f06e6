/*
 * Gathers one page's loaded state into a single immutable value: the book, bill, current order,
 * order history, flows, contacts, images and permission strings, plus Boolean flags. Unlike the
 * other classes here, no property has a default, so every constructor call must pass all fields,
 * and copy() can replace single fields.
 */
package cn.valrorio.book.pages.book.car.churu

data class ChuruPageCache(
    val book: ChuruBookLite,
    val bill: ChuruBillLite,
    val order: ChuruOrder,
    val historyList: List<ChuruOrder>,
    val flows: List<ChuruFlow>,
    val contacts: List<ChuruPerson>,
    val imgList: List<UploadImageItem>,
    val contractPermissions: List<String>,
    val closed: Boolean,
    val hasTarget: Boolean,
    val targetName: String,
    val targetBookRole: String,
    val overviewAuth: Boolean,
    val toBillDetail: Boolean,
    val isAppr: Boolean,
    val getPrice: Boolean,
    val getGetcarPrice: Boolean,
    val uptPrice: Boolean,
    val uptDate: Boolean,
    val getContract: Boolean,
    val hasInitImgs: Boolean,
    val hasResolvedInitType: Boolean,
    val hasRouteGetPrice: Boolean,
    val hasRouteGetGetcarPrice: Boolean,
    val hasRouteContractPermissions: Boolean
)
