/*
 * Lists the permission flags a contact can hold. rawName is the map key toRaw writes for each
 * flag, and alias is a second, shorter name.
 */
package cn.valrorio.finance.pages.bookset.manage.permission

/**
 * alias defaults to an empty string, so entries declared without one, such as AddOwnerItem or
 * DailyDelete, have an empty alias.
 */
enum class PermissionKey(val rawName: String, val alias: String = "") {
    CarCreate("isCarCreate", "iCC"),
    AddOwnerItem("isAddOwnerItem"),
    AddItem("isAddItem"),
    ImgOwnerModify("isImgOwnerModify", "iIOM"),
    ImgModify("isImgModify", "iIM"),
    GetcarModify("isGetcarModify","iGM"),
    CarModify("isCarModify", "iCM"),
    CarOwnerItemModify("isCarOwnerItemModify", "iCOIMo"),
    CarItemModify("isCarItemModify", "iCIMo"),
    CarItemDel("isCarItemDel", "iCIDl"),
    CarDel("isCarDel", "iCDl"),
    AdjustPrice("isAdjustPrice"),
    CarAuthority("isCarAuthority", "iCAy"),
    CarProfit("isCarProfit", "iCP"),
    CarAlarm("isCarAlarm", "iCA"),
    Attendance("isAttendance", "iA"),
    ManageContract("isManageContract", "mC"),
    Uncleared("isUncleared"),
    DailyCreate("isDailyCreate", "iDC"),
    DailyModify("isDailyModify","iDM"),
    /**
     * A second daily-modify flag, distinct from DailyModify, with its own raw name and alias.
     */
    DailyModify2("isDailyModify2","iDM2"),
    DailyDelete("isDailyDelete"),
    Statistics("isStatistics", "iSs"),
    BookDetails("isBookDetails", "iBD"),
    CustomItem("isCustomItem"),
    CreateAssess("isCreateAssess", "iCAs"),
    GetOwnerAssess("isGetOwnerAssess", "iGO"),
    GetAssess("isGetAssess", "iGA"),
    SendAssess("isSendAssess", "iSA"),
    AddMember("isAddMember", "iAM"),
    GetDoc("isGetDoc", "iGD"),
    ModifyDoc("isModifyDoc", "iMD"),
    BookBoard("isBookBoard", "iBB"),
    MakeSg("isMakeSg", "iMsg"),
    MakeXs("isMakeXs", "iMxs"),
    MakeZzs("isMakeZzs", "iMzzs"),
    MakeOw("isMakeOw", "iMow"),
    PrintFp("isPrintFp", "iPfp"),
    GetSg("isGetSg", "iGsg"),
    GetXs("isGetXs", "iGxs"),
    GetZzs("isGetZzs", "iGzzs"),
    GetOw("isGetOw", "iGow"),
    CancelFp("isCancelFp", "iCfp")
}
