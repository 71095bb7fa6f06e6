/*
 * Bundles a user, account book items, booksets, shops and the last bookset, book, type and store
 * ids; every field has a default.
 */
package cn.valrorio.common.models

data class LoginPayload(
    var user: LoginUser = LoginUser(),
    var accountBook: List<AccountBookItem> = emptyList(),
    var booksets: List<Bookset> = emptyList(),
    var shops: List<Shop> = emptyList(),
    var lastBooksetId: Long = 0,
    var lastBookId: Long = 0,
    var lastType: Int = 0,
    var lastStoreId: Long = 0,
)
