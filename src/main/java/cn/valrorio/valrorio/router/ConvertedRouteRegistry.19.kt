package cn.valrorio.valrorio.router

// Navigation callbacks used by renderChunk8: they go back (one step or a given number
// of levels) or push a named route with its parameters.
object ConvertedRouteRegistry {

    /**
     * Every NavBack callback here makes one argument-free navBack() call and nothing else. The
     * object holds no state, so calling the same callback twice simply makes two navBack() calls.
     */
    fun renderChunk8NavBack1207(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * The name and params go to RouteActions.pushName untouched: this object adds no defaults,
     * validation or copying, so an empty map or an unknown name is treated however pushName treats
     * it. Every PushName callback in this object has this same body.
     */
    fun renderChunk8PushName1209(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1211(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1213(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1215(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1217(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1219(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1221(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1223(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1225(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1227(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1229(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1231(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1233(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1235(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1237(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1239(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1241(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1243(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1245(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1247(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1249(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1251(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1253(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1255(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1257(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1259(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1261(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1263(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1265(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    /**
     * This is the first of two NavBack callbacks in a row with no PushName between them. Each is
     * still a separate single-step back.
     */
    fun renderChunk8NavBack1267(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1269(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1271(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1273(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1275(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1277(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1279(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1281(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1283(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1285(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1287(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1289(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1291(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * This begins a run of NavBack callbacks, ending at renderChunk8NavBack1307, whose bodies are
     * all the same single navBack() call.
     */
    fun renderChunk8NavBack1293(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1295(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1297(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1299(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1301(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1303(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1305(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1307(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1309(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1311(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1313(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1315(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1317(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1319(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1321(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1323(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1325(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1327(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1329(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1331(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1333(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * The level is passed on exactly as received, with no check here, so a zero, negative or
     * oversized value reaches RouteActions.navBack(level) unchanged and its handling rests
     * entirely there. This is the only callback in this object that goes back by a caller-given
     * number of levels rather than a single step.
     */
    fun renderChunk8NavBackTo1335(actions: RouteActions, level: Int) {
        actions.navBack(level)
    }

    fun renderChunk8PushName1337(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1339(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1341(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1343(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1345(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1347(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1349(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * This is the last callback in the object. Like every other PushName here, it forwards name
     * and params exactly as received.
     */
    fun renderChunk8PushName1351(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

}
