// The work of the stand-in server (see StandInServer): an in-memory record store driven by the shape of the app's
// paths, <module>/<verb>/<thing> (also <module>/<verbThing> and <module>/<thing>/<verb>), plus the few paths that need
// their own logic: the code sign-in, the session check, VIP status and orders (always unpaid unless a test's own call
// says otherwise).
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

final class Api {
    private static final Set<String> CREATE =
        Set.of("add", "create", "crt", "apply", "publish", "save", "insert", "submit", "upload", "report", "copy");
    private static final Set<String> UPDATE = Set.of("modify", "edit", "update", "upt", "set", "change", "bind",
        "open", "close", "read", "handle", "sort", "move", "rescind", "reset", "hide", "favorite", "select", "exit", "rein");
    private static final Set<String> DELETE = Set.of("delete", "del", "remove", "cancel", "unbind");
    private static final Set<String> READ = Set.of("get", "query", "search", "list", "detail", "info", "look", "find", "check");
    private static final List<String> PAGE_KEYS = List.of("pageIndex", "page", "pageNum", "pageNo", "currentPage", "current");
    private static final List<String> SIZE_KEYS = List.of("pageSize", "size", "limit", "rows");
    private static final List<String> WORD_KEYS = List.of("search", "keyword", "key", "searchVal", "searchKey", "kw", "word");
    private static final List<String> SCOPE_KEYS = List.of("bookId", "storeId", "bsId");
    private static final Set<String> TRANSPORT_KEYS = Set.of("native", "isNative", "version");
    // The plain names a change of one field sends its value under (stores/modify/shopPrice: price;
    // stores/modify/hallPriceType: priceType).
    private static final List<String> VALUE_KEYS = List.of("price", "money", "priceType");
    // Where the app names a collection's id otherwise than <thing>Id.
    private static final Map<String, String> ID_NAMES =
        Map.of("accountBook", "bookId", "stores", "storeId", "finance:bookset", "bsId", "user", "userId", "msg:chat", "mid",
            "msg:service", "mid", "stores:bill", "sbId",
            // An investment record is a bill (billId), as the daily bills are.
            "bill:account/invest", "billId");
    // Things that are another thing's records, seen through a status where one is given (bill/get/stock,
    // bill/search/sold ...; a chat or service chat sent, a clue's comment saved, the pending applications to join a book
    // or shop listed, a member added to a book or shop, a book's or another shop's car shared into a shop).
    private static final Map<String, String[]> VIEWS = Map.ofEntries(
        Map.entry("bill:stock", new String[] {"bill", "saleStatus", "库存"}),
        Map.entry("bill:sold", new String[] {"bill", "saleStatus", "已售"}),
        Map.entry("bill:statistic/stock", new String[] {"bill", "saleStatus", "库存"}),
        Map.entry("bill:statistic/sold", new String[] {"bill", "saleStatus", "已售"}),
        Map.entry("bill:statistic/all", new String[] {"bill", null, null}),
        Map.entry("bill:statistic/complex", new String[] {"bill", null, null}),
        Map.entry("msg:send/chat", new String[] {"msg:chat", null, null}),
        Map.entry("msg:send/service", new String[] {"msg:service", null, null}),
        Map.entry("citywide:comment/clue", new String[] {"citywide:clueComment", null, null}),
        Map.entry("accountBook:apply", new String[] {"accountBook:join", "status", "待审批"}),
        Map.entry("stores:apply", new String[] {"stores:join", "status", "待审批"}),
        Map.entry("accountBook:member", new String[] {"accountBook:contact", null, null}),
        Map.entry("stores:member", new String[] {"stores:contact", null, null}),
        Map.entry("stores:share/book/bill", new String[] {"stores:bill", null, null}),
        Map.entry("stores:share/store/bill", new String[] {"stores:bill", null, null}),
        // The orders a module's unified order made (smsBuy/get/orders: the records page's list).
        Map.entry("smsBuy:order", new String[] {"order", "module", "smsBuy"}),
        Map.entry("contractBuy:order", new String[] {"order", "module", "contractBuy"}),
        Map.entry("maintainBuy:order", new String[] {"order", "module", "maintainBuy"}),
        // A company auth submitted (corp/applyInfo) is one of the user's corps (corp/getCorps).
        Map.entry("corp:info", new String[] {"corp", null, null}),
        // The investment records saved (v3/bill/account/invest/add) are the ones the statistics list and sum
        // (v3/stat/account/invest/list, /data).
        Map.entry("stat:account/invest", new String[] {"bill:account/invest", null, null}));
    // Status words in the names of counts (approvalCount, pendingCount, soldCount).
    private static final Map<String, String[]> STATUS_WORDS = Map.of(
        "approval", new String[] {"status", "待审批"}, "pending", new String[] {"status", "待审批"},
        "waiting", new String[] {"status", "待审批"}, "askoff", new String[] {"status", "待审批"},
        "sold", new String[] {"saleStatus", "已售"}, "stock", new String[] {"saleStatus", "库存"});
    // Who belongs to a book, finance book or shop: its table, the table of its members, the id name that joins them.
    private static final String[][] MEMBERS = {{"accountBook", "accountBook:contact", "bookId"},
        {"finance:bookset", "finance:member", "bsId"}, {"stores", "stores:contact", "storeId"}};
    // A book member's rights as the book record carries them (Book, BookPermissionService): all for a book's creator and
    // 管理员, else those switched on for the member (is<Right>; getStatistics is isStatistics).
    private static final List<String> BOOK_RIGHTS = List.of("acctClosed", "addItem", "addMember", "addOwnerItem",
        "adjustPrice", "annualInspection", "attendanceStatus", "bookDetails", "cancelFp", "carAlarm", "carAuthority",
        "carCreate", "carDel", "carItemDel", "carItemModify", "carModify", "carOwnerItemModify", "carProfit",
        "commercialInsurance", "compulsoryInsurance", "contractCustom", "contractModel1", "contractModel2", "contractModel3",
        "createAssess", "customItem", "customerApprover", "customerDel", "customerFail", "customerSearch", "dailyCreate",
        "dailyDelete", "dailyModify", "dailyModify2", "dailyOwnerGet", "dailyOwnerUpt", "detectSort", "exportAppr",
        "exportAssess", "exportAttendance", "exportCar", "exportCustomer", "exportDaily", "exportInvest", "getAssess",
        "getCustomer", "getDoc", "getMycustomer", "getOw", "getOwnerAssess", "getSg", "getStatistics", "getXs", "getZzs",
        "getcarModify", "imgModify", "imgOwnerModify", "living", "makeOw", "makeSg", "makeXs", "makeZzs", "manageContract",
        "memberProfit", "modifyDoc", "packagesCheck", "packagesDistribute", "personModify", "priceModify",
        "priceOwnerModify", "printFp", "procedureMat", "roleModify", "sendAssess", "showChuru", "syncShopOwner",
        "uncleared", "uptAppr", "uptStatus", "useContract");
    // The permission pages' paths (and types) whose right is named otherwise (Permission.kt toggleConfig).
    private static final Map<String, String> RIGHT_NAMES = Map.of("assess1", "CreateAssess", "assess2", "GetAssess",
        "assess3", "GetOwnerAssess", "assess4", "SendAssess", "contract6", "ManageContract", "board", "BookBoard",
        "detail", "BookDetails", "alarm", "CarAlarm");
    // Lists of what every user published, whose userId is the reader's, not the publisher's (the trade's wholesale list).
    private static final Set<String> SHARED_LISTS = Set.of("wholesale/get/cars", "wholesale/search/cars");
    // Lists the callers read as an object ({list, <things>, total ...}) although they send no paging.
    private static final Set<String> OBJECT_LISTS = Set.of("accountBook/get/contacts", "bookRole/get",
        "bill/getBills/byIds", "stores/get/contacts", "finance/member/get", "finance/bookset/get", "finance/subject/get",
        // A shop's custom price tag designs, which the share-car page reads as data.list.
        "shop/poster/design/list");
    // A car's detection as it starts (detection.json beside this class): its sections under each key (skeleton, facade ...).
    private static final JSONObject DETECTION = resource("detection.json");

    private final Map<String, LinkedHashMap<Long, JSONObject>> tables = new HashMap<>();
    private final Map<String, JSONObject> trash = new HashMap<>();
    private final Map<String, JSONObject> settings = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    // What was used of each package (module#bookId, else module#userId: the scope left() counts by), taken off what it left.
    private final Map<String, Integer> used = new HashMap<>();
    // The chats that a user deleted with their conversation (userId#id): gone from that user's list and history only.
    private final Set<String> hiddenChats = new HashSet<>();
    private final Random random = new Random();
    // One run of ids for every server of a JVM: as with a real server an id is never given twice, so the app's per-bill
    // services (kept by billId for the process) never meet an id that an earlier server gave.
    private static long lastId = 1000;
    // The files the server keeps (other/make/qrcode's, upload/img's), which StandInServer serves at <baseUrl>files/<name>.
    private final Map<String, byte[]> files = new HashMap<>();
    // The tables of the catalogue's car models (car/get, car/get/truck, motor/getChexing), which vin/query reads.
    private final List<String> modelTables = new ArrayList<>();
    String baseUrl = "";

    Api() {
        loadCatalogue();
    }

    /** The catalogues the server starts with (catalogue.json beside this class): the car-system picker's brands (by
     *  letter), series (by maker) and models of each tab, and the items the payment pages list, kept as records of the
     *  tables their paths read, so that the brand, series, model, option and item answers are worked out from them. */
    private void loadCatalogue() {
        JSONObject catalogue = resource("catalogue.json");
        List<Map.Entry<String, JSONObject>> kept = new ArrayList<>();
        for (Object each : catalogue.getJSONArray("cars")) {
            JSONObject kind = (JSONObject) each;
            List<String> paths = kind.getJSONArray("paths").toJavaList(String.class);
            modelTables.add(parse(paths.get(2)).table());
            Map<String, JSONArray> letters = new java.util.TreeMap<>();
            for (Object b : kind.getJSONArray("brands")) {
                JSONObject brand = copy((JSONObject) b);
                JSONArray series = (JSONArray) brand.remove("series");
                letters.computeIfAbsent(brand.getString("letter"), letter -> new JSONArray()).add(brand);
                Map<String, JSONArray> makers = new LinkedHashMap<>();
                for (Object s : series) {
                    JSONObject one = copy((JSONObject) s);
                    for (Object model : (JSONArray) one.remove("models")) {
                        JSONObject car = copy((JSONObject) model);
                        for (String key : List.of("cheXiId", "cheXi")) car.putIfAbsent(key, one.get(key));
                        for (String key : List.of("pinpaiId", "pinpai", "wmi")) car.putIfAbsent(key, brand.get(key));
                        kept.add(Map.entry(paths.get(2), car));
                    }
                    makers.computeIfAbsent(one.getString("changShang"), maker -> new JSONArray()).add(one);
                }
                makers.forEach((maker, list) -> kept.add(Map.entry(paths.get(1),
                    new JSONObject(new LinkedHashMap<>(Map.of("pinpaiId", brand.get("pinpaiId"), "changShang", maker, "seriesList", list))))));
            }
            letters.forEach((letter, list) -> kept.add(Map.entry(paths.get(0), new JSONObject(new LinkedHashMap<>(Map.of("letter", letter, "data", list))))));
        }
        catalogue.getJSONObject("items").forEach((path, items) ->
            ((JSONArray) items).forEach(item -> kept.add(Map.entry(path, copy((JSONObject) item)))));
        // Kept last first: a table is listed newest first, so each lists in the file's order.
        Collections.reverse(kept);
        for (Map.Entry<String, JSONObject> entry : kept) {
            JSONObject record = entry.getValue();
            record.putIfAbsent("id", ++lastId);
            table(parse(entry.getKey()).table()).put(record.getLongValue("id"), record);
        }
    }

    private record Route(String path, String module, String verb, String thing, boolean plural, boolean count,
                         boolean stats, boolean token) {
        String table() {
            String key = thing.isEmpty() ? module : module + ":" + thing;
            return VIEWS.containsKey(key) ? VIEWS.get(key)[0] : key;
        }

        String idName() {
            String key = table();
            if (ID_NAMES.containsKey(key)) return ID_NAMES.get(key);
            String name = key.substring(key.lastIndexOf(key.contains("/") ? '/' : ':') + 1);
            return singular(name) + "Id";
        }

        String[] view() {
            return VIEWS.get(thing.isEmpty() ? module : module + ":" + thing);
        }
    }

    synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    synchronized void setVipStatus(long userId, String status) {
        JSONObject user = table("user").get(userId);
        if (user == null) throw new IllegalArgumentException("no user " + userId);
        user.getJSONObject("vip").put("status", status);
        user.put("vipStatus", status);
    }

    synchronized void markPaid(long orderId) {
        JSONObject order = table("order").get(orderId);
        if (order == null) throw new IllegalArgumentException("no order " + orderId);
        order.put("paid", true);
        order.put("status", "已支付");
        long target = order.getLongValue("target") > 0 ? order.getLongValue("target") : order.getLongValue("userId");
        if ("vip".equals(order.getString("module")) && table("user").containsKey(target)) setVipStatus(target, "已开通");
    }

    synchronized JSONObject call(String rawPath, JSONObject params) {
        try {
            return answer(parse(rawPath), params);
        } catch (IllegalArgumentException unknown) {
            return fail(400, unknown.getMessage());
        }
    }

    private JSONObject answer(Route route, JSONObject params) {
        String path = route.path();
        switch (path) {
            case "code/get": return sendCode(params);
            case "user/login": return login(params, true);
            case "user/login/reset/pwd": return login(params, false);
            case "user/autoLogin": return autoLogin(params);
            case "huawei/user/login": return fail(400, "一键登录不可用，请使用验证码登录");
            case "user/check/sessionId": return checkSession(params);
            case "app/system/config": return ok(settingsOf("app", params));
            case "user/get/vip": return ok(userOf(params).getJSONObject("vip"));
            case "user/check/vipStatus": return ok(!"已过期".equals(vipStatusOf(userOf(params))));
            case "user/check/vipStatus2": return ok(!"已过期".equals(vipStatusOf(ownerOf(params))));
            case "user/check/ifAuthSuccess":
                return "已实名".equals(userOf(params).getJSONObject("identity").getString("status"))
                    ? ok(true) : fail(400, "未实名认证");
            // The notices a user turned off (user/set/ignore/msg keeps them on the user: ignore, a JSON array's text), as a list.
            case "user/get/ignore/msg": return ok(JSONArray.parseArray(String.valueOf(userOf(params).getOrDefault("ignore", "[]"))));
            // An account deleted with the code sent to its phone (user/delete/account: userId, code, reason) is gone.
            case "user/delete/account": {
                JSONObject user = userOf(params);
                if (!String.valueOf(params.get("code")).equals(codes.get(user.getString("phone")))) return fail(400, "验证码错误或已失效");
                codes.remove(user.getString("phone"));
                table("user").remove(user.getLongValue("userId"));
                return ok(true);
            }
            case "car/get": case "car/get/truck": case "motor/getChexing": return ok(carModels(route, params));
            // A chat (or a service chat's message) is kept as the row it carries, its id as mid; a recall takes it back.
            case "msg/send/chat": case "msg/send/service": return ok(create(route, chatOf(params)));
            case "msg/repeal/chat": case "msg/repeal/service": return delete(parse(path.replace("repeal", "delete")), params);
            case "msg/get/msgs": return ok(page(route, params, chatList(route, params)));
            // A chat row's id is the other user's (chatList): deleting it deletes the conversation for this user.
            case "msg/delete/msg": {
                List<JSONObject> chats = table("msg").containsKey(idOf(params, "msgId")) ? List.of() : conversation(params);
                if (chats.isEmpty()) break;
                chats.forEach(chat -> hiddenChats.add(params.getLongValue("userId") + "#" + chat.getLongValue("id")));
                return ok(true);
            }
            // Reading a chat row (id: the other user's) reads the chats that user sent this one; reading a message row
            // zeroes its count.
            case "msg/read/msg": {
                JSONObject row = table("msg").get(idOf(params, "msgId"));
                if (row != null) row.put("count", 0);
                else conversation(params).stream().filter(c -> same(c.get("targetId"), params.get("userId")))
                    .forEach(c -> c.put("read", true));
                return ok(true);
            }
            // The message search (msg/search/msgs: keyword) looks in the user's chat list: the rows whose user's name or text
            // holds the word, and the conversations with a chat whose text holds it.
            case "msg/search/msgs": {
                String word = String.valueOf(params.getOrDefault("keyword", "")).trim();
                return ok(page(route, params, chatList(parse("msg/get/msgs"), params).stream().filter(row -> mentions(row, word)
                    || "聊天".equals(row.getString("type")) && conversation(new JSONObject(Map.of("userId", params.get("userId"), "id", row.get("id"))))
                        .stream().anyMatch(chat -> String.valueOf(JSONObject.toJSONString(chat.get("msg"))).contains(word)))
                    .collect(Collectors.toList())));
            }
            // The user's unread: the counts of the rows of their chat list.
            case "msg/get/noReadCount":
                return ok(chatList(parse("msg/get/msgs"), params).stream().mapToInt(r -> r.getIntValue("count")).sum());
            case "msg/get/msgDetails":
                if ("聊天".equals(params.getString("type"))) return ok(page(route, params, conversation(params)));
                // A service chat (客服, 咨询客服): the messages sent under its serviceId (id).
                if (String.valueOf(params.getString("type")).endsWith("客服")) {
                    JSONObject wanted = new JSONObject(Map.of("serviceId", params.getOrDefault("id", "")));
                    return ok(page(route, params, filter(parse("msg/get/service"), wanted)));
                }
                break;
            // A clue's comments, saved and listed by the clue's id (id), whoever wrote them.
            case "citywide/comment/clue": params.put("clueId", params.remove("id")); break;
            case "citywide/get/clueComment":
                return ok(page(route, params, filter(route, new JSONObject(Map.of("clueId", params.getOrDefault("id", ""))))));
            // A shop's posters as the poster pages read them, in categories; a favourite switches and answers the
            // poster's new state, which its status reads.
            case "stores/get/posters": return ok(posterCategories(route, params));
            case "stores/favorite/poster": {
                JSONObject poster = find(route, params);
                if (poster == null) return fail(400, "记录不存在");
                poster.put("isFavorite", !poster.getBooleanValue("isFavorite"));
                return ok(poster.getBooleanValue("isFavorite"));
            }
            case "stores/get/poster/status": return read(parse("stores/get/poster"), params);
            // The shops a user's SMS leaves out and the books their contracts may be used in, each saved whole (smsBuy/set/omits,
            // contract/set/settings: omits), read back as that list.
            case "smsBuy/get/omits": return ok(settingsOf("smsBuy", params).getOrDefault("omits", List.of()));
            case "contract/get/settings": return ok(settingsOf("contract", params).getOrDefault("omits", List.of()));
            // The user's coins: those their coin records gave (coin/get/records: allCoin) less those they used
            // (coin/get/useRecords: coin).
            case "coin/getCoin": {
                Object user = params.get("userId");
                double gained = table("coin:record").values().stream().filter(r -> same(r.get("userId"), user)).mapToDouble(r -> r.getDoubleValue("allCoin")).sum();
                double used = table("coin:useRecord").values().stream().filter(r -> same(r.get("userId"), user)).mapToDouble(r -> r.getDoubleValue("coin")).sum();
                return ok((long) (gained - used));
            }
            // A prize tab's wheel read with no id (prize/wheel/get: userId, shopId, type): the shop's latest wheel of the kind
            // asked for, type being the prizeType it was saved with (prize/wheel/add).
            case "prize/wheel/get": {
                if (idOf(params, "wheelId") != null) break;
                JSONObject wanted = new JSONObject(Map.of("shopId", params.getOrDefault("shopId", ""), "prizeType", params.getOrDefault("type", "")));
                List<JSONObject> wheels = filter(route, wanted);
                return ok(wheels.isEmpty() ? new JSONObject() : wheels.get(0));
            }
            // A member's right switched on the popularize permission page (userId: the member, storeId) turns over the flag
            // that page reads on the shop's member record (isRanklist, isPopularize).
            case "stores/set/ranklist/permission": case "stores/set/popularize/permission": {
                String flag = route.thing().startsWith("ranklist") ? "isRanklist" : "isPopularize";
                JSONObject member = firstWith("stores:contact", "storeId", params.get("storeId"), "userId", params.get("userId"));
                if (member == null) return fail(400, "成员不存在");
                member.put(flag, !member.getBooleanValue(flag));
                return ok(true);
            }
            // A part of the shop's custom introduce saved (index: title1, title2, text1, text2, frontText, endText in that
            // order) is kept on the shop under that part's name, which the share pages read (stores/get/customIntroduce).
            case "stores/set/customIntroduce": {
                List<String> parts = List.of("title1", "title2", "text1", "text2", "frontText", "endText");
                JSONObject shop = table("stores").get(idOf(params, "storeId"));
                int index = params.getIntValue("index");
                if (shop == null || index < 0 || index >= parts.size()) return fail(400, "记录不存在");
                shop.put(parts.get(index), params.get("text"));
                return ok(true);
            }
            // A car's detection (bill/get/detectionInfo: billId) is the car with its sections, which start as detection.json's
            // (each part's items unchecked); 重新检测 (bill/clears/detectionInfo) takes the results off, so they start again.
            case "bill/get/detectionInfo": case "zhongyunchuang/get/detectionInfo": {
                JSONObject car = table("bill").get(longOf(params, "billId"));
                if (car == null) break;
                return ok(shown("bill", detectionOf(car)));
            }
            case "bill/clears/detectionInfo": case "zhongyunchuang/clears/detectionInfo": {
                JSONObject car = table("bill").get(longOf(params, "billId"));
                if (car == null) return fail(400, "记录不存在");
                DETECTION.keySet().forEach(car::remove);
                return ok(true);
            }
            // A part's detection result (bill/modify/detectionItem: billId, type 骨架 / 外观 ..., item) takes that part's place
            // (by name) in the car's detection, the sections that bill/get/detectionInfo reads off the car (skeleton ...).
            case "bill/modify/detectionItem": case "zhongyunchuang/modify/detectionItem": {
                JSONObject car = table("bill").get(longOf(params, "billId"));
                String key = Map.of("骨架", "skeleton", "外观", "facade", "内饰", "interior", "泡水车", "water", "火烧车", "fire",
                    "重要部件", "iptpart", "电气设备", "electrical", "启动路试", "roadtest").get(params.getString("type"));
                JSONObject item = params.getJSONObject("item");
                if (car == null || key == null || item == null) return fail(400, "记录不存在");
                JSONArray sections = detectionOf(car).getJSONArray(key);
                for (Object section : sections == null ? new JSONArray() : sections) {
                    JSONArray items = section instanceof JSONObject ? ((JSONObject) section).getJSONArray("items") : null;
                    for (int i = 0; items != null && i < items.size(); i++) {
                        if (same(items.getJSONObject(i).get("name"), item.get("name"))) items.set(i, item);
                    }
                }
                return ok(true);
            }
            // A report generated from the car's detection (bill/generate/detectionReport: billId, type, detectionPerson) is
            // kept as one of the car's reports (bill/get/detectionReportList) with the detection's sections as they are now,
            // its own reportId, number, time and token, by which bill/get/detectionReport reads it back.
            case "bill/generate/detectionReport": {
                JSONObject car = table("bill").get(longOf(params, "billId"));
                if (car == null) return fail(400, "记录不存在");
                JSONObject report = create(parse("bill/add/detectionReport"), params);
                detectionOf(car).forEach((key, value) -> {
                    if (DETECTION.containsKey(key) && !key.equals("_")) report.put(key, JSON.parseArray(JSON.toJSONString(value)));
                });
                JSONObject person = params.getJSONObject("detectionPerson");
                report.put("detectionPerson", person == null ? "" : person.getString("name"));
                report.fluentPut("reportId", report.get("id")).fluentPut("number", String.valueOf(report.get("id"))).fluentPut("time", report.get("createTime"));
                report.put("token", UUID.randomUUID().toString().replace("-", ""));
                return ok(report);
            }
            case "bill/get/detectionReport": {
                JSONObject report = params.get("token") == null ? null : table("bill:detectionReport").values().stream()
                    .filter(r -> same(r.get("token"), params.get("token"))).findFirst().orElse(null);
                if (report == null) break;
                return ok(report);
            }
            // The joint purchasers named before in a book (bill/get/hecheHistory: bookId): the names of the entries its
            // joint purchases saved (bill/add/heche, bill/modify/heche: hecheList), each once.
            case "bill/get/hecheHistory":
                return ok(table("bill:heche").values().stream().filter(r -> same(r.get("bookId"), params.get("bookId")))
                    .flatMap(r -> r.getJSONArray("hecheList") == null ? java.util.stream.Stream.empty() : r.getJSONArray("hecheList").stream())
                    .map(h -> h instanceof JSONObject ? ((JSONObject) h).getJSONObject("hechePerson") : null)
                    .filter(Objects::nonNull).map(p -> p.getString("name")).filter(n -> n != null && !n.isBlank())
                    .distinct().collect(Collectors.toList()));
            // A joint purchase added to a car (bill/add/heche: billId, hecheList of one entry) is kept as above and joins
            // the car's hecheList under its own hecheId, which the car's page reads back (bill/get/detail).
            case "bill/add/heche": {
                JSONObject kept = create(route, params);
                JSONObject car = table("bill").get(longOf(params, "billId"));
                JSONArray entries = kept.getJSONArray("hecheList");
                if (car == null || entries == null) return ok(kept);
                JSONArray list = car.getJSONArray("hecheList") == null ? new JSONArray() : car.getJSONArray("hecheList");
                entries.stream().filter(h -> h instanceof JSONObject).forEach(h -> list.add(((JSONObject) h).fluentPut("hecheId", ++lastId)));
                car.put("hecheList", list);
                return ok(kept);
            }
            // A car's bill as the export page reads it (bill/get/export/data: billId): the car's fields, under the page's
            // names where the bill's differ (vin, firstImg, motorGearbox, pinpai: the catalogue brand of its carId; chexing:
            // its carSystem), and its costs (costList), sales (saleList) and the profit they leave, each {money, items}.
            case "bill/get/export/data": {
                JSONObject car = table("bill").get(longOf(params, "billId"));
                if (car == null) return fail(400, "记录不存在");
                JSONObject bill = copy(car);
                JSONObject model = modelTables.stream().flatMap(t -> table(t).values().stream())
                    .filter(m -> same(m.get("cheXingId"), car.get("carId"))).findFirst().orElse(new JSONObject());
                bill.put("pinpai", model.getString("pinpai") == null ? "" : model.getString("pinpai"));
                bill.put("chexing", car.getString("carSystem"));
                bill.put("vin", car.getString("carVIN"));
                JSONObject image = car.getJSONObject("carImage");
                bill.put("firstImg", image == null ? "" : image.getString("first"));
                bill.put("motorGearbox", java.util.stream.Stream.of(car.getString("carMotor"), car.getString("carGearbox"))
                    .filter(s -> s != null && !s.isBlank()).collect(Collectors.joining("/")));
                double[] money = new double[2];
                String[][] names = {{"costList", "costName", "costAmount", "payer", "payDate", "costTime"},
                    {"saleList", "saleName", "saleAmount", "payee", "receiptDate", "saleTime"}};
                for (int i = 0; i < 2; i++) {
                    JSONArray items = new JSONArray();
                    JSONArray list = car.getJSONArray(names[i][0]);
                    for (Object each : list == null ? new JSONArray() : list) {
                        JSONObject item = (JSONObject) each;
                        JSONObject all = item.getJSONObject("allMoney");
                        double amount = item.getDoubleValue(names[i][2]) != 0 || all == null ? item.getDoubleValue(names[i][2])
                            : all.getDoubleValue("value");
                        JSONObject person = item.getJSONObject(names[i][3]);
                        String date = item.getString(names[i][4]);
                        items.add(new JSONObject(new LinkedHashMap<>(Map.of("name", String.valueOf(item.getOrDefault(names[i][1], "")),
                            "money", amount, names[i][3], person == null || person.getString("name") == null ? "" : person.getString("name"),
                            "date", date == null || date.isBlank() ? String.valueOf(item.getOrDefault(names[i][5], "")) : date))));
                        money[i] += amount;
                    }
                    bill.put(i == 0 ? "cost" : "sale", new JSONObject(new LinkedHashMap<>(Map.of("money", money[i], "items", items))));
                }
                bill.put("profit", new JSONObject(new LinkedHashMap<>(Map.of("money", money[1] - money[0], "items", new JSONArray()))));
                return ok(bill);
            }
            // A VIN checked (vin/check: vin) is taken when it has the form of one: 17 letters and digits, no I, O or Q.
            case "vin/check":
                return ok(Map.of("result", String.valueOf(params.get("vin")).trim().toUpperCase().matches("[A-HJ-NPR-Z0-9]{17}")));
            // A note shared (accountBook/share/notepad: the note, shareExpiresTime) is answered as a share is, its link
            // (link); the user's last share expiry (accountBook/get/lastShareExpires) is the one of the user's latest share.
            case "accountBook/share/notepad": {
                JSONObject share = share(route, params);
                share.put("link", share.get("href"));
                return ok(share);
            }
            case "accountBook/get/lastShareExpires":
                return ok(table("accountBook:share/notepad").values().stream().filter(r -> same(r.get("userId"), params.get("userId")))
                    .map(r -> r.getString("shareExpiresTime")).filter(e -> e != null && !e.isBlank()).reduce((a, b) -> b).orElse(""));
            // A shop's prize SMS log (prize/sms/log, no verb in its path) is read as a list of the records held.
            case "prize/sms/log": return read(parse("prize/get/sms/logs"), params);
            // The share video's music list (stores/video/bgm, no verb in its path) is read as a list of the records held.
            case "stores/video/bgm": return read(parse("stores/get/video/bgms"), params);
            case "stores/share/book/bill": case "stores/share/store/bill": return ok(shareCars(route, params));
            case "stores/get": return ok(memberOf(params.getLongValue("userId"), MEMBERS[2]));
            // The user's books (accountBook/get), one of them (accountBook/getBook: bookId) and a book just created, each
            // with the user's role and the rights it grants (withRights).
            case "accountBook/get": return ok(memberOf(params.getLongValue("userId"), MEMBERS[0]));
            case "accountBook/getBook": {
                JSONObject book = table("accountBook").get(longOf(params, "bookId"));
                if (book == null) break;
                return ok(withRights(shown("accountBook", book), params.getLongValue("userId")));
            }
            case "accountBook/create": return ok(withRights(copy(create(route, params)), params.getLongValue("userId")));
            // What is left of a package (bought, paid by markPaid only): a book's queries (carMaintain/get/bookPkg,
            // maintainRecord/get/bookPkg, batteryReport/pay/getBookPkg: bookId), a user's SMS and contracts; a paid query's
            // checks (carMaintain/check, maintainRecord/check and their check/vin) pass only while some is left.
            case "carMaintain/get/bookPkg":
                return ok(new JSONObject(Map.of("bookId", params.getLongValue("bookId"), "count", left("maintainBuy", "maintainBuy/get/items", params))));
            case "maintainRecord/get/bookPkg":
                return ok(new JSONObject(Map.of("bookId", params.getLongValue("bookId"), "count", left("maintainRecordBuy", "maintainRecordBuy/get/items", params))));
            case "batteryReport/pay/getBookPkg":
                return ok(new JSONObject(Map.of("bookId", params.getLongValue("bookId"), "count", left("batteryReport", "batteryReport/pay/getPkg", params))));
            case "smsBuy/get/count": return ok(left("smsBuy", "smsBuy/get/items", params));
            case "contract/get/contractCount": return ok(left("contractBuy", "contractBuy/get/items", params));
            // A query made (carMaintain/query, maintainRecord/query/v2: bookId) and a contract sent (contract/send/contract,
            // contract/template/send: userId) use one of what is left, then are answered as before.
            case "carMaintain/query": use("maintainBuy", "maintainBuy/get/items", params); break;
            case "maintainRecord/query": use("maintainRecordBuy", "maintainRecordBuy/get/items", params); break;
            case "contract/send/contract": case "contract/template/send": use("contractBuy", "contractBuy/get/items", params); break;
            case "carMaintain/check": case "carMaintain/check/vin":
                return left("maintainBuy", "maintainBuy/get/items", params) > 0 ? ok(true) : fail(400, "查询次数不足，请先购买");
            // A car published to the wholesale market (wholesale/publish/car: billId) carries its bill's fields (carSystem ...),
            // which the list rows read.
            case "wholesale/publish/car": {
                JSONObject bill = table("bill").get(longOf(params, "billId"));
                if (bill != null) bill.forEach((key, value) -> {
                    if (!key.equals("id") && !key.equals("createTime")) params.putIfAbsent(key, value);
                });
                break;
            }
            // The personal auth link (contract/get/personalAuth2Url: userId), the ID card page's auth step: chosen, a page of
            // this server named by the user; going through it verifies (已实名, user/check/ifAuthSuccess) a user who paid an ID
            // card auth order (idcardAuth, paid by markPaid only) or whose check is free (getFree: an open VIP); an unpaid one
            // stays 未实名.
            case "contract/get/personalAuth2Url": {
                JSONObject user = userOf(params);
                if (table("order").values().stream().anyMatch(o -> "idcardAuth".equals(o.getString("module"))
                    && o.getBooleanValue("paid") && same(o.get("userId"), user.get("userId")))
                    || params.getBooleanValue("free") && "已开通".equals(vipStatusOf(user))) {
                    user.getJSONObject("identity").put("status", "已实名");
                }
                return ok(new JSONObject(Map.of("url", baseUrl + "contract/personalAuth?userId=" + user.get("userId"))));
            }
            // A member's link to that page (contract/get/personalAuthUrl: targetId), which the contract permission page copies.
            case "contract/get/personalAuthUrl":
                return ok(new JSONObject(Map.of("url", baseUrl + "contract/personalAuth?userId=" + params.get("targetId"))));
            // The account's contract authorization made anew (contract/get/authUrl with checkVaild, the permission page's
            // 重新授权): a page of this server named by the user, as the personal one is.
            case "contract/get/authUrl":
                if (params.getBooleanValue("checkVaild")) return ok(baseUrl + "contract/auth?userId=" + params.get("userId"));
                break;
            // A contract's template (contract/get/tempContract: userId) is refused, to be authenticated first (500, as the
            // select and preview pages read it), to a user who has not gone through that auth step (未实名).
            case "contract/get/tempContract": {
                JSONObject user = table("user").get(longOf(params, "userId"));
                if (user != null && !"已实名".equals(user.getJSONObject("identity").getString("status"))) return fail(500, "请先完成实名认证");
                break;
            }
            // The members switched on or off for contracts (contract/set/permissions: bookId, targets of userId and canSign
            // 1/0) keep it on their book records (isUseContract), which the permission page reads.
            case "contract/set/permissions": {
                for (Object target : params.getJSONArray("targets")) {
                    JSONObject member = firstWith("accountBook:contact", "bookId", params.get("bookId"), "userId", ((JSONObject) target).get("userId"));
                    if (member != null) member.put("isUseContract", ((JSONObject) target).getIntValue("canSign") == 1);
                }
                return ok(true);
            }
            // A VIN's car (vin/query: vin) is a catalogue model of the brand whose maker code (wmi) the VIN begins with,
            // named as the car details and VIN readers take it.
            case "vin/query": {
                String vin = String.valueOf(params.get("vin")).trim().toUpperCase();
                JSONObject model = modelTables.stream().flatMap(t -> table(t).values().stream())
                    .filter(m -> m.getString("wmi") != null && vin.startsWith(m.getString("wmi"))).findFirst().orElse(null);
                if (model == null) return fail(400, "未查询到该车架号的车型");
                JSONObject car = copy(model);
                for (String[] name : new String[][] {{"carId", "cheXingId"}, {"carBrand", "pinpai"}, {"carSeries", "cheXi"},
                    {"carModel", "carSystem"}, {"carBrandId", "pinpaiId"}, {"carSeriesId", "cheXiId"}, {"guidePrice", "zhidaojia"}}) {
                    car.put(name[0], model.get(name[1]));
                }
                car.put("vin", vin);
                return ok(car);
            }
            case "maintainRecord/check": case "maintainRecord/check/vin":
                return left("maintainRecordBuy", "maintainRecordBuy/get/items", params) > 0 ? ok(true) : fail(400, "查询次数不足，请先购买");
            // A member deleted from a shop is named by the user it is (targetId) in the shop (storeId); a shop taken out of a
            // market by its own id (shopId: its storeId) in the market (marketId).
            case "stores/delete/contact": {
                JSONObject member = firstWith("stores:contact", "storeId", params.get("storeId"), "userId", params.get("targetId"));
                if (member != null) params.put("contactId", member.get("id"));
                break;
            }
            case "market/del/shop": {
                JSONObject shop = firstWith("market:shop", "marketId", params.get("marketId"), "storeId", params.get("shopId"));
                if (shop != null) params.put("shopId", shop.get("id"));
                break;
            }
            // A role picked on a role page (roleType) is the role of the member it was picked for (targetId) in the book
            // or shop sent (bookId, storeId; the finance book's role page sends its finance book's id as bookId), named
            // (roleName) as the book's custom role picked (roleId: a bookRole record, its role) or else as the role type.
            case "accountBook/set/contact/role": case "stores/set/contact/role": {
                Object scope = params.get(ID_NAMES.get(route.module()));
                JSONObject member = Arrays.stream(MEMBERS).map(m -> firstWith(m[1], m[2], scope, "userId", params.get("targetId")))
                    .filter(Objects::nonNull).findFirst().orElse(null);
                if (member == null) return fail(400, "成员不存在");
                member.put("role", params.get("roleType"));
                JSONObject custom = table("bookRole").get(longOf(params, "roleId"));
                if (params.containsKey("roleId")) member.put("roleId", params.get("roleId"));
                member.put("roleName", custom != null ? custom.get("role") : params.get("roleType"));
                return ok(true);
            }
            // A member's alias (accountBook/modify/contact/alias) is the alias of the member it was set for (targetId), not
            // of the user who set it.
            case "accountBook/modify/contact/alias": {
                JSONObject member = firstWith("accountBook:contact", "bookId", params.get("bookId"), "userId", params.get("targetId"));
                if (member == null) return fail(400, "成员不存在");
                member.put("alias", params.get("alias"));
                return ok(true);
            }
            // The price type pages' 修改全部在售/修改全部库存 (modifyAll): the type sent (priceType) on every car the shop
            // (storeId) or book (bookId) has in stock, not only on the one (sbId, billId) it was chosen from.
            case "stores/modify/shop/priceType": case "stores/modify/shop/hallPriceType":
            case "bill/modify/book/priceType": case "bill/modify/book/hallPriceType": {
                String field = route.thing().substring(route.thing().indexOf('/') + 1);
                String scope = route.module().equals("bill") ? "bookId" : "storeId";
                table(route.module().equals("bill") ? "bill" : "stores:bill").values().stream()
                    .filter(car -> same(car.get(scope), params.get(scope)) && "库存".equals(car.getString("saleStatus")))
                    .forEach(car -> car.put(field, params.get("priceType")));
                return ok(true);
            }
            // A price tag print is checked first (pricetag/check: userId, sbId, shopId): refused while the user's VIP is not
            // open, which the share-car page answers with the VIP page.
            case "pricetag/check": {
                JSONObject user = table("user").get(longOf(params, "userId"));
                return user != null && "已开通".equals(vipStatusOf(user)) ? ok(true) : fail(400, "开通会员后可打印价签");
            }
            // An invoice title saved with no id (the title page's uptTaitou) is a new one.
            case "fapiao/uptTaitou": if (idOf(params, "id") == null) return ok(create(route, params)); break;
            // A field saved under another name than the one its readers take: a shop car's remark (stores/modify/agencyRemarks:
            // remarks) is its agencyRemarks, a shop's photos (stores/modify/shopImg: imgList) its shopImg.
            case "stores/modify/agencyRemarks": params.put("agencyRemarks", params.remove("remarks")); break;
            case "stores/modify/shopImg": params.put("shopImg", params.remove("imgList")); break;
            // The sound switch (user/open/audio sends the user alone) turns over the user's openAudio, on until first turned.
            case "user/open/audio": {
                JSONObject user = userOf(params);
                user.put("openAudio", Boolean.FALSE.equals(user.getBoolean("openAudio")));
                return ok(true);
            }
            // A QR code of the text sent (other/make/qrcode: text, size in px; the logo is not drawn) is a PNG the server
            // serves, answered as its link.
            case "other/make/qrcode": return ok(qrcode(params.getString("text"), params.getIntValue("size")));
            // A point's place names (other/get/coordinate: latitude, longitude, as the location service asks): the stand-in
            // holds no map, so the point comes back as sent, its address the point itself (latitude,longitude), as the
            // attendance place page saves a place only with an address.
            case "other/get/coordinate": {
                JSONObject point = new JSONObject(true);
                point.put("latitude", params.get("latitude"));
                point.put("longitude", params.get("longitude"));
                point.put("address", String.format(java.util.Locale.ROOT, "%.6f,%.6f", params.getDoubleValue("latitude"), params.getDoubleValue("longitude")));
                return ok(point);
            }
            // The daily totals (daily/get/data) over the bills the list shows (daily/add/bill, daily/get/bill): expense,
            // income and their difference ({name, value}), in all and for the year, month and day of today.
            case "daily/get/data": return ok(dailyTotals(filter(parse("daily/get/bill"), params)));
            // An account's investors (v3/stat/account/invest/data: bookId, account) over the investment records the list
            // shows (v3/bill/account/invest/add): each bookkeeper with what they put in (投入) less what they took out.
            case "stat/account/invest/data": return ok(investors(filter(parse("stat/account/invest/list"), params)));
            // A member's attendance setting (attendance/get/setting): the setting its group page saved (attendance/group/
            // setting/upt) for the group named (groupId), or else for the book's group whose members (attendance/group/
            // member/add: userIds) hold the user; with its groupId.
            case "attendance/get/setting": return ok(attendanceSetting(params));
            // A book's attendance switched on or off (attendance/modify/status: userId, bookId, 考勤设置's switch) turns over
            // what attendance/setting/status reads (off until switched on), each answered as it is now, a yes or no.
            case "attendance/modify/status": {
                JSONObject status = settingsOf("attendance:status", params);
                status.put("on", !status.getBooleanValue("on"));
                return ok(status.getBooleanValue("on"));
            }
            case "attendance/setting/status": return ok(settingsOf("attendance:status", params).getBooleanValue("on"));
            // A group made on 考勤设置 (attendance/group/add: bookId, name) is answered with the book's groups, which the page
            // shows in place of its list.
            case "attendance/group/add": create(route, params); return read(parse("attendance/group/list"), params);
            // A group's members (attendance/group/member/add: groupId, userIds) listed one a row with their name and portrait
            // (member/list), their ids (member/added, which the add-member page marks as added), taken out (member/del).
            case "attendance/group/member/list":
                return ok(attendanceMembers(params).stream().map(id -> brief(id)).filter(Objects::nonNull).map(user -> {
                    JSONObject row = new JSONObject(true);
                    row.put("userId", user.get("userId"));
                    row.put("name", user.get("nickname"));
                    row.put("portrait", user.get("portraitUrl"));
                    return row;
                }).collect(Collectors.toList()));
            case "attendance/group/member/added": return ok(attendanceMembers(params));
            case "attendance/group/member/del": {
                JSONArray gone = params.getJSONArray("userIds");
                table("attendance:group/member").values().stream().filter(m -> same(m.get("groupId"), params.get("groupId"))
                    && m.get("userIds") instanceof Collection).forEach(m -> ((Collection<?>) m.get("userIds"))
                    .removeIf(id -> gone != null && gone.stream().anyMatch(g -> same(g, id))));
                return ok(true);
            }
            // A customer follow-up reminder (customer/get/followAlarms, which the app shows as one whenever it is
            // answered) only where the book holds one; with none the server says so.
            case "customer/get/followAlarms": {
                List<JSONObject> due = filter(route, params);
                return due.isEmpty() ? fail(400, "暂无提醒") : ok(shown(route.table(), due.get(0)));
            }
            // A public customer taken over (customer/entertain/customer: id, userId, the 公共客户 list's 接待, or the member
            // picked on the follow person page) becomes that user's own: type my, the user its follow person.
            case "customer/entertain/customer": {
                JSONObject customer = table(parse("customer/add/customer").table()).get(params.getLongValue("id"));
                if (customer == null) return fail(400, "客户不存在");
                customer.put("type", "my");
                customer.put("followPersonId", params.get("userId"));
                return ok(true);
            }
            // A customer moved on the follow person page (customer/move/customer: id, userId the mover, type my / common /
            // lost / sold, lostReason, lostSummary) is kept under that type; moved to 我的客户 it is the mover's, who follows it.
            case "customer/move/customer": {
                JSONObject customer = table(parse("customer/add/customer").table()).get(params.getLongValue("id"));
                if (customer == null) return fail(400, "客户不存在");
                for (String key : List.of("type", "lostReason", "lostSummary")) customer.put(key, params.get(key));
                if ("my".equals(params.getString("type"))) customer.put("followPersonId", params.get("userId"));
                return ok(true);
            }
            // The user's clocks of today in the book (attendance/clock): the first is the on-duty one, a later one the
            // off-duty one, 正常 within the group's work time, else 迟到 / 早退.
            case "attendance/get/status": return ok(attendanceStatus(params));
            // 我的考勤: the user's clocks of this month (attendance/get/myMonthData; date, the month's number) and of a day
            // (attendance/get/myDayData: date); 公司考勤统计: the book's of a day (attendance/get/statisticsData: date).
            case "attendance/get/myMonthData": {
                JSONObject month = attendanceMonth(params.get("bookId"), params.get("userId"), now().substring(0, 7));
                month.put("date", String.valueOf(Integer.parseInt(now().substring(5, 7))));
                return ok(month);
            }
            case "attendance/get/myDayData":
                return ok(attendanceDay(params.get("bookId"), params.get("userId"), String.valueOf(params.getOrDefault("date", now().substring(0, 10)))));
            case "attendance/get/statisticsData": return ok(attendanceStatistics(params));
            // A share code (other/get/shareCode: what is shared, by type and typeId) is a share whose link is drawn as its
            // QR code (qrcode1, qrcode2 and href2 as the poster pages read them).
            case "other/get/shareCode": {
                JSONObject share = share(route, params);
                share.put("qrcode1", qrcode(share.getString("href"), 0));
                share.put("qrcode2", share.get("qrcode1"));
                share.put("href2", share.get("href"));
                return ok(share);
            }
            // A car's PDF share (other/get/share/pdf) is answered as a share is: its link.
            case "other/get/share/pdf": return ok(share(route, params));
            default: break;
        }
        // A member's right switched on a book's permission pages (accountBook/set/<right>/permission: userId the member,
        // bookId; the assess, contract and export rights named by type) turns over the flag those pages read on the member
        // (is<Right>), which the member's book records then carry (withRights).
        JSONObject member = path.startsWith("accountBook/set/") && path.endsWith("/permission")
            ? firstWith("accountBook:contact", "bookId", params.get("bookId"), "userId", params.get("userId")) : null;
        if (member != null) {
            String right = route.thing().replaceFirst("/permission$", "").replaceFirst("^.*/", "");
            String type = params.getString("type") == null ? "" : params.getString("type");
            String flag = "is" + (right.equals("export") ? "Export" + capitalize(type)
                : RIGHT_NAMES.getOrDefault(right + type, capitalize(right)));
            member.put(flag, !member.getBooleanValue(flag));
            return ok(true);
        }
        if (path.contains("unified") || path.endsWith("unifiedOrder")) return createOrder(route, params);
        if (path.endsWith("checkPay") || path.endsWith("check/order")) return ok(findOrder(route, params).getBooleanValue("paid"));
        // An order's state as the cashier reads it (vip/get/order/status ...), in the app's words for paid and waiting.
        if (path.endsWith("order/status") || path.endsWith("getOrderStatus")) {
            return ok(Map.of("tradeStatus", findOrder(route, params).getBooleanValue("paid") ? "已完成" : "待付款"));
        }
        // A free check (idcardAuth/getFree ...: userId) is the VIP's: free while the user's VIP is open (setVipStatus only).
        if (path.endsWith("getFree")) return ok("已开通".equals(vipStatusOf(userOf(params))));
        if (path.endsWith("cancel/order") || path.endsWith("cancelOrder")) {
            JSONObject order = table("order").remove(findOrder(route, params).getLongValue("id"));
            return order == null ? fail(400, "订单不存在") : ok(true);
        }
        // An export's token (generate/.../token) is read as its file's link; a share's token (get/...Token) as the share.
        if (route.token() && path.contains("generate")) return ok(UUID.randomUUID().toString().replace("-", ""));
        if (route.token() && "get".equals(route.verb())) return ok(share(route, params));
        String verb = route.verb();
        if (DELETE.contains(verb)) return delete(route, params);
        if (UPDATE.contains(verb)) return update(route, params);
        if ("restore".equals(verb)) return restore(route, params);
        if (READ.contains(verb)) return read(route, params);
        return ok(create(route, params));
    }

    // ---- the path's shape

    static Route parse(String rawPath) {
        List<String> segments = new ArrayList<>(Arrays.asList(rawPath.replace("?", "").split("/")));
        segments.removeIf(s -> s.isEmpty() || s.equals("v2") || s.equals("v3") || s.equals("noenc"));
        String path = String.join("/", segments);
        if (segments.size() > 2 && segments.get(0).equals("book") && !isVerb(head(segments.get(1)))) segments.remove(0);
        String module = segments.isEmpty() ? "" : segments.get(0);
        String verb = "";
        List<String> thing = new ArrayList<>();
        for (String segment : segments.subList(Math.min(1, segments.size()), segments.size())) {
            String head = head(segment);
            if (verb.isEmpty() && isVerb(head)) {
                verb = head;
                if (segment.length() > head.length()) thing.add(decapitalize(segment.substring(head.length())));
            } else if (!segment.matches("by[A-Z]\\w*|details?|info|default")) {
                thing.add(segment.replaceFirst("By[A-Z]\\w*$", ""));
            }
        }
        String last = thing.isEmpty() ? "" : thing.remove(thing.size() - 1);
        boolean token = last.toLowerCase().endsWith("token");
        boolean stats = last.equals("data") || last.endsWith("Data");
        last = last.replaceFirst("(^data|Data)$", "").replaceFirst("\\d+$", "");
        boolean count = last.equals("count") || last.endsWith("Count");
        last = last.replaceFirst("(^count|Count)$", "").replaceFirst("(Details?|Info|List)$", "");
        if (last.isEmpty() && (stats || count) && !thing.isEmpty()) last = thing.remove(thing.size() - 1);
        boolean plural = last.matches(".*[^su]s$") || "list".equals(verb) || "search".equals(verb);
        last = singular(last);
        if (!last.isEmpty() && thing.isEmpty()
            && (singular(module).equalsIgnoreCase(last) || module.endsWith(capitalize(last)))) last = "";
        if (!last.isEmpty()) thing.add(last);
        return new Route(path, module, verb, String.join("/", thing), plural, count, stats, token);
    }

    private static boolean isVerb(String word) {
        return CREATE.contains(word) || UPDATE.contains(word) || DELETE.contains(word) || READ.contains(word)
            || word.equals("restore");
    }

    private static String head(String segment) {
        return segment.replaceFirst("[^a-z].*$", "");
    }

    static String singular(String word) {
        if (word.endsWith("ies")) return word.substring(0, word.length() - 3) + "y";
        if (word.matches(".*[^su]s$")) return word.substring(0, word.length() - 1);
        return word;
    }

    private static String decapitalize(String word) {
        return word.isEmpty() ? word : Character.toLowerCase(word.charAt(0)) + word.substring(1);
    }

    private static String capitalize(String word) {
        return word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }

    // ---- the generic verbs

    private JSONObject create(Route route, JSONObject params) {
        long id = ++lastId;
        JSONObject record = new JSONObject(true);
        copyFields(params, record);
        String[] view = route.view();
        if (view != null && view[1] != null) record.putIfAbsent(view[1], view[2]);
        // A car saved new from the car page (bill/create, its saleStatus still blank) is a car in stock.
        if ("bill".equals(route.table()) && "create".equals(route.verb()) && String.valueOf(record.getOrDefault("saleStatus", "")).isBlank()) record.put("saleStatus", "库存");
        if ("apply".equals(route.verb())) record.putIfAbsent("status", "待审批");
        // An application to join names who applies (applyId): the manager's list reads their name, phone and portrait.
        JSONObject applier = "join".equals(route.thing()) ? brief(record.getLongValue("applyId")) : null;
        if (applier != null) {
            record.putIfAbsent("name", applier.get("nickname"));
            record.putIfAbsent("phone", applier.get("phone"));
            record.putIfAbsent("portraitUrl", applier.get("portraitUrl"));
        }
        // A member added (addMember) is the applicant of the application it accepts (applyId: the application), which
        // then leaves the pending list, or else the user who holds the phone given; none (0) for a phone no user holds.
        if ("member".equals(route.thing()) && route.view() != null) {
            JSONObject accepted = table(route.module() + ":join").get(record.getLongValue("applyId"));
            if (accepted != null) accepted.put("status", "已同意");
            long userId = accepted != null ? accepted.getLongValue("applyId") : table("user").values().stream()
                .filter(u -> same(u.get("phone"), record.get("phone"))).mapToLong(u -> u.getLongValue("userId"))
                .findFirst().orElse(0);
            record.put("userId", userId);
            JSONObject member = brief(userId);
            if (member != null) for (String key : List.of("nickname", "portraitUrl")) record.putIfAbsent(key, member.get(key));
        }
        record.put("id", id);
        record.put(route.idName(), id);
        record.putIfAbsent("createTime", now());
        table(route.table()).put(id, record);
        if (route.table().equals("accountBook") || route.table().equals("stores") || route.table().equals("finance:bookset")) {
            addCreatorAsContact(route, record);
        }
        return record;
    }

    private void addCreatorAsContact(Route route, JSONObject record) {
        JSONObject user = table("user").get(record.getLongValue("userId"));
        if (user == null) return;
        String name = route.table().equals("accountBook") ? "bookName" : route.table().equals("stores") ? "storeName" : "name";
        if (route.table().equals("stores")) record.putIfAbsent("storeNumber", String.valueOf(record.getLongValue("id")));
        if (record.getString(name) == null) record.put(name, record.getString("name"));
        JSONObject contact = new JSONObject(true);
        contact.put("id", ++lastId);
        contact.put(route.idName(), record.getLongValue("id"));
        for (String key : List.of("userId", "nickname", "phone", "portraitUrl")) contact.put(key, user.get(key));
        contact.put("role", "管理员");
        String table = route.table().equals("finance:bookset") ? "finance:member" : route.table() + ":contact";
        table(table).put(contact.getLongValue("id"), contact);
    }

    /** Changes the record named by its id; else the module's record named by its own id name (stores/modify/shopPrice
     *  with sbId: the shop car); else the one record of the thing's first part that the fields name; else the module's
     *  own record the thing belongs to (bill/modify/priceInfo: the bill); else the module's settings. */
    private JSONObject update(Route route, JSONObject params) {
        String phone = params.getString("phone");
        if (phone != null && params.containsKey("code")) {
            if (!params.getString("code").equals(codes.get(phone))) return fail(400, "验证码错误或已失效");
            codes.remove(phone);
            params.remove("code");
        }
        String table = route.table();
        JSONObject record = find(route, params);
        String own = record != null ? null : ID_NAMES.keySet().stream().filter(key -> key.startsWith(route.module() + ":")
            && !SCOPE_KEYS.contains(ID_NAMES.get(key)) && table(key).containsKey(longOf(params, ID_NAMES.get(key))))
            .findFirst().orElse(null);
        if (own != null) {
            // The value sent under a plain name (price, priceType) is kept as the field the path names.
            table = own;
            record = table(own).get(longOf(params, ID_NAMES.get(own)));
            String value = VALUE_KEYS.stream().filter(params::containsKey).findFirst().orElse(null);
            if (value != null && !route.thing().contains("/") && !params.containsKey(route.thing())) {
                params.put(route.thing(), params.remove(value));
            }
        }
        if (record == null && !route.thing().isEmpty()) {
            table = route.module() + ":" + route.thing().replaceFirst("/.*", "");
            List<JSONObject> named = table(table).values().stream().filter(r -> sameIds(r, params)).collect(Collectors.toList());
            if (named.size() == 1) record = named.get(0);
        }
        if (record == null && !route.thing().isEmpty()) {
            table = route.module();
            record = table(table).get(idOf(params, parentIdName(route)));
        }
        if (record == null) record = settingsOf(route.module(), params);
        copyFields(params, record);
        // A hidden record (stores/hide/poster) is read back as hidden.
        if ("hide".equals(route.verb())) record.put("isHidden", true);
        return ok(shown(table, record));
    }

    private JSONObject delete(Route route, JSONObject params) {
        Long id = idOf(params, route.idName());
        JSONObject record = id == null ? null : table(route.table()).remove(id);
        if (record == null) return fail(400, "记录不存在");
        trash.put(route.table() + "#" + id, record);
        return ok(true);
    }

    private JSONObject restore(Route route, JSONObject params) {
        Long id = idOf(params, route.idName());
        JSONObject record = trash.remove(route.table() + "#" + id);
        if (record == null) return fail(400, "记录不存在");
        table(route.table()).put(id, record);
        return ok(record);
    }

    private JSONObject read(Route route, JSONObject params) {
        if (route.count()) return ok(count(route, params));
        JSONObject record = find(route, params);
        if (record != null && !route.stats()) return ok(shown(route.table(), record));
        boolean known = !table(route.table()).isEmpty() || route.view() != null;
        boolean hasId = idOf(params, route.idName()) != null;
        if (route.thing().isEmpty() && hasId && !route.plural() && !route.stats()) return fail(400, "记录不存在");
        if (route.stats()) return ok(stats(filter(route, params)));
        if (!hasId && (known || route.plural() || route.thing().isEmpty() || paging(params))) {
            return ok(page(route, params, filter(route, params)));
        }
        if (!route.thing().isEmpty()) {
            JSONObject parent = table(route.module()).get(idOf(params, parentIdName(route)));
            if (parent != null) return ok(shown(route.module(), parent));
        }
        return ok(settingsOf(route.module(), params));
    }

    /** A chat as it is kept: the row it carries (msg), with the fields sent beside it (userId, targetId or serviceId ...). */
    private static JSONObject chatOf(JSONObject params) {
        JSONObject chat = params.get("msg") instanceof Map ? copy(params.getJSONObject("msg")) : new JSONObject(true);
        params.forEach((key, value) -> {
            if (!key.equals("msg")) chat.put(key, value);
        });
        return chat;
    }

    /** The chats between the user and the other one (id), both ways, newest first. */
    private List<JSONObject> conversation(JSONObject params) {
        Object user = params.get("userId");
        Object other = params.get("id");
        List<JSONObject> chats = table("msg:chat").values().stream()
            .filter(c -> same(c.get("userId"), user) && same(c.get("targetId"), other)
                || same(c.get("userId"), other) && same(c.get("targetId"), user))
            .filter(c -> !hiddenChats.contains(user + "#" + c.getLongValue("id")))
            .collect(Collectors.toList());
        Collections.reverse(chats);
        return chats;
    }

    /** The chat list: a conversation for each one the user has chats with (id: that user; title, icon: theirs as the
     *  server holds them; content, date: the last chat's; count: the chats they sent the user that the user has not
     *  read), the latest first, then the user's other messages held. */
    private List<JSONObject> chatList(Route route, JSONObject params) {
        long user = params.getLongValue("userId");
        Map<Long, JSONObject> rows = new LinkedHashMap<>();
        for (JSONObject chat : table("msg:chat").values()) {
            long other = chat.getLongValue("userId") == user ? chat.getLongValue("targetId")
                : chat.getLongValue("targetId") == user ? chat.getLongValue("userId") : 0;
            if (other == 0 || hiddenChats.contains(user + "#" + chat.getLongValue("id"))) continue;
            JSONObject person = brief(other);
            JSONObject body = chat.get("msg") instanceof Map ? chat.getJSONObject("msg") : new JSONObject();
            JSONObject content = body.get("content") instanceof Map ? body.getJSONObject("content") : new JSONObject();
            JSONObject row = new JSONObject(true);
            row.put("id", other);
            row.put("type", "聊天");
            row.put("title", person == null ? "" : person.get("nickname"));
            row.put("icon", person == null ? "" : person.get("portraitUrl"));
            row.put("content", content.getString("text"));
            row.put("date", chat.get("createTime"));
            boolean unread = chat.getLongValue("targetId") == user && !chat.getBooleanValue("read");
            row.put("count", (rows.containsKey(other) ? rows.get(other).getIntValue("count") : 0) + (unread ? 1 : 0));
            rows.remove(other);
            rows.put(other, row);
        }
        List<JSONObject> list = new ArrayList<>(rows.values());
        Collections.reverse(list);
        list.addAll(filter(route, params));
        return list;
    }

    /** A shop's posters (uploaded: stores/upload/poster) by type (posterType, else 自定义, as the app names an uploaded
     *  one), the image sent (poster) as icon and url; the favourites again, last, under 已收藏. */
    private JSONArray posterCategories(Route route, JSONObject params) {
        Map<String, JSONArray> types = new LinkedHashMap<>();
        JSONArray favorites = new JSONArray();
        for (JSONObject record : filter(route, params)) {
            JSONObject poster = copy(record);
            poster.putIfAbsent("icon", record.get("poster"));
            poster.putIfAbsent("url", record.get("poster"));
            poster.putIfAbsent("posterType", "自定义");
            types.computeIfAbsent(poster.getString("posterType"), type -> new JSONArray()).add(poster);
            if (poster.getBooleanValue("isFavorite")) favorites.add(poster);
        }
        if (!favorites.isEmpty()) types.put("已收藏", favorites);
        JSONArray categories = new JSONArray();
        types.forEach((name, list) -> categories.add(new JSONObject(Map.of("name", name, "list", list))));
        return categories;
    }

    /** Book cars (bill ids) or another shop's cars (sbIds) shared into a shop (storeId): each one whose book bill (billId),
     *  or for a shop car its own id (sbId, kept on the copy as fromSbId), the shop does not hold yet becomes a car of the
     *  shop with the fields of the car it copies; answers the ids sent that were there already. */
    private List<Long> shareCars(Route route, JSONObject params) {
        boolean fromShop = route.thing().contains("store");
        List<Long> already = new ArrayList<>();
        JSONArray ids = params.getJSONArray("list");
        for (Object sent : ids == null ? new JSONArray() : ids) {
            JSONObject car = table(fromShop ? "stores:bill" : "bill").get(Long.valueOf(sent.toString()));
            if (car == null) continue;
            long billId = fromShop ? car.getLongValue("billId") : car.getLongValue("id");
            long sbId = fromShop ? car.getLongValue("sbId") : 0;
            if (table("stores:bill").values().stream().anyMatch(b -> same(b.get("storeId"), params.get("storeId"))
                && (billId > 0 && b.getLongValue("billId") == billId || sbId > 0 && b.getLongValue("fromSbId") == sbId))) {
                already.add(Long.valueOf(sent.toString()));
                continue;
            }
            JSONObject shared = copy(car);
            shared.keySet().removeAll(Set.of("id", "sbId", "createTime"));
            if (sbId > 0) shared.put("fromSbId", sbId);
            params.forEach((key, value) -> {
                if (!key.equals("list") && !key.equals("userId")) shared.put(key, value);
            });
            create(route, shared);
        }
        return already;
    }

    /** A share of what the fields name, kept as a record, with its token and the link of its page. */
    private JSONObject share(Route route, JSONObject params) {
        JSONObject share = create(route, params);
        share.put("token", UUID.randomUUID().toString().replace("-", ""));
        // Chosen: the share page on the app's server (ConfigService.API_BASE_URL), named by the token.
        share.put("href", "https://api.app.example/share?token=" + share.getString("token"));
        return share;
    }

    private JSONObject find(Route route, JSONObject params) {
        Long id = idOf(params, route.idName());
        return id == null ? null : table(route.table()).get(id);
    }

    /** A series' models grouped by their year (all), with the motors, gearboxes ... that they hold as the filters' options. */
    private JSONObject carModels(Route route, JSONObject params) {
        Map<String, JSONArray> years = new LinkedHashMap<>();
        JSONObject answer = new JSONObject(true);
        JSONArray motors = new JSONArray();
        for (JSONObject model : filter(route, params)) {
            years.computeIfAbsent(String.valueOf(model.getOrDefault("carDate", model.getOrDefault("year", ""))), y -> new JSONArray())
                .add(shown(route.table(), model));
            String motor = model.getString("carMotor");
            if (motor != null && motors.stream().noneMatch(m -> motor.equals(((JSONObject) m).getString("name")))) {
                motors.add(new JSONObject(Map.of("name", motor)));
            }
            for (String[] option : new String[][] {{"gearbox", "carGearbox"}, {"drive", "drive"}, {"battery", "battery"},
                {"horsepower", "horsepower"}, {"trailer", "trailer"}, {"suspend", "suspend"}, {"fadongji", "fadongji"}, {"pailiang", "pailiang"}}) {
                JSONArray values = answer.getJSONArray(option[0]);
                if (values == null) answer.put(option[0], values = new JSONArray());
                String value = model.getString(option[1]);
                if (value != null && !values.contains(value)) values.add(value);
            }
        }
        answer.put("all", years.entrySet().stream().map(e -> new JSONObject(Map.of("carDate", e.getKey(), "carList", e.getValue())))
            .collect(Collectors.toList()));
        answer.put("motor", motors);
        return answer;
    }

    private List<JSONObject> filter(Route route, JSONObject params) {
        JSONObject wanted = copy(params);
        String[] view = route.view();
        if (view != null && view[1] != null) wanted.putIfAbsent(view[1], view[2]);
        boolean scoped = SCOPE_KEYS.stream().anyMatch(key -> longOf(params, key) != null) || SHARED_LISTS.contains(route.path());
        String word = WORD_KEYS.stream().map(params::getString).filter(w -> w != null && !w.isBlank()).findFirst().orElse(null);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : table(route.table()).values()) {
            if (matches(record, wanted, scoped) && (word == null || mentions(record, word.trim()))) found.add(record);
        }
        Collections.reverse(found);
        return found;
    }

    private static boolean matches(JSONObject record, JSONObject wanted, boolean scoped) {
        for (Map.Entry<String, Object> entry : wanted.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (PAGE_KEYS.contains(key) || SIZE_KEYS.contains(key) || WORD_KEYS.contains(key)
                || TRANSPORT_KEYS.contains(key) || key.equals("start") || (scoped && key.equals("userId"))) continue;
            if (key.endsWith("Ids") && value instanceof Collection && !((Collection<?>) value).isEmpty()) {
                String field = key.substring(0, key.length() - 1);
                if (((Collection<?>) value).stream().noneMatch(v -> same(v, record.get(field)))) return false;
                continue;
            }
            if (!record.containsKey(key) || value == null || value instanceof Collection || value instanceof Map
                || value instanceof Boolean) continue;
            String text = value.toString().trim();
            if (text.isEmpty() || text.equals("全部") || text.equalsIgnoreCase("all") || text.equals("-1")
                || (key.endsWith("Id") && text.equals("0"))) continue;
            if (!same(value, record.get(key))) return false;
        }
        return true;
    }

    /** Whether every id the fields give (bookId, userId ...) that the record also holds is the record's. */
    private static boolean sameIds(JSONObject record, JSONObject params) {
        List<String> keys = params.keySet().stream()
            .filter(key -> key.endsWith("Id") && longOf(params, key) != null && record.containsKey(key)).collect(Collectors.toList());
        return !keys.isEmpty() && keys.stream().allMatch(key -> same(params.get(key), record.get(key)));
    }

    private static boolean mentions(JSONObject record, String word) {
        return record.values().stream().anyMatch(v -> v instanceof String && ((String) v).contains(word));
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        String x = a.toString().trim();
        String y = b.toString().trim();
        if (x.equals(y)) return true;
        try {
            return new java.math.BigDecimal(x).compareTo(new java.math.BigDecimal(y)) == 0;
        } catch (NumberFormatException notNumbers) {
            return false;
        }
    }

    private Object page(Route route, JSONObject params, List<JSONObject> all) {
        int size = SIZE_KEYS.stream().map(k -> params.getIntValue(k)).filter(n -> n > 0).findFirst().orElse(0);
        int index = PAGE_KEYS.stream().map(k -> params.getIntValue(k)).filter(n -> n > 0).findFirst().orElse(1);
        int from = size == 0 ? 0 : params.containsKey("start") ? params.getIntValue("start") : (index - 1) * size;
        List<JSONObject> rows = all.subList(Math.min(from, all.size()), size == 0 ? all.size() : Math.min(from + size, all.size()))
            .stream().map(r -> shown(route.table(), r)).collect(Collectors.toList());
        if (!paging(params) && !OBJECT_LISTS.contains(route.path())) return new JSONArray(new ArrayList<>(rows));
        JSONObject page = new JSONObject(true);
        String name = route.thing().isEmpty() || route.view() != null ? route.table() : route.thing();
        name = singular(name.substring(name.lastIndexOf(name.contains("/") ? '/' : ':') + 1).replaceFirst("^.*(?=[A-Z])", "").toLowerCase()) + "s";
        page.put("list", rows);
        page.put(name, rows);
        page.put("total", all.size());
        page.put("count", all.size());
        page.put("pageIndex", index);
        page.put("pageSize", size == 0 ? all.size() : size);
        page.put("totalPage", size == 0 ? 1 : (all.size() + size - 1) / size);
        page.put("hasMore", size != 0 && from + size < all.size());
        JSONObject info = new JSONObject(true);
        info.put("total", all.size());
        info.put("pageNum", index);
        info.put("pageSize", page.get("pageSize"));
        info.put("totalPage", page.get("totalPage"));
        info.put("lastPage", !page.getBooleanValue("hasMore"));
        page.put("pageInfo", info);
        return page;
    }

    private static boolean paging(JSONObject params) {
        return PAGE_KEYS.stream().anyMatch(params::containsKey) || SIZE_KEYS.stream().anyMatch(params::containsKey);
    }

    /** Counts: of the named records (contractCount), or of the module's records in a status (approvalCount). */
    private int count(Route route, JSONObject params) {
        String base = route.thing().substring(route.thing().lastIndexOf('/') + 1);
        String[] status = STATUS_WORDS.get(base);
        if (status == null) return filter(route, params).size();
        JSONObject wanted = copy(params);
        wanted.put(status[0], status[1]);
        boolean scoped = SCOPE_KEYS.stream().anyMatch(key -> longOf(params, key) != null);
        int count = 0;
        for (Map.Entry<String, LinkedHashMap<Long, JSONObject>> table : tables.entrySet()) {
            if (!table.getKey().equals(route.module()) && !table.getKey().startsWith(route.module() + ":")) continue;
            for (JSONObject record : table.getValue().values()) {
                if (record.containsKey(status[0]) && matches(record, wanted, scoped)) count++;
            }
        }
        return count;
    }

    private JSONObject attendanceGroupOf(JSONObject params) {
        Long groupId = longOf(params, "groupId");
        if (groupId != null && groupId > 0) return table("attendance:group").get(groupId);
        Object user = params.get("userId");
        return table("attendance:group/member").values().stream()
            .filter(m -> same(m.get("bookId"), params.get("bookId")) && m.get("userIds") instanceof Collection
                && ((Collection<?>) m.get("userIds")).stream().anyMatch(id -> same(id, user)))
            .map(m -> table("attendance:group").get(m.getLongValue("groupId"))).filter(Objects::nonNull)
            .reduce((first, later) -> later).orElse(null);
    }

    /** The users the group named (groupId) holds (attendance/group/member/add: userIds), each once. */
    private List<Long> attendanceMembers(JSONObject params) {
        return table("attendance:group/member").values().stream()
            .filter(m -> same(m.get("groupId"), params.get("groupId")) && m.get("userIds") instanceof Collection)
            .flatMap(m -> ((Collection<?>) m.get("userIds")).stream()).map(id -> Long.valueOf(id.toString())).distinct()
            .collect(Collectors.toList());
    }

    private JSONObject attendanceSetting(JSONObject params) {
        JSONObject group = attendanceGroupOf(params);
        if (group == null) return new JSONObject(true);
        JSONObject setting = group.get("setting") instanceof Map ? copy(group.getJSONObject("setting")) : new JSONObject(true);
        setting.put("groupId", group.getLongValue("groupId"));
        return setting;
    }

    private JSONObject attendanceStatus(JSONObject params) {
        return attendanceDay(params.get("bookId"), params.get("userId"), now().substring(0, 10));
    }

    /** A user's clocks of a day (yyyy-MM-dd) in the book: on, the first, and off, a later one, each 正常 within the work time
     *  of the user's group, else 迟到 / 早退 (status, and clockStatus as the day records read it), with its time and place;
     *  times, how many there were, and hour, the hours from on to off. */
    private JSONObject attendanceDay(Object bookId, Object userId, String day) {
        List<JSONObject> clocks = table("attendance:clock").values().stream()
            .filter(c -> same(c.get("userId"), userId) && same(c.get("bookId"), bookId)
                && String.valueOf(c.get("createTime")).startsWith(day))
            .collect(Collectors.toList());
        JSONObject who = new JSONObject(true);
        who.put("bookId", bookId);
        who.put("userId", userId);
        JSONObject setting = attendanceSetting(who);
        JSONObject workTime = setting.getJSONObject("group") == null ? null : setting.getJSONObject("group").getJSONObject("workTime");
        String start = workTime == null ? "" : String.valueOf(workTime.getOrDefault("start", ""));
        String end = workTime == null ? "" : String.valueOf(workTime.getOrDefault("end", ""));
        JSONObject status = new JSONObject(true);
        JSONObject on = clocks.isEmpty() ? null : clocks.get(0);
        JSONObject off = clocks.size() < 2 ? null : clocks.get(clocks.size() - 1);
        status.put("date", day);
        status.put("on", clockNode(on, start, true));
        status.put("off", clockNode(off, end, false));
        status.put("times", clocks.size());
        long minutes = off == null ? 0 : (java.time.LocalDateTime.parse(off.getString("createTime").replace(' ', 'T')).toEpochSecond(java.time.ZoneOffset.UTC)
            - java.time.LocalDateTime.parse(on.getString("createTime").replace(' ', 'T')).toEpochSecond(java.time.ZoneOffset.UTC)) / 60;
        status.put("hour", java.math.BigDecimal.valueOf(minutes).divide(java.math.BigDecimal.valueOf(60), 1, java.math.RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString());
        return status;
    }

    private static JSONObject clockNode(JSONObject clock, String bound, boolean on) {
        JSONObject node = new JSONObject(true);
        if (clock == null) {
            node.put("status", "未打卡");
            return node;
        }
        String time = String.valueOf(clock.get("createTime")).substring(11, 16);
        boolean inTime = bound.isEmpty() || (on ? time.compareTo(bound) <= 0 : time.compareTo(bound) >= 0);
        node.put("status", inTime ? "正常" : on ? "迟到" : "早退");
        node.put("clockStatus", node.get("status"));
        node.put("clockTime", time);
        node.put("isOut", false);
        if (clock.get("location") instanceof Map) node.put("location", clock.get("location"));
        return node;
    }

    /** A user's month (yyyy-MM) in the book, over their days with a clock: day, the days; late, those clocked on 迟到;
     *  leave, those clocked off 早退. */
    private JSONObject attendanceMonth(Object bookId, Object userId, String month) {
        JSONObject counts = new JSONObject(true);
        List<JSONObject> days = table("attendance:clock").values().stream()
            .filter(c -> same(c.get("userId"), userId) && same(c.get("bookId"), bookId) && String.valueOf(c.get("createTime")).startsWith(month))
            .map(c -> String.valueOf(c.get("createTime")).substring(0, 10)).distinct()
            .map(day -> attendanceDay(bookId, userId, day)).collect(Collectors.toList());
        counts.put("day", days.size());
        counts.put("late", days.stream().filter(d -> "迟到".equals(d.getJSONObject("on").getString("status"))).count());
        counts.put("leave", days.stream().filter(d -> "早退".equals(d.getJSONObject("off").getString("status"))).count());
        return counts;
    }

    /** The book's attendance of a day (statisticsData: bookId, date yyyy-MM-dd) over the members of its groups: all, them;
     *  clock, those who clocked; notClock, the others; late, leave, as their clocks were; list, each member's month. */
    private JSONObject attendanceStatistics(JSONObject params) {
        String day = String.valueOf(params.getOrDefault("date", now().substring(0, 10)));
        Object bookId = params.get("bookId");
        List<Long> members = table("attendance:group").values().stream().filter(g -> same(g.get("bookId"), bookId))
            .flatMap(g -> attendanceMembers(new JSONObject(Map.of("groupId", g.get("groupId")))).stream()).distinct()
            .collect(Collectors.toList());
        List<JSONObject> days = members.stream().map(userId -> attendanceDay(bookId, userId, day)).collect(Collectors.toList());
        JSONObject data = new JSONObject(true);
        long clocked = days.stream().filter(d -> d.getIntValue("times") > 0).count();
        data.put("all", members.size());
        data.put("clock", clocked);
        data.put("notClock", members.size() - clocked);
        data.put("late", days.stream().filter(d -> "迟到".equals(d.getJSONObject("on").getString("status"))).count());
        data.put("leave", days.stream().filter(d -> "早退".equals(d.getJSONObject("off").getString("status"))).count());
        data.put("list", members.stream().map(userId -> {
            JSONObject row = attendanceMonth(bookId, userId, day.substring(0, 7));
            JSONObject user = brief(userId);
            row.put("userId", userId);
            row.put("name", user == null ? "" : user.get("nickname"));
            row.put("portrait", user == null ? "" : user.get("portraitUrl"));
            return row;
        }).collect(Collectors.toList()));
        return data;
    }

    /** Investment records by bookkeeper ({userId, name, portrait}, else the record's userId): money is 投入 less 转出. */
    private static List<JSONObject> investors(List<JSONObject> records) {
        Map<Long, JSONObject> byUser = new LinkedHashMap<>();
        for (JSONObject record : records) {
            JSONObject keeper = record.get("bookkeeper") instanceof Map ? record.getJSONObject("bookkeeper") : new JSONObject();
            long userId = keeper.getLongValue("userId") > 0 ? keeper.getLongValue("userId") : record.getLongValue("userId");
            JSONObject investor = byUser.computeIfAbsent(userId, id -> new JSONObject(new LinkedHashMap<>(Map.of("userId", id,
                "name", keeper.getString("name") == null ? "" : keeper.getString("name"),
                "portrait", keeper.getString("portrait") == null ? "" : keeper.getString("portrait"), "money", java.math.BigDecimal.ZERO))));
            java.math.BigDecimal money = record.getBigDecimal("money") == null ? java.math.BigDecimal.ZERO : record.getBigDecimal("money");
            investor.put("money", investor.getBigDecimal("money").add("转出".equals(record.getString("saleStatus")) ? money.negate() : money));
        }
        return new ArrayList<>(byUser.values());
    }

    /** A daily bill list's totals: allCost (支出), allSale (收入) and earnings, in all and as year, month and today. */
    private static JSONObject dailyTotals(List<JSONObject> bills) {
        String today = now().substring(0, 10);
        JSONObject totals = dailySection(bills, "");
        totals.put("count", bills.size());
        totals.put("year", dailySection(bills, today.substring(0, 4)));
        totals.put("month", dailySection(bills, today.substring(0, 7)));
        totals.put("today", dailySection(bills, today));
        return totals;
    }

    private static JSONObject dailySection(List<JSONObject> bills, String datePrefix) {
        java.math.BigDecimal cost = java.math.BigDecimal.ZERO, sale = java.math.BigDecimal.ZERO;
        for (JSONObject bill : bills) {
            if (!String.valueOf(bill.get("date")).replace('/', '-').startsWith(datePrefix)) continue;
            java.math.BigDecimal money = new java.math.BigDecimal(String.valueOf(bill.getOrDefault("money", "0")).matches("-?\\d+(\\.\\d+)?")
                ? String.valueOf(bill.get("money")) : "0");
            if ("收入".equals(bill.getString("saleStatus"))) sale = sale.add(money); else cost = cost.add(money);
        }
        JSONObject section = new JSONObject(true);
        for (Object[] part : new Object[][] {{"allCost", cost}, {"allSale", sale}, {"earnings", sale.subtract(cost)}}) {
            java.math.BigDecimal value = (java.math.BigDecimal) part[1];
            section.put((String) part[0], Map.of("name", value.stripTrailingZeros().toPlainString(), "value", value.doubleValue()));
        }
        return section;
    }

    /** Statistics: how many records and the sum of each numeric field over them. */
    private static JSONObject stats(List<JSONObject> records) {
        JSONObject sums = new JSONObject(true);
        for (JSONObject record : records) {
            for (Map.Entry<String, Object> entry : record.entrySet()) {
                String key = entry.getKey();
                if (key.matches("(?i).*(id|phone|mobile|date|time|vin|number|no|code|sort)$")) continue;
                String text = String.valueOf(entry.getValue());
                if (!text.matches("-?\\d{1,12}(\\.\\d+)?")) continue;
                sums.put(key, new java.math.BigDecimal(text).add(sums.getBigDecimal(key) == null
                    ? java.math.BigDecimal.ZERO : sums.getBigDecimal(key)));
            }
        }
        if (sums.containsKey("sale") && sums.containsKey("cost") && !sums.containsKey("profit")) {
            sums.put("profit", sums.getBigDecimal("sale").subtract(sums.getBigDecimal("cost")));
        }
        sums.put("count", records.size());
        sums.put("total", records.size());
        return sums;
    }

    /** A record as the app reads it: a user without the session it holds; a book or shop with its counts worked out
     *  from the records held. */
    private JSONObject shown(String table, JSONObject record) {
        if (table.equals("user")) {
            JSONObject user = copy(record);
            user.keySet().removeAll(Set.of("token", "sessionId"));
            return user;
        }
        if (table.equals("citywide:clueComment")) {
            // A comment as the clue's page reads it: with who wrote it (sender) and whom it answers (replyTo).
            JSONObject comment = copy(record);
            comment.put("sender", brief(record.getLongValue("userId")));
            comment.put("replyTo", brief(record.getLongValue("replyId")));
            return comment;
        }
        if (!table.equals("accountBook") && !table.equals("stores")) return copy(record);
        String idName = table.equals("accountBook") ? "bookId" : "storeId";
        long id = record.getLongValue("id");
        JSONObject shown = copy(record);
        shown.put("contactCount", table(table + ":contact").values().stream().filter(c -> c.getLongValue(idName) == id).count());
        shown.put("stockCount", table("bill").values().stream()
            .filter(b -> b.getLongValue(idName) == id && "库存".equals(b.getString("saleStatus"))).count());
        JSONObject owner = table("user").get(record.getLongValue("userId"));
        if (owner != null) {
            JSONObject brief = brief(owner.getLongValue("userId"));
            brief.put("vip", vipStatusOf(owner));
            shown.put("owner", brief);
            shown.put("vipStatus", vipStatusOf(owner));
        }
        return shown;
    }

    /** A user as other records show them; null when the server holds no such user. */
    private JSONObject brief(long userId) {
        JSONObject user = table("user").get(userId);
        if (user == null) return null;
        JSONObject brief = new JSONObject(true);
        for (String key : List.of("userId", "nickname", "phone", "portraitUrl")) brief.put(key, user.get(key));
        return brief;
    }

    // ---- sign-in, session and VIP

    private JSONObject sendCode(JSONObject params) {
        String phone = params.getString("phone");
        if (phone == null || !phone.matches("1\\d{10}")) return fail(400, "请输入正确的手机号");
        codes.put(phone, String.format("%06d", random.nextInt(1_000_000)));
        System.out.println("stand-in server: code for " + phone + " is " + codes.get(phone));
        return ok(true);
    }

    private JSONObject login(JSONObject params, boolean newSession) {
        String phone = params.getString("phone");
        String code = params.getString("code");
        if (phone == null || code == null || !code.equals(codes.get(phone))) return fail(400, "验证码错误或已失效");
        codes.remove(phone);
        JSONObject user = table("user").values().stream().filter(u -> phone.equals(u.getString("phone"))).findFirst()
            .orElseGet(() -> newUser(phone));
        if (!newSession) return ok(Map.of("user", user));
        user.put("token", UUID.randomUUID().toString());
        user.put("sessionId", UUID.randomUUID().toString());
        return ok(signedIn(user));
    }

    private JSONObject newUser(String phone) {
        long id = ++lastId;
        JSONObject user = new JSONObject(true);
        user.put("userId", id);
        user.put("id", id);
        user.put("phone", phone);
        user.put("nickname", "用户" + phone.substring(phone.length() - 4));
        user.put("portraitUrl", "");
        user.put("commandPwd", "");
        JSONObject vip = new JSONObject(true);
        vip.put("status", "未开通");
        vip.put("vipDays", 0);
        user.put("vip", vip);
        user.put("vipStatus", "未开通");
        // A map of its own: the auth step (contract/get/personalAuth2Url) turns its status to 已实名.
        user.put("identity", new JSONObject(new HashMap<>(Map.of("status", "未实名"))));
        table("user").put(id, user);
        return user;
    }

    private JSONObject autoLogin(JSONObject params) {
        JSONObject user = table("user").get(longOf(params, "userId"));
        if (user == null || (params.getString("phone") != null && !params.getString("phone").equals(user.getString("phone")))) {
            return fail(400, "登录已失效，请重新登录");
        }
        return ok(signedIn(user));
    }

    /** What a sign-in hands the app: the user, the books, finance books and shops the user belongs to, the last choices. */
    private JSONObject signedIn(JSONObject user) {
        long userId = user.getLongValue("userId");
        JSONObject data = new JSONObject(true);
        data.put("user", user);
        data.put("accountBook", memberOf(userId, MEMBERS[0]));
        data.put("booksets", memberOf(userId, MEMBERS[1]));
        data.put("shops", memberOf(userId, MEMBERS[2]));
        data.put("lastBookId", user.getLongValue("bookId"));
        data.put("lastBooksetId", user.getLongValue("bsId"));
        data.put("lastStoreId", user.getLongValue("storeId"));
        return data;
    }

    /** The books, finance books or shops (members[0]) the user created or is a member of (books and finance books newest first), each with the
     *  user's role in it (bookRole, storeRole, else role; managerRole): the one their member record holds (the creator's
     *  管理员, a member's as added or set), else, for a creator the server holds no member record of, 管理员. */
    private List<JSONObject> memberOf(long userId, String[] members) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject record : table(members[0]).values()) {
            JSONObject member = table(members[1]).values().stream()
                .filter(m -> m.getLongValue("userId") == userId && m.getLongValue(members[2]) == record.getLongValue("id"))
                .findFirst().orElse(null);
            if (member == null && record.getLongValue("userId") != userId) continue;
            String role = member != null ? member.getString("role") : "管理员";
            JSONObject shown = shown(members[0], record);
            shown.put(members[0].equals("accountBook") ? "bookRole" : members[0].equals("stores") ? "storeRole" : "role", role);
            shown.put("managerRole", "管理员".equals(role));
            list.add(members[0].equals("accountBook") ? withRights(shown, userId) : shown);
        }
        // Shops as made, oldest first: the shop create page selects the last one the user manages (the new one), and
        // the drawer's sort appends shops it has not saved in this order.
        if (!members[0].equals("stores")) Collections.reverse(list);
        return list;
    }

    /** The book as the user reads it, with the rights their role in it grants (BOOK_RIGHTS): every one for its creator
     *  and a 管理员, else those switched on for them on the permission pages. */
    private JSONObject withRights(JSONObject book, long userId) {
        JSONObject member = firstWith("accountBook:contact", "bookId", book.get("id"), "userId", userId);
        boolean admin = book.getLongValue("userId") == userId || member != null && "管理员".equals(member.getString("role"));
        for (String right : BOOK_RIGHTS) {
            String flag = "is" + capitalize(right.equals("getStatistics") ? "statistics" : right);
            book.put(right, admin || member != null && member.getBooleanValue(flag));
        }
        return book;
    }

    /** The time a record is made at, as the app reads createTime. */
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private JSONObject checkSession(JSONObject params) {
        JSONObject user = userOf(params);
        JSONObject data = new JSONObject(true);
        data.put("sessionId", user.getString("sessionId"));
        data.put("status", user.getString("sessionId") != null && user.getString("sessionId").equals(params.getString("uSessionId")));
        return ok(data);
    }

    private JSONObject userOf(JSONObject params) {
        JSONObject user = table("user").get(longOf(params, "userId"));
        if (user == null) throw new IllegalArgumentException("unknown userId");
        return user;
    }

    /** The user whose VIP covers the book or shop of a vipStatus2 check: its creator. */
    private JSONObject ownerOf(JSONObject params) {
        String table = "店铺".equals(params.getString("type")) ? "stores" : "accountBook";
        JSONObject record = table(table).get(longOf(params, "id"));
        return record == null ? userOf(params) : table("user").getOrDefault(record.getLongValue("userId"), userOf(params));
    }

    private static String vipStatusOf(JSONObject user) {
        return user.getJSONObject("vip").getString("status");
    }

    // ---- orders: created unpaid; only markPaid pays one

    private JSONObject createOrder(Route route, JSONObject params) {
        long id = ++lastId;
        JSONObject order = new JSONObject(true);
        copyFields(params, order);
        order.put("id", id);
        order.put("orderId", id);
        order.put("orderNumber", "SO" + id);
        order.put("module", route.module());
        order.put("pid", params.getString("productId"));
        order.put("totalAmount", params.getString("price"));
        order.put("paid", false);
        order.put("status", "未支付");
        order.put("createTime", now());
        table("order").put(id, order);
        return ok(order);
    }

    /** The count a module's paid orders bought for the book (bookId) of a book's package, else for the user (the order's
     *  target, else its payer): each order's item (of the items listed at itemsPath, named by its productId) gives its count. */
    private int left(String module, String itemsPath, JSONObject params) {
        boolean byBook = !module.equals("smsBuy") && !module.equals("contractBuy");
        return -used.getOrDefault(module + "#" + params.get(byBook ? "bookId" : "userId"), 0) + table("order").values().stream()
            .filter(o -> module.equals(o.getString("module")) && o.getBooleanValue("paid") && (byBook
                ? same(o.get("bookId"), params.get("bookId"))
                : same(o.getLongValue("target") > 0 ? o.get("target") : o.get("userId"), params.get("userId"))))
            .mapToInt(o -> table(parse(itemsPath).table()).values().stream()
                .filter(item -> item.values().stream().anyMatch(v -> same(v, o.get("productId"))))
                .mapToInt(item -> item.getIntValue("count")).findFirst().orElse(0))
            .sum();
    }

    /** One of a package used (a query made, a contract sent), while some is left. */
    private void use(String module, String itemsPath, JSONObject params) {
        boolean byBook = !module.equals("smsBuy") && !module.equals("contractBuy");
        if (left(module, itemsPath, params) > 0) used.merge(module + "#" + params.get(byBook ? "bookId" : "userId"), 1, Integer::sum);
    }

    private JSONObject findOrder(Route route, JSONObject params) {
        Long id = idOf(params, "orderId");
        if (id != null && table("order").containsKey(id)) return table("order").get(id);
        List<JSONObject> orders = table("order").values().stream()
            .filter(o -> o.getString("module").equals(route.module()) && same(o.get("userId"), params.get("userId"))
                && (params.get("productId") == null || same(o.get("productId"), params.get("productId"))))
            .collect(Collectors.toList());
        return orders.isEmpty() ? new JSONObject() : orders.get(orders.size() - 1);
    }

    // ---- helpers

    private LinkedHashMap<Long, JSONObject> table(String name) {
        return tables.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** An image uploaded to upload/img, kept among the server's files; the address that serves it. */
    synchronized String keepUpload(byte[] image) {
        String name = "upload" + (++lastId) + ".jpg";
        files.put(name, image);
        return baseUrl + "files/" + name;
    }

    /** The text as a QR code PNG kept among the server's files; the address that serves it. */
    private String qrcode(String text, int size) {
        String name = "qrcode" + (++lastId) + ".png";
        files.put(name, qrcodePng(text, size));
        return baseUrl + "files/" + name;
    }

    /** The text as a QR code, a black-on-white PNG of size px square (zxing's own size for 0). */
    private static byte[] qrcodePng(String text, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (WriterException | IOException error) {
            throw new IllegalArgumentException(error.getMessage());
        }
    }

    /** The table's first record whose two fields hold the two values (a member by its shop and user ...); null if none. */
    private JSONObject firstWith(String name, String field, Object value, String otherField, Object otherValue) {
        return table(name).values().stream().filter(r -> same(r.get(field), value) && same(r.get(otherField), otherValue))
            .findFirst().orElse(null);
    }

    /** Settings a module keeps per book, shop, finance book or else per user (attendance/set/..., attendance/get/mySetting). */
    private JSONObject settingsOf(String module, JSONObject params) {
        String scope = SCOPE_KEYS.stream().filter(key -> longOf(params, key) != null).findFirst().orElse("userId");
        return settings.computeIfAbsent(module + "|" + scope + "=" + longOf(params, scope), key -> new JSONObject(true));
    }

    private static String parentIdName(Route route) {
        return new Route(route.path(), route.module(), route.verb(), "", false, false, false, false).idName();
    }

    /** The positive id under the name, or else under "id"; null when neither is given. */
    private static Long idOf(JSONObject params, String name) {
        Long id = longOf(params, name);
        return id != null ? id : longOf(params, "id");
    }

    private static Long longOf(JSONObject params, String key) {
        Object value = params.get(key);
        String text = value == null ? "" : value.toString().trim();
        return text.matches("\\d{1,18}") && Long.parseLong(text) > 0 ? Long.parseLong(text) : null;
    }

    /** Copies the fields sent, but never over a record's own id or its creator. */
    private static void copyFields(JSONObject from, JSONObject to) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            String key = entry.getKey();
            boolean ownId = key.equals("id") || (key.endsWith("Id") && to.containsKey("id") && same(to.get(key), to.get("id")));
            if (TRANSPORT_KEYS.contains(key) || ownId || (key.equals("userId") && to.containsKey(key))) continue;
            to.put(key, entry.getValue());
        }
    }

    private static JSONObject copy(JSONObject record) {
        return new JSONObject(new LinkedHashMap<>(record));
    }

    /** The car with its detection: each key of detection.json the car lacks, with a copy of the sections it starts with. */
    private static JSONObject detectionOf(JSONObject car) {
        DETECTION.forEach((key, sections) -> {
            if (!key.equals("_")) car.putIfAbsent(key, JSON.parseArray(JSON.toJSONString(sections)));
        });
        return car;
    }

    /** A JSON file beside this class (catalogue.json, detection.json). */
    private static JSONObject resource(String name) {
        try (InputStream in = Api.class.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException("stubs/server/" + name + " is not on the classpath");
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    private static JSONObject ok(Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", 200);
        reply.put("msg", "成功");
        reply.put("data", data);
        return reply;
    }

    private static JSONObject fail(int code, String msg) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", code);
        reply.put("msg", msg);
        return reply;
    }
}
