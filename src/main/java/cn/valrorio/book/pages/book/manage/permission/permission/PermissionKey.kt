/*
 * Enumerates every per-book permission flag a BookPermissionContact can carry. Each entry holds
 * rawName, the field name toRaw uses as the map key for that flag, and an optional short alias.
 * The enum itself holds no logic; it only fixes the set of keys and their two string forms. Adding
 * an entry makes it a valid key for the contact's permissions map at once.
 */
package cn.valrorio.book.pages.book.manage.permission.permission

/**
 * alias defaults to an empty string when an entry gives none.
 */
enum class PermissionKey(val rawName: String, val alias: String = "") {
    AcctClosed("isAcctClosed", "iACd"),
    CarCreate("isCarCreate", "iCC"),
    CreateAssess("isCreateAssess", "iCAs"),
    GetOwnerAssess("isGetOwnerAssess", "iGO"),
    GetAssess("isGetAssess", "iGA"),
    SendAssess("isSendAssess", "iSA"),
    UptStatus("isUptStatus", "iUS"),
    ImgOwnerModify("isImgOwnerModify", "iIOM"),
    ImgModify("isImgModify", "iIM"),
    GetcarModify("isGetcarModify", "iGM"),
    CarModify("isCarModify", "iCM"),
    PersonModify("isPersonModify", "iPEM"),
    PriceOwnerModify("isPriceOwnerModify", "iPrOM"),
    PriceModify("isPriceModify", "iPrM"),
    /**
     * AddOwnerItem, AddItem, AdjustPrice, Uncleared, DailyDelete and CustomItem are the six
     * entries declared without an alias.
     */
    AddOwnerItem("isAddOwnerItem"),
    AddItem("isAddItem"),
    CarOwnerItemModify("isCarOwnerItemModify", "iCOIMo"),
    CarItemModify("isCarItemModify", "iCIMo"),
    CarItemDel("isCarItemDel", "iCIDl"),
    CarDel("isCarDel", "iCDl"),
    AdjustPrice("isAdjustPrice"),
    SyncShopOwner("isSyncShopOwner", "iSSO"),
    CarAuthority("isCarAuthority", "iCAy"),
    CarProfit("isCarProfit", "iCP"),
    CarAlarm("isCarAlarm", "iCA"),
    ManageContract("isManageContract", "mC"),
    Uncleared("isUncleared"),
    UptAppr("isUptAppr", "iUA"),
    DailyCreate("isDailyCreate", "iDC"),
    DailyOwnerGet("isDailyOwnerGet", "iDOG"),
    DailyOwnerUpt("isDailyOwnerUpt", "iDOU"),
    DailyModify("isDailyModify", "iDM"),
    DailyModify2("isDailyModify2", "iDM2"),
    DailyDelete("isDailyDelete"),
    Statistics("isStatistics", "iSs"),
    BookDetails("isBookDetails", "iBD"),
    CustomItem("isCustomItem"),
    RoleModify("isRoleModify", "iRM"),
    AddMember("isAddMember", "iAM"),
    GetDoc("isGetDoc", "iGD"),
    ModifyDoc("isModifyDoc", "iMD"),
    BookBoard("isBookBoard", "iBB"),
    /**
     * These seven Export entries share their names with the seven ExportPermissionType values.
     */
    ExportCar("isExportCar", "iEca"),
    ExportDaily("isExportDaily", "iEda"),
    ExportAppr("isExportAppr", "iEap"),
    ExportInvest("isExportInvest", "iEin"),
    ExportCustomer("isExportCustomer", "iEcu"),
    ExportAttendance("isExportAttendance", "iEat"),
    ExportAssess("isExportAssess", "iEas"),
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
