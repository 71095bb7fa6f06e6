package cn.valrorio.valrorio.router

// Small route handlers that either go back or push a named route with its params
// onto a RouteActions target.
object ConvertedRouteRegistry {

    /**
     * Every handler in this object is private and holds no state, so it can only be reached from
     * inside ConvertedRouteRegistry. Each one makes exactly one call on the RouteActions it is
     * given. Renaming one only affects references within this object.
     */
    private fun renderChunk1Lambda318Lambda317(
        actions: RouteActions,
    ) {
        // This handler reads nothing but the target, so it behaves the same on every call. Whether
        // going back from the first screen does anything is left entirely to navBack.
        actions.navBack()
    }

    /**
     * The name and params arrive here and are passed to pushName unchanged, with no check,
     * trimming or copying. An empty name, an empty map or duplicate-looking keys reach pushName
     * exactly as the caller built them. Any validation has to happen inside pushName or before
     * this call.
     */
    private fun renderChunk1Lambda320Lambda319(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        // The argument order is name first, then params, matching the parameter order of this
        // handler. Swapping them would not compile, because the types differ.
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda322Lambda321(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * Like every push handler here, this one keeps no reference to params after the call. If the
     * caller changes a mutable map later, this handler neither guards against that nor depends on
     * it.
     */
    private fun renderChunk1Lambda324Lambda323(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda326Lambda325(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda328Lambda327(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda330Lambda329(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda332Lambda331(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda334Lambda333(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda336Lambda335(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda338Lambda337(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda340Lambda339(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    /**
     * An exception thrown by navBack is not caught here and passes straight to whoever invoked the
     * handler.
     */
    private fun renderChunk1Lambda342Lambda341(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * Any exception thrown by pushName, for example for an unknown name, passes to the caller
     * unchanged. Nothing in this object catches or records it.
     */
    private fun renderChunk1Lambda344Lambda343(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda346Lambda345(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda348Lambda347(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    /**
     * Two back-only handlers follow each other here, unlike the usual back/push alternation.
     * Nothing ties a back handler to the push handler next to it, so any one of them can be
     * changed or removed without touching its neighbour.
     */
    private fun renderChunk1Lambda350Lambda349(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda352Lambda351(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda354Lambda353(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda356Lambda355(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda358Lambda357(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda360Lambda359(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * This starts a run of consecutive back-only handlers. They are identical in body, yet each is
     * a separate member, so changing one leaves the others as they are.
     */
    private fun renderChunk1Lambda362Lambda361(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda364Lambda363(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda366Lambda365(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda368Lambda367(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda370Lambda369(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda372Lambda371(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda374Lambda373(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda376Lambda375(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda378Lambda377(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda380Lambda379(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda382Lambda381(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda384Lambda383(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda386Lambda385(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda388Lambda387(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda390Lambda389(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda392Lambda391(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda394Lambda393(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda396Lambda395(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda398Lambda397(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda400Lambda399(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda402Lambda401(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda404Lambda403(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * This is the longest run of back-only handlers in the object. Merging them into one function
     * would also mean updating every internal reference to the names being removed.
     */
    private fun renderChunk1Lambda406Lambda405(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda408Lambda407(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda410Lambda409(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda412Lambda411(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda414Lambda413(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda416Lambda415(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda418Lambda417(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * The params map is forwarded as a read-only Map view. That stops this code from changing it,
     * but it does not make the map immutable for whoever created it.
     */
    private fun renderChunk1Lambda420Lambda419(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda422Lambda421(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda424Lambda423(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda426Lambda425(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda428Lambda427(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda430Lambda429(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda432Lambda431(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda434Lambda433(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda436Lambda435(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda438Lambda437(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * The handler returns Unit whatever pushName does, so any result pushName might produce is
     * dropped at this point.
     */
    private fun renderChunk1Lambda440Lambda439(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda442Lambda441(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda444Lambda443(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda446Lambda445(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda448Lambda447(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda450Lambda449(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda452Lambda451(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    /**
     * Declaration order inside an object has no effect in Kotlin, so this handler sitting ahead of
     * the 454/453 pair changes nothing about how either is resolved or called. Renumbering or
     * sorting these members is a pure layout change.
     */
    private fun renderChunk1Lambda456Lambda455(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * The numeric suffix carries no behaviour. This pair can be moved back after 456/455 without
     * any effect, because handlers are looked up by name and never by position.
     */
    private fun renderChunk1Lambda454Lambda453(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda458Lambda457(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda460Lambda459(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda462Lambda461(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * Handlers with the same signature are interchangeable in behaviour. The only thing that
     * separates them is the name under which they are referenced.
     */
    private fun renderChunk1Lambda464Lambda463(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda466Lambda465(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda468Lambda467(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda470Lambda469(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda472Lambda471(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda474Lambda473(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda476Lambda475(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda478Lambda477(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda480Lambda479(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda482Lambda481(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda484Lambda483(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda486Lambda485(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda488Lambda487(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda490Lambda489(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda492Lambda491(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda494Lambda493(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda496Lambda495(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda498Lambda497(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda500Lambda499(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

    /**
     * This is the last back handler. It has the same single navBack call and no return value, so
     * callers cannot tell here whether the back step succeeded.
     */
    private fun renderChunk1Lambda502Lambda501(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * This is the last push handler. Like the others, it adds no default params and no route
     * prefix, so the name must already be in the form pushName expects.
     */
    private fun renderChunk1Lambda504Lambda503(
        actions: RouteActions,
        name: String,
        params: Map<String, String>,
    ) {
        actions.pushName(name, params)
    }

}
