/*
 * Holds a second set of car-permission models and data: role buckets with a numeric id and a name,
 * row configs whose fieldIds give one key per role column, the full list of boolean permission
 * keys, and the set of keys that start granted. viewModifyDependencies turns one pair of all-scope
 * keys and a suffix into four view-to-modify pairs by adding the three scoped role prefixes. The
 * remaining private functions carry no logic of their own. Each one either reads or overwrites the
 * value of a Compose State it is given, or calls one composable and passes its arguments straight
 * through. Nothing here holds mutable state of its own, so any state these functions touch belongs
 * to the caller.
 */
package cn.valrorio.book.pages.book.car.authority

// Role and row models of another version of the page (numericId / name, label / fieldIds / fallback); the page
// reads the ones of AuthorityRoleState.kt and AuthorityRowConfig.kt. Moved here unchanged from Authority.kt, left out of the build.

/** Role bucket with its display name */
data class AuthorityRoleState(
    val numericId: Long = 0,
    val name: String,
    val auth: Map<String, Any> = emptyMap(),
)

/**
 * In every row of authorityRows, fallback equals the last fieldIds entry. fieldIds holds one entry
 * per role column, and its element type also admits null.
 */
data class AuthorityRowConfig(
    val label: String,
    val fieldIds: List<String?>,
    val fallback: String,
    val note: String? = null,
)

// Second copies of the permission key lists and of viewModifyDependencies (the page builds the ones beside
// defaultAuthorityValues and VIEW_MODIFY_DEPENDENCIES); moved here unchanged from Authority.kt.

/**
 * Names of every boolean permission flag for a car. The mixed spellings, such as lowercase
 * getcarPerson beside GetcarInfo, are kept exactly as written, because each string is the key it
 * stands for and a changed spelling names a different flag.
 */
private val AUTH_BOOLEAN_FIELDS = listOf(
    "getBasicInfo",
    "modifyBasicInfo", "modifyCarImg", "coreStaffModifyCarImg", "getcarPersonModifyCarImg", "salePersonModifyCarImg",
    "coreStaffModifyBasicInfo", "coreStaffGetConditionImg", "coreStaffModifyConditionImg",
    "coreStaffGetCertificatesImg", "coreStaffModifyCertificatesImg", "coreStaffModifyDetection",
    "modifyDetection", "coreStaffGetDetection", "getDetection", "getcarPersonGetDetection",
    "salePersonGetDetection", "getcarPersonModifyDetection", "salePersonModifyDetection",
    "getCondition", "modifyCondition", "getCertificates", "modifyCertificates",
    "onlyAllowStaffCost", "getCost", "modifyCost", "delCost", "onlyAllowCoreStaffCost",
    "onlyAllowGetcarPersonCost", "onlyAllowStaffGetOwnerCost", "onlyAllowCoreStaffGetOwnerCost",
    "onlyAllowGetcarPersonGetOwnerCost", "onlyAllowSalePersonGetOwnerCost",
    "onlyAllowStaffGetOwnerSale", "onlyAllowCoreStaffGetOwnerSale",
    "onlyAllowGetcarPersonGetOwnerSale", "onlyAllowSalePersonGetOwnerSale",
    "onlyAllowStaffGetGroupCost", "onlyAllowCoreStaffGetGroupCost",
    "onlyAllowGetcarPersonGetGroupCost", "onlyAllowSalePersonGetGroupCost",
    "onlyAllowStaffGetGroupSale", "onlyAllowCoreStaffGetGroupSale",
    "onlyAllowGetcarPersonGetGroupSale", "onlyAllowSalePersonGetGroupSale",
    "onlyAllowStaffOwnerCost", "onlyAllowCoreStaffOwnerCost",
    "onlyAllowGetcarPersonOwnerCost", "onlyAllowSalePersonOwnerCost",
    "onlyAllowStaffOwnerSale", "onlyAllowCoreStaffOwnerSale",
    "onlyAllowGetcarPersonOwnerSale", "onlyAllowSalePersonOwnerSale",
    "onlyAllowStaffGroupCost", "onlyAllowCoreStaffGroupCost",
    "onlyAllowGetcarPersonGroupCost", "onlyAllowSalePersonGroupCost",
    "onlyAllowStaffGroupSale", "onlyAllowCoreStaffGroupSale",
    "onlyAllowGetcarPersonGroupSale", "onlyAllowSalePersonGroupSale",
    "onlyAllowSalePersonCost", "onlyAllowCoreStaffGetCost",
    "onlyAllowCoreStaffModifyCost", "onlyAllowGetcarPersonModifyCost",
    "onlyAllowSalePersonModifyCost", "onlyAllowCoreStaffDelCost",
    "onlyAllowGetcarPersonDelCost", "onlyAllowSalePersonDelCost",
    "getSaleMoney", "coreStaffGetSaleMoney", "getcarPersonGetSaleMoney", "salePersonGetSaleMoney",
    "onlyAllowStaffSale", "getSale", "modifySale", "delSale",
    "getcarPersonGetCost", "salePersonGetCost", "getcarPersonGetSale", "salePersonGetSale",
    "onlyAllowCoreStaffSale", "onlyAllowGetcarPersonSale", "onlyAllowSalePersonSale",
    "onlyAllowCoreStaffGetSale", "onlyAllowCoreStaffModifySale",
    "onlyAllowGetcarPersonModifySale", "onlyAllowSalePersonModifySale",
    "onlyAllowCoreStaffDelSale", "onlyAllowGetcarPersonDelSale", "onlyAllowSalePersonDelSale",
    "allowSalePersonStaffGetStockcar", "allowGetcarPersonStaffGetStockcar",
    "allowCoreStaffGetStockcar", "allowAllStaffGetStockcar",
    "allowSalePersonStaffGetcar", "allowGetcarPersonStaffGetcar",
    "allowCoreStaffGetcar", "allowAllStaffGetcar",
    "getMaintenance", "modifyMaintenance",
    "coreStaffGetMaintenance", "coreStaffModifyMaintenance",
    "getcarPersonModifyBasicInfo", "salePersonModifyBasicInfo",
    "getcarPersonGetCertificatesImg", "getcarPersonModifyCertificatesImg",
    "salePersonGetCertificatesImg", "salePersonModifyCertificatesImg",
    "getcarPersonGetConditionImg", "salePersonGetConditionImg",
    "getcarPersonModifyConditionImg", "salePersonModifyConditionImg",
    "getcarPersonGetMaintenance", "salePersonGetMaintenance",
    "getcarPersonModifyMaintenance", "salePersonModifyMaintenance",
    "getcarPersonGetGetcarInfo", "salePersonGetGetcarInfo", "coreStaffGetGetcarInfo",
    "getGetcarInfo", "getcarPersonModifyGetcarInfo", "salePersonModifyGetcarInfo",
    "coreStaffModifyGetcarInfo", "modifyGetcarInfo", "getcarPersonGetSaleInfo",
    "salePersonGetSaleInfo", "coreStaffGetSaleInfo", "getSaleInfo",
    "getcarPersonModifySaleInfo", "salePersonModifySaleInfo",
    "coreStaffModifySaleInfo", "modifySaleInfo",
    "getcarPersonGetHeche", "salePersonGetHeche", "coreStaffGetHeche", "getHeche",
    "getcarPersonModifyHeche", "salePersonModifyHeche", "coreStaffModifyHeche", "modifyHeche",
    "delCar", "onlyAllowCoreStaffDelCar", "onlyAllowSalePersonDelCar", "onlyAllowGetcarPersonDelCar",
    "modifyPrice", "onlyAllowCoreStaffModifyPrice", "onlyAllowGetcarPersonModifyPrice",
    "onlyAllowSalePersonModifyPrice",
    "modifyPerson", "coreStaffModifyPerson", "getcarPersonModifyPerson", "salePersonModifyPerson",
    "tosold", "onlyAllowCoreStaffTosold", "onlyAllowGetcarPersonTosold", "onlyAllowSalePersonTosold",
    "transferFee"
)

/**
 * Flags named here start out granted. Deleting, tosold, modifyCost, modifySale and most price and
 * person rights are deliberately left out.
 */
private val DEFAULT_TRUE_FIELDS = setOf(
    "getBasicInfo",
    "allowAllStaffGetStockcar", "allowCoreStaffGetStockcar",
    "allowSalePersonStaffGetStockcar", "allowGetcarPersonStaffGetStockcar",
    "allowAllStaffGetcar", "allowCoreStaffGetcar", "allowSalePersonStaffGetcar",
    "allowGetcarPersonStaffGetcar",
    "modifyBasicInfo", "coreStaffModifyBasicInfo", "getcarPersonModifyBasicInfo",
    "salePersonModifyBasicInfo", "modifyCarImg", "coreStaffModifyCarImg",
    "getcarPersonModifyCarImg", "salePersonModifyCarImg",
    "getcarPersonGetCertificatesImg", "getcarPersonModifyCertificatesImg",
    "getcarPersonGetConditionImg", "getcarPersonModifyConditionImg",
    "getcarPersonGetGetcarInfo", "getcarPersonModifyGetcarInfo",
    "salePersonGetSaleInfo", "salePersonModifySaleInfo",
    "getDetection", "coreStaffGetDetection",
    "getcarPersonGetDetection", "salePersonGetDetection", "getcarPersonModifyDetection",
    "getSaleMoney", "coreStaffGetSaleMoney",
    "getcarPersonGetSaleMoney", "salePersonGetSaleMoney",
    "getMaintenance", "coreStaffGetMaintenance",
    "getcarPersonGetMaintenance", "salePersonGetMaintenance",
    "modifyMaintenance", "coreStaffModifyMaintenance",
    "getcarPersonModifyMaintenance", "salePersonModifyMaintenance",
    "onlyAllowStaffCost", "onlyAllowCoreStaffCost", "onlyAllowGetcarPersonCost", "onlyAllowSalePersonCost",
    "onlyAllowStaffGetOwnerCost", "onlyAllowCoreStaffGetOwnerCost",
    "onlyAllowGetcarPersonGetOwnerCost", "onlyAllowSalePersonGetOwnerCost",
    "onlyAllowStaffGetGroupCost", "onlyAllowCoreStaffGetGroupCost",
    "onlyAllowGetcarPersonGetGroupCost", "onlyAllowSalePersonGetGroupCost",
    "onlyAllowStaffSale", "onlyAllowCoreStaffSale", "onlyAllowGetcarPersonSale", "onlyAllowSalePersonSale",
    "onlyAllowStaffGetOwnerSale", "onlyAllowCoreStaffGetOwnerSale",
    "onlyAllowGetcarPersonGetOwnerSale", "onlyAllowSalePersonGetOwnerSale",
    "onlyAllowStaffGetGroupSale", "onlyAllowCoreStaffGetGroupSale",
    "onlyAllowGetcarPersonGetGroupSale", "onlyAllowSalePersonGetGroupSale",
    "getcarPersonGetHeche", "getcarPersonModifyHeche",
    "onlyAllowGetcarPersonModifyPrice",
    "getcarPersonModifyPerson"
)

// 构造查看/修改字段的依赖对，修改后缀默认与查看后缀相同。
private fun viewModifyDependencies(
    allView: String,
    allModify: String,
    scopedViewSuffix: String,
    scopedModifySuffix: String = scopedViewSuffix
): List<ViewModifyDependency> {
    // Always returns exactly four pairs, in a fixed order: the all-scope pair, then core staff,
    // getcar person and sale person. For example, ("getMaintenance", "modifyMaintenance",
    // "Maintenance") gives getMaintenance→modifyMaintenance,
    // coreStaffGetMaintenance→coreStaffModifyMaintenance,
    // getcarPersonGetMaintenance→getcarPersonModifyMaintenance and
    // salePersonGetMaintenance→salePersonModifyMaintenance.
    return buildList {
        // The all-scope keys are used verbatim with no prefix, so the caller must pass complete
        // key names.
        add(ViewModifyDependency(allView, allModify))
        // Each scoped key is built by plain concatenation. The result must match an
        // AUTH_BOOLEAN_FIELDS entry character for character. If the suffix is misspelled, the
        // result is simply a different string and nothing reports it.
        add(ViewModifyDependency("coreStaffGet$scopedViewSuffix", "coreStaffModify$scopedModifySuffix"))
        // The prefix starts with a lowercase g ("getcarPerson"), matching the spelling of the keys
        // in AUTH_BOOLEAN_FIELDS.
        add(ViewModifyDependency("getcarPersonGet$scopedViewSuffix", "getcarPersonModify$scopedModifySuffix"))
        // The view key always comes first and the modify key second, in the same order as the
        // parameters.
        add(ViewModifyDependency("salePersonGet$scopedViewSuffix", "salePersonModify$scopedModifySuffix"))
    }
}

// Call-form pieces of another version (carInfo / goBack / onToAuthorizeDfs, roleOptions / checkStatus ...) that
// nothing calls; moved here unchanged from AuthorityKt.kt.

private fun cashbookCarAuthorityPageBuilderLambda19(state: State<() -> Unit>): () -> Unit = state.value

/**
 * Reads the state at call time, so each call returns whatever function the state holds at that
 * moment, not one captured earlier.
 */
private fun cashbookCarAuthorityPageBuilderLambda20(state: State<(String, Map<String, Any>) -> Unit>): (String, Map<String, Any>) -> Unit = state.value

/**
 * The caller owns the state. This function only writes the given route state into it.
 */
private fun cashbookCarAuthorityPageBuilderLambda29(
    state: MutableState<AuthorityRouteState?>,
    routeState: AuthorityRouteState
) {
    // Replaces the whole value rather than mutating the one already there.
    state.value = routeState
}

/**
 * A null map is accepted and stored as null.
 */
private fun cashbookCarAuthorityPageBuilderLambda32(state: MutableState<Map<String, Any>?>, map: Map<String, Any>?) {
    // Replaces the whole map reference; the map passed in is not copied.
    state.value = map
}

/**
 * Replaces the role list as a whole. The list is swapped, not edited in place.
 */
private fun cashbookCarAuthorityPageBuilderLambda35(
    state: MutableState<List<AuthorityRoleState>>,
    list: List<AuthorityRoleState>
) {
    // The new list is stored by reference.
    state.value = list
}

/**
 * Its body is identical to the function above: the whole list is replaced.
 */
private fun cashbookCarAuthorityPageBuilderLambda38(
    state: MutableState<List<AuthorityRoleState>>,
    list: List<AuthorityRoleState>
) {
    // The new list is stored by reference.
    state.value = list
}

/**
 * Calls Authority with the same car map and callbacks it receives, changing none of them.
 */
@Composable
private fun authorityLambda4(
    map: Map<String, Any>,
    function: () -> Unit,
    function1: (String, Map<String, Any>) -> Unit
) {
    // Named arguments bind the map to carInfo and the two callbacks to goBack and
    // onToAuthorizeDfs.
    Authority(
        carInfo = map,
        goBack = function,
        onToAuthorizeDfs = function1
    )
}

/**
 * Forwards every argument to AuthorityBottomBar unchanged.
 */
@Composable
private fun authorityBottomBarLambda105(
    s: String,
    z: Boolean,
    z1: Boolean,
    function: () -> Unit,
    function1: () -> Unit
) {
    // The arguments are positional, so their order must follow AuthorityBottomBar's parameter
    // order. The two Booleans share a type, as do the two callbacks, so swapping either pair would
    // still compile.
    AuthorityBottomBar(
        s,
        z,
        z1,
        function,
        function1
    )
}

/**
 * Forwards every argument to AuthorityButton unchanged.
 */
@Composable
private fun authorityButtonLambda109(
    s: String,
    z: Boolean,
    z1: Boolean,
    i: Int,
    modifier: Modifier,
    function: () -> Unit
) {
    // The arguments are positional. z and z1 are both Boolean, so swapping them would compile
    // silently.
    AuthorityButton(s, z, z1, i, modifier, function)
}

/**
 * The caller supplies the ScrollState, so the header scrolls with whatever else shares that state.
 */
@Composable
private fun authorityHeaderLambda87(
    list: List<AuthorityRoleState>,
    state: ScrollState,
    function: () -> Unit
) {
    // Named arguments map the list to roleOptions, the scroll state to horizontalScrollState and
    // the callback to onBackClick.
    AuthorityHeader(
        roleOptions = list,
        horizontalScrollState = state,
        onBackClick = function
    )
}

/**
 * Calls AuthorityPage with the same three arguments it receives.
 */
@Composable
private fun authorityPageLambda9(
    map: Map<String, Any>,
    function: () -> Unit,
    function1: (String, Map<String, Any>) -> Unit
) {
    // Named arguments bind each value to its parameter by name, so their order here does not
    // matter.
    AuthorityPage(
        carInfo = map,
        goBack = function,
        onToAuthorizeDfs = function1
    )
}

/**
 * Passes one row config together with the role list and the status map to AuthorityPermissionRow.
 */
@Composable
private fun authorityPermissionRowLambda99(
    config: AuthorityRowConfig,
    z: Boolean,
    list: List<AuthorityRoleState>,
    map: Map<String, Any>,
    z1: Boolean,
    function: (Int, String) -> Unit
) {
    // Named arguments pin z to isGroupRow and z1 to canEdit, so these two Booleans cannot be mixed
    // up. onToggle receives an Int and a String.
    AuthorityPermissionRow(
        config = config,
        isGroupRow = z,
        roleOptions = list,
        checkStatus = map,
        canEdit = z1,
        onToggle = function
    )
}

/**
 * Passes the row config list on to AuthorityTitleColumn unchanged.
 */
@Composable
private fun authorityTitleColumnLambda92(list: List<AuthorityRowConfig>) {
    // Positional call with a single argument.
    AuthorityTitleColumn(list)
}

/**
 * Calls BookCarAuthorityAuthorityPage with the same three arguments it receives.
 */
@Composable
private fun bookCarAuthorityAuthorityPageLambda14(
    map: Map<String, Any>,
    function: () -> Unit,
    function1: (String, Map<String, Any>) -> Unit
) {
    // Named arguments keep the car map and both callbacks bound to the right parameters.
    BookCarAuthorityAuthorityPage(
        carInfo = map,
        goBack = function,
        onToAuthorizeDfs = function1
    )
}

/**
 * Like the other page calls, but it also passes a Modifier through.
 */
@Composable
private fun cashbookCarAuthorityPageBuilderLambda78(
    map: Map<String, Any>,
    modifier: Modifier,
    function: () -> Unit,
    function1: (String, Map<String, Any>) -> Unit
) {
    // The modifier is forwarded as received; this function adds nothing to it.
    CashbookCarAuthorityPageBuilder(
        carInfo = map,
        modifier = modifier,
        goBack = function,
        onToAuthorizeDfs = function1
    )
}

/**
 * Forwards two Booleans, a Dp size and a callback to ToggleCell.
 */
@Composable
private fun toggleCellLambda103(
    z: Boolean,
    z1: Boolean,
    f: Dp,
    function: () -> Unit
) {
    // The arguments are positional, so z and z1 must stay in ToggleCell's parameter order.
    ToggleCell(z, z1, f, function)
}
