/*
 * Enumerates the permission entries, each constant carrying its own API path string under
 * accountBook/set, so the path is looked up from the constant rather than built at call time.
 */
package cn.valrorio.book.pages.book.fapiao.permission

internal enum class FapiaoPermissionKey(val api: String) {
    MakeSg("accountBook/set/makeSg/permission"),
    MakeXs("accountBook/set/makeXs/permission"),
    MakeZzs("accountBook/set/makeZzs/permission"),
    MakeOw("accountBook/set/makeOw/permission"),
    PrintFp("accountBook/set/printFp/permission"),
    GetSg("accountBook/set/getSg/permission"),
    GetXs("accountBook/set/getXs/permission"),
    GetZzs("accountBook/set/getZzs/permission"),
    GetOw("accountBook/set/getOw/permission"),
    CancelFp("accountBook/set/cancelFp/permission")
}
