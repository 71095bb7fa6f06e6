/*
 * Picks the screen to show for a BookRouteId and wires that screen's navigation callbacks to a
 * RouteActions instance. render reads string arguments from ctx.args. When a required argument is
 * absent it returns without drawing anything. Otherwise it calls the matching screen with ctx, the
 * arguments and lambdas. Each lambda calls a one-line private top-level forwarder that calls
 * actions.navBack(), actions.navBack(n) or actions.pushName(name, params). The actions passed to
 * render is therefore captured by the callbacks and used only when a screen fires them, not while
 * render runs. BookRouteRenderHelpers holds the same forwarding shapes as internal members that
 * accept untyped maps.
 */
package cn.valrorio.valrorio.router

// Each function either navigates back or pushes a named route with its parameters.
object BookRouteRenderHelpers {

    /**
     * Holds no state of its own. The only effect is the navBack call on the RouteActions passed
     * in, so the caller picks which navigation is popped by the instance it hands over.
     */
    internal fun renderNavBack0(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * Forwards name and params unchanged, with no check. params is typed Map<*, *>, so any map can
     * be passed here, while the private forwarders used by render accept only Map<String, String>.
     */
    internal fun renderPushName2(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    /**
     * Same body as renderNavBack0. The numeric suffix is the only thing that tells the back
     * helpers apart.
     */
    internal fun renderNavBack4(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * Same body as renderPushName2. No validation happens at this layer, so an empty map or any
     * name string reaches pushName as given.
     */
    internal fun renderPushName6(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    /**
     * Another back forwarder. Every back member in this object calls the no-argument navBack,
     * never the overload that takes a count.
     */
    internal fun renderNavBack8(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * Push forwarders keep the parameter order actions, name, params, matching the order pushName
     * is called with.
     */
    internal fun renderPushName10(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack12(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName14(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack16(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName18(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack20(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName22(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack24(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName26(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack28(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName30(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack32(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName34(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack36(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * Each member is internal, so it can be called from anywhere in the same module, unlike the
     * private forwarders at the end of the file.
     */
    internal fun renderPushName38(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack40(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName42(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack44(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName46(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack48(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName50(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack52(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName54(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack56(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName58(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack60(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName62(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack64(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName66(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack68(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName70(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack72(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName74(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack76(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName78(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack80(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName82(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    /**
     * From here two back helpers sit next to each other (84 and 86), so back and push members stop
     * alternating by position. Match helpers by name, not by where they sit.
     */
    internal fun renderNavBack84(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * Same body as renderNavBack84. Two members with identical bodies and different names let
     * callers bind distinct function references.
     */
    internal fun renderNavBack86(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName88(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack90(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName92(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack94(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName96(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack98(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName100(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack102(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName104(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack106(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName108(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack110(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName112(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack114(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName116(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack118(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName120(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack122(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName124(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack126(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName128(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack130(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName132(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack134(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName136(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack138(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName140(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack142(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName144(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack146(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName148(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack150(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName152(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack154(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName156(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    /**
     * Two push helpers follow one another here (156 and 158), which restores the even pairing of
     * back and push after the two adjacent back helpers above.
     */
    internal fun renderPushName158(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack160(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName162(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack164(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName166(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack168(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName170(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack172(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName174(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack176(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName178(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack180(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName182(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack184(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName186(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack188(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName190(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack192(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName194(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack196(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName198(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack200(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName202(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack204(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName206(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack208(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName210(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack212(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * Last member of the object. A new helper needs a suffix not already used, because Kotlin
     * rejects two members with the same name and parameter types.
     */
    internal fun renderPushName214(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }
}

// BookRouteRegistry renders the screen for a route id. The helpers below are
// the route actions its render code hands out as callbacks: each one either
// goes back one screen, goes back a given number of screens, or pushes a
// named route with its parameters.
object BookRouteRegistry {
    /**
     * Runs exactly one branch per call, chosen by id. A branch that needs an argument reads it
     * from ctx.args and uses an elvis return when it is absent. That return leaves render itself,
     * so nothing is shown for that call.
     */
    fun render(id: BookRouteId, ctx: RouteContext, actions: RouteActions) {
        // when is used as a statement and ends in an else branch. A new BookRouteId value
        // therefore compiles without touching this block and shows the placeholder until it gets
        // its own branch.
        when (id) {
            // Splash receives neither ctx nor callbacks, so this branch gives it no way to call
            // back into actions.
            BookRouteId.Splash -> {
                SplashScreen()
            }
            // Home receives only ctx. No back or push lambda is built for it here.
            BookRouteId.Home -> {
                TabsHomeScreen(ctx = ctx)
            }
            BookRouteId.BookDetail -> {
                // The elvis return exits render entirely. Example: args holding "bookId" to "42"
                // shows BookDetailScreen with bookId "42", while args without that key show
                // nothing for this route.
                val bookId = ctx.args["bookId"] ?: return
                BookDetailScreen(
                    ctx = ctx,
                    bookId = bookId,
                    onBack = { navBack216(actions) },
                    onOpenUrl = { name, params -> pushName218(actions, name, params) },
                )
            }
            BookRouteId.Reader -> {
                // bookId is required here as in BookDetail, while chapterId and fontSize below are
                // optional.
                val bookId = ctx.args["bookId"] ?: return
                // orEmpty turns a missing chapterId into an empty string rather than stopping the
                // render. ReaderScreen therefore always gets a non-null value and must handle the
                // empty case itself.
                val chapterId = ctx.args["chapterId"].orEmpty()
                // fontSize stays nullable and is passed through as read, so any default is left to
                // ReaderScreen.
                val fontSize = ctx.args["fontSize"]
                ReaderScreen(
                    bookId = bookId,
                    chapterId = chapterId,
                    fontSize = fontSize,
                    onBack = { navBack220(actions) },
                    onOpenUrl = { name, params -> pushName222(actions, name, params) },
                )
            }
            BookRouteId.Login -> {
                // redirect is optional. A null is handed to LoginScreen instead of triggering an
                // early return.
                val redirect = ctx.args["redirect"]
                LoginScreen(
                    redirect = redirect,
                    onBack = { navBack224(actions) },
                    onOpenUrl = { name, params -> pushName226(actions, name, params) },
                )
            }
            BookRouteId.Forget -> {
                // ForgetPassword gets only the two callbacks and reads nothing from ctx.
                ForgetPassword(
                    onBack = { navBack228(actions) },
                    onOpenUrl = { name, params -> pushName230(actions, name, params) },
                )
            }
            BookRouteId.Register -> {
                RegisterScreen(
                    onBack = { navBack232(actions) },
                    onOpenUrl = { name, params -> pushName234(actions, name, params) },
                )
            }
            BookRouteId.Recharge -> {
                RechargeScreen(
                    onBack = { navBack236(actions) },
                    onOpenUrl = { name, params -> pushName238(actions, name, params) },
                )
            }
            BookRouteId.RechargeProduct -> {
                // product is required. Without it render returns before RechargeProductScreen is
                // called.
                val product = ctx.args["product"] ?: return
                RechargeProductScreen(
                    product = product,
                    onBack = { navBack240(actions) },
                    onOpenUrl = { name, params -> pushName242(actions, name, params) },
                )
            }
            BookRouteId.PaymentSuccess -> {
                PaymentSuccessScreen(
                    onBack = { navBack244(actions) },
                    onOpenUrl = { name, params -> pushName246(actions, name, params) },
                )
            }
            BookRouteId.RechargeContactMethods -> {
                RechargeContactMethodsScreen(
                    onBack = { navBack248(actions) },
                    onOpenUrl = { name, params -> pushName250(actions, name, params) },
                )
            }
            BookRouteId.Vip -> {
                VipScreen(
                    onBack = { navBack252(actions) },
                    onOpenUrl = { name, params -> pushName254(actions, name, params) },
                )
            }
            BookRouteId.BookrackInfo -> {
                val bookId = ctx.args["bookId"] ?: return
                // This is the only branch that passes onBack but no onOpenUrl, so this screen has
                // no pushName path from here. forMobile is read inline and may be null.
                BookrackInfoScreen(
                    bookId = bookId,
                    forMobile = ctx.args["forMobile"],
                    onBack = { navBack256(actions) },
                )
            }
            BookRouteId.Message -> {
                MessageScreen(
                    ctx = ctx,
                    onBack = { navBack258(actions) },
                    onOpenUrl = { name, params -> pushName260(actions, name, params) },
                )
            }
            BookRouteId.ChatRoom -> {
                // otherId is required. The chat room is not shown when the key is missing.
                val otherId = ctx.args["otherId"] ?: return
                ChatRoomScreen(
                    otherId = otherId,
                    onBack = { navBack262(actions) },
                    onOpenUrl = { name, params -> pushName264(actions, name, params) },
                )
            }
            BookRouteId.SystemMessageList -> {
                SystemMessageListScreen(
                    onBack = { navBack266(actions) },
                    onOpenUrl = { name, params -> pushName268(actions, name, params) },
                )
            }
            BookRouteId.SystemMessageDetail -> {
                // list is required and read as a single string from the same ctx.args map that
                // every other branch reads.
                val list = ctx.args["list"] ?: return
                // This is one of three screens that also receive onBackBy, which pops a given
                // count of entries through navBackBy272 instead of a single one.
                SystemMessageDetailScreen(
                    ctx = ctx,
                    list = list,
                    onBack = { navBack270(actions) },
                    onBackBy = { n -> navBackBy272(actions, n) },
                    onOpenUrl = { name, params -> pushName274(actions, name, params) },
                )
            }
            BookRouteId.Search -> {
                SearchScreen(
                    onBack = { navBack276(actions) },
                    onOpenUrl = { name, params -> pushName278(actions, name, params) },
                )
            }
            BookRouteId.Bookrack -> {
                BookrackScreen(
                    onBack = { navBack280(actions) },
                    onOpenUrl = { name, params -> pushName282(actions, name, params) },
                )
            }
            BookRouteId.BookrackManage -> {
                BookrackManageScreen(
                    onBack = { navBack284(actions) },
                    onOpenUrl = { name, params -> pushName286(actions, name, params) },
                )
            }
            BookRouteId.Private -> {
                // Private also receives onBackBy, forwarded through navBackBy290 with the count
                // unchanged.
                PrivateScreen(
                    ctx = ctx,
                    onBack = { navBack288(actions) },
                    onBackBy = { n -> navBackBy290(actions, n) },
                    onOpenUrl = { name, params -> pushName292(actions, name, params) },
                )
            }
            BookRouteId.Rank -> {
                RankScreen(
                    ctx = ctx,
                    onBack = { navBack294(actions) },
                    onOpenUrl = { name, params -> pushName296(actions, name, params) },
                )
            }
            BookRouteId.RankGrid -> {
                RankGridScreen(
                    onBack = { navBack298(actions) },
                    onOpenUrl = { name, params -> pushName300(actions, name, params) },
                )
            }
            BookRouteId.RankList -> {
                RankListScreen(
                    ctx = ctx,
                    onBack = { navBack302(actions) },
                    onOpenUrl = { name, params -> pushName304(actions, name, params) },
                )
            }
            BookRouteId.Recommend -> {
                RecommendScreen(
                    ctx = ctx,
                    onBack = { navBack306(actions) },
                    onOpenUrl = { name, params -> pushName308(actions, name, params) },
                )
            }
            BookRouteId.Single -> {
                SingleScreen(
                    ctx = ctx,
                    onBack = { navBack310(actions) },
                    onOpenUrl = { name, params -> pushName312(actions, name, params) },
                )
            }
            BookRouteId.SingleList -> {
                SingleListScreen(
                    ctx = ctx,
                    onBack = { navBack314(actions) },
                    onOpenUrl = { name, params -> pushName316(actions, name, params) },
                )
            }
            BookRouteId.Profile -> {
                ProfileScreen(
                    onBack = { navBack318(actions) },
                    onOpenUrl = { name, params -> pushName320(actions, name, params) },
                )
            }
            BookRouteId.SystemSetting -> {
                SystemSettingScreen(
                    ctx = ctx,
                    onBack = { navBack322(actions) },
                    onOpenUrl = { name, params -> pushName324(actions, name, params) },
                )
            }
            BookRouteId.Text -> {
                // Both Text arguments fall back to empty strings when missing. This route
                // therefore never returns early and always shows TextPage.
                val custom = ctx.args["custom"].orEmpty()
                val title = ctx.args["title"].orEmpty()
                TextPage(
                    custom = custom,
                    title = title,
                    onBack = { navBack326(actions) },
                    onOpenUrl = { name, params -> pushName328(actions, name, params) },
                )
            }
            BookRouteId.MyDownload -> {
                MyDownloadScreen(
                    ctx = ctx,
                    onBack = { navBack330(actions) },
                    onOpenUrl = { name, params -> pushName332(actions, name, params) },
                )
            }
            BookRouteId.MyComment -> {
                MyCommentScreen(
                    ctx = ctx,
                    onBack = { navBack334(actions) },
                    onOpenUrl = { name, params -> pushName336(actions, name, params) },
                )
            }
            BookRouteId.MyComics -> {
                // The MyComics id shows MyCollectionScreen, so the route id and the screen name
                // differ.
                MyCollectionScreen(
                    ctx = ctx,
                    onBack = { navBack338(actions) },
                    onOpenUrl = { name, params -> pushName340(actions, name, params) },
                )
            }
            BookRouteId.MyAccountSecurity -> {
                MyAccountSecurityScreen(
                    ctx = ctx,
                    onBack = { navBack342(actions) },
                    onOpenUrl = { name, params -> pushName344(actions, name, params) },
                )
            }
            BookRouteId.MyBrowsingRecord -> {
                MyBrowsingRecordScreen(
                    ctx = ctx,
                    onBack = { navBack346(actions) },
                    onOpenUrl = { name, params -> pushName348(actions, name, params) },
                )
            }
            BookRouteId.MyAutomaticTicket -> {
                MyAutomaticTicketScreen(
                    ctx = ctx,
                    onBack = { navBack350(actions) },
                    onOpenUrl = { name, params -> pushName352(actions, name, params) },
                )
            }
            BookRouteId.MyVipPrivilege -> {
                MyVipPrivilegeScreen(
                    ctx = ctx,
                    onBack = { navBack354(actions) },
                    onOpenUrl = { name, params -> pushName356(actions, name, params) },
                )
            }
            BookRouteId.MyVipLevel -> {
                MyVipLevelScreen(
                    ctx = ctx,
                    onBack = { navBack358(actions) },
                    onOpenUrl = { name, params -> pushName360(actions, name, params) },
                )
            }
            BookRouteId.MyCheckIn -> {
                MyCheckInScreen(
                    ctx = ctx,
                    onBack = { navBack362(actions) },
                    onOpenUrl = { name, params -> pushName364(actions, name, params) },
                )
            }
            BookRouteId.MyMonthlyBuy -> {
                MyMonthlyBuyScreen(
                    ctx = ctx,
                    onBack = { navBack366(actions) },
                    onOpenUrl = { name, params -> pushName368(actions, name, params) },
                )
            }
            BookRouteId.MyInviteFriends -> {
                MyInviteFriendsScreen(
                    ctx = ctx,
                    onBack = { navBack370(actions) },
                    onOpenUrl = { name, params -> pushName372(actions, name, params) },
                )
            }
            BookRouteId.MyAiChat -> {
                // Here the back helper carries the higher suffix (376) and the push helper the
                // lower (374), the reverse of the other branches. Each helper still does what its
                // name says.
                MyAiChatScreen(
                    ctx = ctx,
                    onBack = { navBack376(actions) },
                    onOpenUrl = { name, params -> pushName374(actions, name, params) },
                )
            }
            BookRouteId.MyFeedback -> {
                MyFeedbackScreen(
                    ctx = ctx,
                    onBack = { navBack378(actions) },
                    onOpenUrl = { name, params -> pushName380(actions, name, params) },
                )
            }
            BookRouteId.MyPromoCode -> {
                // MyPromoCode is the third screen with onBackBy. Its count n goes straight to
                // navBackBy384.
                MyPromoCodeScreen(
                    ctx = ctx,
                    onBack = { navBack382(actions) },
                    onBackBy = { n -> navBackBy384(actions, n) },
                    onOpenUrl = { name, params -> pushName386(actions, name, params) },
                )
            }
            BookRouteId.MyPurchaseRecords -> {
                // No ctx is passed here, unlike most of the neighbouring My screens. MyModifyPwd
                // below is built the same way.
                MyPurchaseRecordsScreen(
                    onBack = { navBack388(actions) },
                    onOpenUrl = { name, params -> pushName390(actions, name, params) },
                )
            }
            BookRouteId.CreateDynamicNew -> {
                CreateDynamicNewScreen(
                    onBack = { navBack392(actions) },
                    onOpenUrl = { name, params -> pushName394(actions, name, params) },
                )
            }
            BookRouteId.Square -> {
                SquareScreen(
                    onBack = { navBack396(actions) },
                    onOpenUrl = { name, params -> pushName398(actions, name, params) },
                )
            }
            BookRouteId.MySetting -> {
                MySettingScreen(
                    ctx = ctx,
                    onBack = { navBack400(actions) },
                    onOpenUrl = { name, params -> pushName402(actions, name, params) },
                )
            }
            BookRouteId.MyModifyPwd -> {
                MyModifyPwdScreen(
                    onBack = { navBack404(actions) },
                    onOpenUrl = { name, params -> pushName406(actions, name, params) },
                )
            }
            BookRouteId.MyInfo -> {
                MyInfoScreen(
                    ctx = ctx,
                    onBack = { navBack408(actions) },
                    onOpenUrl = { name, params -> pushName410(actions, name, params) },
                )
            }
            BookRouteId.MyConsumptionRecords -> {
                MyConsumptionRecordsScreen(
                    ctx = ctx,
                    onBack = { navBack412(actions) },
                    onOpenUrl = { name, params -> pushName414(actions, name, params) },
                )
            }
            BookRouteId.MyVipWelfare -> {
                MyVipWelfareScreen(
                    ctx = ctx,
                    onBack = { navBack416(actions) },
                    onOpenUrl = { name, params -> pushName418(actions, name, params) },
                )
            }
            BookRouteId.MyAuthorOSS -> {
                MyAuthorOSSScreen(
                    ctx = ctx,
                    onBack = { navBack420(actions) },
                    onOpenUrl = { name, params -> pushName422(actions, name, params) },
                )
            }
            BookRouteId.MyVipUserCenter -> {
                MyVipUserCenterScreen(
                    ctx = ctx,
                    onBack = { navBack424(actions) },
                    onOpenUrl = { name, params -> pushName426(actions, name, params) },
                )
            }
            // Last explicit branch. Any id not matched above falls to the else branch, which shows
            // PlaceholderScreen labelled with id.name.
            BookRouteId.MyBookComment -> {
                MyBookCommentScreen(
                    ctx = ctx,
                    onBack = { navBack428(actions) },
                    onOpenUrl = { name, params -> pushName430(actions, name, params) },
                )
            }
            else -> {
                // Routes without a screen of their own show a placeholder
                PlaceholderScreen(routeName = id.name)
            }
        }
    }
}

/**
 * Back action for BookDetail. Like every forwarder below, it is private to this file and reached
 * only from inside a lambda built in render.
 */
private fun navBack216(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for BookDetail. The screen's onOpenUrl must supply params usable as Map<String,
 * String> for this call to compile.
 */
private fun pushName218(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for Reader, used only after Reader's required bookId was found.
 */
private fun navBack220(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for Reader. name and params pass through unchanged.
 */
private fun pushName222(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for Login. It pops one entry whatever redirect held.
 */
private fun navBack224(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for Login.
 */
private fun pushName226(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for ForgetPassword, the screen bound to the Forget id.
 */
private fun navBack228(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for ForgetPassword.
 */
private fun pushName230(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for Register.
 */
private fun navBack232(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for Register.
 */
private fun pushName234(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for Recharge.
 */
private fun navBack236(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for Recharge.
 */
private fun pushName238(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for RechargeProduct, only reachable when product was present.
 */
private fun navBack240(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for RechargeProduct.
 */
private fun pushName242(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for PaymentSuccess.
 */
private fun navBack244(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for PaymentSuccess.
 */
private fun pushName246(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for RechargeContactMethods.
 */
private fun navBack248(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for RechargeContactMethods.
 */
private fun pushName250(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for Vip.
 */
private fun navBack252(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for Vip.
 */
private fun pushName254(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for BookrackInfo. That screen gets no open action, so no push forwarder is paired
 * with this one.
 */
private fun navBack256(actions: RouteActions) {
    actions.navBack()
}

/**
 * Back action for Message.
 */
private fun navBack258(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for Message.
 */
private fun pushName260(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for ChatRoom.
 */
private fun navBack262(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for ChatRoom.
 */
private fun pushName264(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for SystemMessageList.
 */
private fun navBack266(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for SystemMessageList.
 */
private fun pushName268(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Single-step back action for SystemMessageDetail, alongside the counted one below.
 */
private fun navBack270(actions: RouteActions) {
    actions.navBack()
}

/**
 * Calls the navBack overload that takes an Int. i is not checked here, so 0 or a negative value
 * reaches navBack exactly as the screen passed it.
 */
private fun navBackBy272(actions: RouteActions, i: Int) {
    actions.navBack(i)
}

/**
 * Open action for SystemMessageDetail.
 */
private fun pushName274(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for Search.
 */
private fun navBack276(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for Search.
 */
private fun pushName278(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for Bookrack.
 */
private fun navBack280(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for Bookrack.
 */
private fun pushName282(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for BookrackManage.
 */
private fun navBack284(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for BookrackManage.
 */
private fun pushName286(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Single-step back action for Private.
 */
private fun navBack288(actions: RouteActions) {
    actions.navBack()
}

/**
 * Counted back action for Private. Like navBackBy272, it passes i to navBack unchanged.
 */
private fun navBackBy290(actions: RouteActions, i: Int) {
    actions.navBack(i)
}

/**
 * Open action for Private.
 */
private fun pushName292(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for Rank.
 */
private fun navBack294(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for Rank.
 */
private fun pushName296(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for RankGrid.
 */
private fun navBack298(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for RankGrid.
 */
private fun pushName300(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for RankList.
 */
private fun navBack302(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for RankList.
 */
private fun pushName304(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for Recommend.
 */
private fun navBack306(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for Recommend.
 */
private fun pushName308(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for Single.
 */
private fun navBack310(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for Single.
 */
private fun pushName312(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for SingleList.
 */
private fun navBack314(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for SingleList.
 */
private fun pushName316(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for Profile.
 */
private fun navBack318(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for Profile.
 */
private fun pushName320(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for SystemSetting.
 */
private fun navBack322(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for SystemSetting.
 */
private fun pushName324(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for Text. The Text route never returns early, so this is bound on every Text render.
 */
private fun navBack326(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for Text.
 */
private fun pushName328(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyDownload.
 */
private fun navBack330(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyDownload.
 */
private fun pushName332(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyComment.
 */
private fun navBack334(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyComment.
 */
private fun pushName336(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for the MyComics route, which shows MyCollectionScreen.
 */
private fun navBack338(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for the MyComics route.
 */
private fun pushName340(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyAccountSecurity.
 */
private fun navBack342(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyAccountSecurity.
 */
private fun pushName344(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyBrowsingRecord.
 */
private fun navBack346(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyBrowsingRecord.
 */
private fun pushName348(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyAutomaticTicket.
 */
private fun navBack350(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyAutomaticTicket.
 */
private fun pushName352(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyVipPrivilege.
 */
private fun navBack354(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyVipPrivilege.
 */
private fun pushName356(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyVipLevel.
 */
private fun navBack358(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyVipLevel.
 */
private fun pushName360(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyCheckIn.
 */
private fun navBack362(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyCheckIn.
 */
private fun pushName364(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyMonthlyBuy.
 */
private fun navBack366(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyMonthlyBuy.
 */
private fun pushName368(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyInviteFriends.
 */
private fun navBack370(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyInviteFriends.
 */
private fun pushName372(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyAiChat. It is declared before pushName374 although its number is higher,
 * matching the swapped pair used in that branch.
 */
private fun navBack376(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyAiChat.
 */
private fun pushName374(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyFeedback.
 */
private fun navBack378(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyFeedback.
 */
private fun pushName380(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Single-step back action for MyPromoCode.
 */
private fun navBack382(actions: RouteActions) {
    actions.navBack()
}

/**
 * Counted back action for MyPromoCode. i reaches navBack unchanged, as in the other two counted
 * forwarders.
 */
private fun navBackBy384(actions: RouteActions, i: Int) {
    actions.navBack(i)
}

/**
 * Open action for MyPromoCode.
 */
private fun pushName386(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyPurchaseRecords.
 */
private fun navBack388(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyPurchaseRecords.
 */
private fun pushName390(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for CreateDynamicNew.
 */
private fun navBack392(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for CreateDynamicNew.
 */
private fun pushName394(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for Square.
 */
private fun navBack396(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for Square.
 */
private fun pushName398(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MySetting.
 */
private fun navBack400(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MySetting.
 */
private fun pushName402(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyModifyPwd.
 */
private fun navBack404(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyModifyPwd.
 */
private fun pushName406(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyInfo.
 */
private fun navBack408(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyInfo.
 */
private fun pushName410(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyConsumptionRecords.
 */
private fun navBack412(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyConsumptionRecords.
 */
private fun pushName414(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyVipWelfare.
 */
private fun navBack416(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyVipWelfare.
 */
private fun pushName418(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyAuthorOSS.
 */
private fun navBack420(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyAuthorOSS.
 */
private fun pushName422(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyVipUserCenter.
 */
private fun navBack424(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyVipUserCenter.
 */
private fun pushName426(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}

/**
 * Back action for MyBookComment, the last explicit branch in render.
 */
private fun navBack428(actions: RouteActions) {
    actions.navBack()
}

/**
 * Open action for MyBookComment. A new branch in render needs its own forwarders with fresh
 * suffixes, because top-level private functions in one file cannot share a name and signature.
 */
private fun pushName430(actions: RouteActions, name: String, params: Map<String, String>) {
    actions.pushName(name, params)
}
