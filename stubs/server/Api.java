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
    // Who belongs to a book, finance book or shop: its table, the table of its members, the id name that joins them, the
    // name the app gives its user's id (a finance book's creator and members: uid).
    private static final String[][] MEMBERS = {{"accountBook", "accountBook:contact", "bookId", "userId"},
        {"finance:bookset", "finance:member", "bsId", "uid"}, {"stores", "stores:contact", "storeId", "userId"}};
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
    // A car's records and their switches (staff, customer), which a shop car shows as its book car holds them.
    private static final List<String> RECORD_KEYS = List.of("claimSettlement", "maintenanceUrl", "mileagerecord", "batteryReport",
        "showStaffMaintain2", "showCustomerMaintain2", "showStaffMaintain", "showCustomerMaintain", "showStaffMileagerecord",
        "showCustomerMileagerecord", "showStaffBattery", "showCustomerBattery");
    // Lists of what every user published, whose userId is the reader's, not the publisher's (the trade's wholesale list).
    private static final Set<String> SHARED_LISTS = Set.of("wholesale/get/cars", "wholesale/search/cars");
    // Lists the callers read as an object ({list, <things>, total ...}) although they send no paging.
    private static final Set<String> OBJECT_LISTS = Set.of("accountBook/get/contacts", "bookRole/get",
        "bill/getBills/byIds", "stores/get/contacts", "finance/member/get", "finance/bookset/get", "finance/subject/get",
        // A shop's custom price tag designs, which the share-car page reads as data.list.
        "shop/poster/design/list");
    // A car's detection as it starts (detection.json beside this class): its sections under each key (skeleton, facade ...).
    private static final JSONObject DETECTION = resource("detection.json");
    // The finance charts (finance.json beside this class): each accounting standard's subjects and profit statement lines.
    private static final JSONObject FINANCE = resource("finance.json");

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
            // A daily bill's approval as a timeline (daily/get/approvalRecords/v2), which parse takes for daily/get/approvalRecords.
            if (rawPath.equals("daily/get/approvalRecords/v2")) return ok(approvalFlows(params));
            return answer(parse(rawPath), params);
        } catch (IllegalArgumentException unknown) {
            return fail(400, unknown.getMessage());
        }
    }

    private JSONObject answer(Route route, JSONObject params) {
        String path = route.path();
        switch (path) {
            case "code/get": return sendCode(params);
            // ReliableOssUploadService's STS request (posted to the blank path): credentials for the OSS stand-in (Oss).
            case "": return ok(Oss.credentials(baseUrl, userOf(params).getLongValue("userId")));
            case "user/login": return login(params, true);
            case "user/login/reset/pwd": return login(params, false);
            case "user/autoLogin": return autoLogin(params);
            case "huawei/user/login": return fail(400, "一键登录不可用，请使用验证码登录");
            case "user/check/sessionId": return checkSession(params);
            // The app's config: the 发现 tab's 直播, 电池报告 and 违章查询 (living, batteryReport, breakrules) on, each page's paid steps
            // behind their own gates.
            case "app/system/config": {
                JSONObject config = settingsOf("app", params);
                for (String on : List.of("living", "batteryReport", "breakrules")) config.putIfAbsent(on, true);
                return ok(config);
            }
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
                // A notice list (账本, 系统 ...: type): the user's notices of that type (v2/msg/add), newest first.
                return ok(page(route, params, filter(parse("msg/get/msgs"), new JSONObject(Map.of("userId", params.get("userId"), "type", params.get("type"))))));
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
            // A wheel saved again (prize/wheel/add with the id its first save answered, which the tabs keep) is that wheel changed.
            case "prize/wheel/add": if (table(route.table()).containsKey(idOf(params, "wheelId"))) return update(route, params); break;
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
                JSONObject report = newReport(params);
                detectionOf(car).forEach((key, value) -> {
                    if (DETECTION.containsKey(key) && !key.equals("_")) report.put(key, JSON.parseArray(JSON.toJSONString(value)));
                });
                JSONObject person = params.getJSONObject("detectionPerson");
                report.put("detectionPerson", person == null ? "" : person.getString("name"));
                return ok(report);
            }
            // A third-party report uploaded for a car (bill/upload/detectionReport: billId, pdf {name, value, status}, bindId: the
            // car's id when saved to bind it, else 0) is the car's one 第三方 report, kept among its reports as a generated one
            // is, with its own reportId, number, time and token; bound (its bindId its reportId) when saved to bind. Uploaded
            // again it is that report changed; uploaded with no pdf value (删除) it goes.
            case "bill/upload/detectionReport": {
                JSONObject car = table("bill").get(longOf(params, "billId"));
                if (car == null) return fail(400, "记录不存在");
                JSONObject report = firstWith("bill:detectionReport", "billId", car.get("billId"), "type", "第三方");
                JSONObject pdf = params.getJSONObject("pdf");
                if (pdf == null || pdf.getJSONArray("value") == null || pdf.getJSONArray("value").isEmpty()) {
                    if (report != null) table("bill:detectionReport").remove(report.getLongValue("id"));
                    return ok(true);
                }
                if (report == null) report = newReport(params).fluentPut("type", "第三方");
                report.put("pdf", pdf);
                report.put("bindId", longOf(params, "bindId") == null ? 0L : report.getLongValue("reportId"));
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
            // The book's last car number (accountBook/get/lastCarNum: bookId), which the car create page's 车辆编号 offers: the
            // carNum of the book's car saved last with one, as text; none (blank) for a book with none.
            case "accountBook/get/lastCarNum":
                return ok(table("bill").values().stream().filter(b -> same(b.get("bookId"), params.get("bookId")))
                    .map(b -> b.getString("carNum")).filter(n -> n != null && !n.isBlank()).reduce((a, b) -> b).orElse(""));
            // The user's books (accountBook/get), one of them (accountBook/getBook: bookId) and a book just created, each
            // with the user's role and the rights it grants (withRights); 查询记录's book pages (carMaintain/get/books,
            // maintainRecord/get/books, batteryReport/getPermissionBooks: userId) are those books too (bookId, bookName).
            case "accountBook/get": case "carMaintain/get/books": case "maintainRecord/get/books": case "batteryReport/getPermissionBooks":
                return ok(memberOf(params.getLongValue("userId"), MEMBERS[0]));
            // A finance book made (finance/bookset/crt: uid, rule) starts with the subjects of the accounting standard picked
            // (rule), as finance.json holds them, and is answered with the user's finance books (booksets), oldest first: the
            // create page makes the last one the user created current.
            case "finance/bookset/crt": {
                JSONObject bookset = create(route, params);
                for (Object each : FINANCE.getJSONObject("subjects").getJSONArray(String.valueOf(bookset.getIntValue("rule")))) {
                    JSONArray row = (JSONArray) each;
                    JSONObject subject = new JSONObject(true);
                    subject.fluentPut("bsId", bookset.get("bsId")).fluentPut("code", row.get(0)).fluentPut("name", row.get(1))
                        .fluentPut("type", row.get(2)).fluentPut("orien", row.get(3)).fluentPut("key", row.get(4)).fluentPut("parent", "")
                        .fluentPut("status", true).fluentPut("acIds", new JSONArray()).fluentPut("acIgnore", new JSONArray());
                    create(parse("finance/subject/add"), subject);
                }
                List<JSONObject> booksets = memberOf(params.getLongValue("uid"), MEMBERS[1]);
                Collections.reverse(booksets);
                return ok(Map.of("booksets", booksets));
            }
            // A finance book's periods (finance/voucher/date/get: bsId): the months from its start (date) to this month or its
            // last voucher's, whichever is later.
            case "finance/voucher/date/get": return ok(Map.of("dates", financeMonths(params)));
            // A voucher's number (finance/voucher/num/get: bsId, type, date): the next after those of its type in its month.
            case "finance/voucher/num/get": {
                String month = String.valueOf(params.getOrDefault("date", "")).substring(0, 7);
                return ok(Map.of("num", vouchersOf(params).stream().filter(v -> same(v.get("type"), params.get("type"))
                    && v.getString("date").startsWith(month)).mapToInt(v -> v.getIntValue("num")).max().orElse(0) + 1));
            }
            case "finance/stat/voucher/query": return ok(page(route, params, voucherQuery(params)));
            case "finance/stat/balance/query": return ok(balances(params));
            case "finance/stat/profit/query": return ok(profitStatement(params));
            // The finance book page's 财会指标 (finance/stat/data/get: bsId, the month date) from its vouchers, as its tips
            // name them: 利润总额, 销售费用 and 管理费用 the month's lines of its 利润表; 现金, 银行存款, 应收账款, 应付账款 and
            // 主营业务收入 those subjects' balances at the month's end; 存货 the stock subjects' (14xx), debit less credit.
            case "finance/stat/data/get": return ok(financeStat(params));
            case "accountBook/getBook": {
                JSONObject book = table("accountBook").get(longOf(params, "bookId"));
                if (book == null) break;
                return ok(withRights(shown("accountBook", book), params.getLongValue("userId")));
            }
            // An overview book made (accountBook/create with overview, the 总览账本 create page) is kept as the app tells one
            // (bookType 总览账本), the books picked (books) its links (linksOf).
            case "accountBook/create":
                if (params.getBooleanValue("overview")) params.put("bookType", "总览账本");
                return ok(withRights(copy(create(route, params)), params.getLongValue("userId")));
            // A book linked to an overview book on 总账关联账本 or unlinked (accountBook/set/links: bookId, targetId, isLink) joins
            // or leaves its links; accountBook/get/links lists the books linked.
            case "accountBook/set/links": {
                JSONArray links = linksOf(params.get("bookId"));
                if (links == null) return fail(400, "非总览账本");
                links.removeIf(b -> same(b, params.get("targetId")));
                if (params.getBooleanValue("isLink")) links.add(params.get("targetId"));
                return ok(true);
            }
            case "accountBook/get/links": {
                JSONArray links = linksOf(params.get("bookId"));
                return ok((links == null ? new JSONArray() : links).stream().map(b -> table("accountBook").get(Long.valueOf(String.valueOf(b))))
                    .filter(Objects::nonNull).map(b -> shown("accountBook", b)).collect(Collectors.toList()));
            }
            // A book's close (v3/book/closed-acct/add: bookId, info: name and the ranges daily, stock, sold, each {sdate, edate})
            // is kept with those fields at the top, as 封账记录 lists them (v3/book/closed-acct/list), sealed (closed) by whom
            // (person, by name) on what day (date); a change (upt, status/upt: info with its id) is kept on it, a seal or unseal
            // by whom and when; del takes it away.
            case "book/closed-acct/add": case "book/closed-acct/upt": case "book/closed-acct/status/upt": case "book/closed-acct/del": {
                JSONObject info = params.get("info") instanceof JSONObject ? (JSONObject) params.remove("info") : new JSONObject();
                Route closes = parse("book/closed-acct/list");
                JSONObject close = path.endsWith("add") ? create(closes, params) : table(closes.table()).get(longOf(info, "id"));
                if (close == null) return fail(400, "记录不存在");
                if (path.endsWith("del")) return ok(table(closes.table()).remove(close.getLongValue("id")) != null);
                copyFields(info, close);
                close.putIfAbsent("closed", true);
                JSONObject user = brief(params.getLongValue("userId"));
                if (!path.equals("book/closed-acct/upt")) {
                    close.put("person", user == null ? new JSONObject() : user.fluentPut("name", user.get("nickname")));
                    close.put("date", now().substring(0, 10));
                }
                return ok(close);
            }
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
            // A batch price adjustment of a book's cars (adjustPrice/book: bookId, ids, each price sent with its type: 0 / 1 less
            // / more by that many 万元, 2 / 3 less / more by that percent) changes that price on each of the book's cars named
            // that holds one, under the name the car page keeps it (线上店铺标价 externalBiddingPrice, 线下店铺标价 hallPrice, 店铺
            // 销售底价 floorPrice, 账本内部底价 staffMoney, 同行内网底价 colleaguePrice, 全国批发价 wholesalePrice); the adjustment
            // is kept, with who made it (user) and how many cars (count), among the book's 调价记录 (adjustPrice/book/records/get).
            case "adjustPrice/book": {
                JSONArray ids = params.getJSONArray("ids");
                List<JSONObject> cars = table("bill").values().stream().filter(car -> same(car.get("bookId"), params.get("bookId"))
                    && ids != null && ids.stream().anyMatch(id -> same(id, car.get("id")))).collect(Collectors.toList());
                String[][] prices = {{"bidPrice", "bpType", "externalBiddingPrice"}, {"hallPrice", "hpType", "hallPrice"},
                    {"shopStaffPrice", "sspType", "floorPrice"}, {"staffPrice", "stpType", "staffMoney"},
                    {"marketPrice", "mpType", "colleaguePrice"}, {"wholesalePrice", "wpType", "wholesalePrice"}};
                for (JSONObject car : cars) {
                    for (String[] price : prices) {
                        String by = String.valueOf(params.getOrDefault(price[0], "")).trim();
                        String was = String.valueOf(car.getOrDefault(price[2], "")).trim();
                        if (!by.matches("\\d+(\\.\\d+)?") || !was.matches("\\d+(\\.\\d+)?")) continue;
                        java.math.BigDecimal old = new java.math.BigDecimal(was);
                        int type = params.getIntValue(price[1]);
                        java.math.BigDecimal change = type < 2 ? new java.math.BigDecimal(by)
                            : old.multiply(new java.math.BigDecimal(by)).divide(java.math.BigDecimal.valueOf(100));
                        java.math.BigDecimal now = (type % 2 == 0 ? old.subtract(change) : old.add(change)).max(java.math.BigDecimal.ZERO)
                            .setScale(4, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
                        car.put(price[2], now.toPlainString());
                        // The inner price in yuan beside it, as the car page saves them together.
                        if (price[2].equals("staffMoney")) {
                            car.put("staffPrice", now.multiply(java.math.BigDecimal.valueOf(10000)).intValue());
                            car.put("staffSaleMoney", String.valueOf(car.get("staffPrice")));
                        }
                    }
                }
                JSONObject record = create(parse("adjustPrice/book/records/get"), params);
                record.put("user", brief(params.getLongValue("userId")));
                record.put("count", cars.size());
                return ok(true);
            }
            // A recycle bin's row restored (recycle/restore/recycle: recycleId) puts the car it holds (billId) back where it was.
            case "recycle/restore/recycle": {
                JSONObject recycled = table("recycle").get(longOf(params, "recycleId"));
                JSONObject car = recycled == null ? null : trash.remove("bill#" + recycled.getLongValue("billId"));
                if (car == null) return fail(400, "记录不存在");
                table("recycle").remove(recycled.getLongValue("id"));
                table("bill").put(car.getLongValue("id"), car);
                return ok(true);
            }
            // A book's unsettled bills (book/uncleared/get/bills: bookId, type 0 costs / 1 sales, item, person, startDate,
            // endDate): the costs (costList) or sales (saleList) of its cars whose payments (items: money) come to less than
            // their amount (allMoney), each with what is left (unpaid); with the sums of their amounts and payments.
            case "book/uncleared/get/bills": {
                boolean sales = params.getIntValue("type") == 1;
                String[] names = sales ? new String[] {"saleList", "saleId", "saleName", "saleAmount", "payee", "receiptDate"}
                    : new String[] {"costList", "costId", "costName", "costAmount", "payer", "payDate"};
                String item = String.valueOf(params.getOrDefault("item", "")).trim();
                String from = String.valueOf(params.getOrDefault("startDate", "")).replace('/', '-');
                String to = String.valueOf(params.getOrDefault("endDate", "")).replace('/', '-');
                List<JSONObject> rows = new ArrayList<>();
                java.math.BigDecimal allAmount = java.math.BigDecimal.ZERO, allPaid = java.math.BigDecimal.ZERO;
                for (JSONObject car : filter(parse("bill/get/bill"), new JSONObject(Map.of("bookId", params.getOrDefault("bookId", ""))))) {
                    JSONArray list = car.getJSONArray(names[0]);
                    for (Object each : list == null ? new JSONArray() : list) {
                        JSONObject bill = (JSONObject) each;
                        JSONObject all = bill.getJSONObject("allMoney");
                        java.math.BigDecimal amount = decimal(all != null && decimal(all.get("value")).signum() != 0
                            ? all.get("value") : bill.get(names[3]));
                        java.math.BigDecimal paid = java.math.BigDecimal.ZERO;
                        JSONArray payments = bill.getJSONArray("items");
                        for (Object payment : payments == null ? new JSONArray() : payments) {
                            JSONObject money = ((JSONObject) payment).getJSONObject("money");
                            paid = paid.add(decimal(money == null ? null : money.get("value")));
                        }
                        JSONObject person = bill.getJSONObject(names[4]);
                        String date = String.valueOf(bill.getOrDefault(names[5], "")).replace('/', '-');
                        if (paid.compareTo(amount) >= 0 || !item.isEmpty() && !item.equals(bill.getString(names[2]))
                            || params.getLongValue("person") > 0 && (person == null || !same(person.get("userId"), params.get("person")))
                            || from.matches("\\d{4}-\\d{2}-\\d{2}") && date.compareTo(from) < 0
                            || to.matches("\\d{4}-\\d{2}-\\d{2}") && date.substring(0, Math.min(10, date.length())).compareTo(to) > 0) continue;
                        JSONObject row = new JSONObject(true);
                        row.put("id", bill.get(names[1]));
                        row.put("billId", car.get("id"));
                        row.put("itemName", bill.get(names[2]));
                        row.put("allMoney", amount);
                        row.put("money", paid);
                        row.put("unpaid", amount.subtract(paid));
                        row.put("carSystem", car.get("carSystem"));
                        JSONObject image = car.getJSONObject("carImage");
                        row.put("img", image == null ? "" : image.getString("first"));
                        rows.add(row);
                        allAmount = allAmount.add(amount);
                        allPaid = allPaid.add(paid);
                    }
                }
                Object page = page(route, params, rows);
                if (page instanceof JSONObject) ((JSONObject) page).fluentPut("allAmount", allAmount).fluentPut("allPaid", allPaid);
                return ok(page);
            }
            // A book's members who hold no account (added by a phone no user holds: userId 0), which the member list shows
            // as 未注册 (accountBook/get/notactive/contacts: bookId).
            case "accountBook/get/notactive/contacts":
                return ok(filter(parse("accountBook/get/contacts"), params).stream().filter(m -> m.getLongValue("userId") == 0)
                    .map(m -> shown("accountBook:contact", m)).collect(Collectors.toList()));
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
            // A car's record switches (bill/modify/maintain2Status 出险记录, maintainStatus 维保记录, mileagerecordStatus 里程记录,
            // batteryStatus 电池报告: billId, type 0 the staff side, 1 the customer side). Sent with the flag's new value (the book's
            // car page) it is kept as sent; sent with type alone (the shop car's 设置车辆) the flag that type names turns over on
            // the car, by the app's rule: staff off clears customer, customer on sets staff.
            case "bill/modify/maintain2Status": case "bill/modify/maintainStatus": case "bill/modify/mileagerecordStatus":
            case "bill/modify/batteryStatus": {
                String kind = capitalize(route.thing().replaceFirst("Status$", ""));
                String staff = "showStaff" + kind;
                String customer = "showCustomer" + kind;
                JSONObject car = table("bill").get(longOf(params, "billId"));
                if (car == null || params.containsKey(staff) || params.containsKey(customer)) break;
                boolean customerSide = params.getIntValue("type") == 1;
                boolean on = !car.getBooleanValue(customerSide ? customer : staff);
                car.put(customerSide ? customer : staff, on);
                if (customerSide && on) car.put(staff, true);
                if (!customerSide && !on) car.put(customer, false);
                return ok(shown("bill", car));
            }
            // A price tag print is checked first (pricetag/check: userId, sbId, shopId): refused while the user's VIP is not
            // open, which the share-car page answers with the VIP page.
            case "pricetag/check": {
                JSONObject user = table("user").get(longOf(params, "userId"));
                return user != null && "已开通".equals(vipStatusOf(user)) ? ok(true) : fail(400, "开通会员后可打印价签");
            }
            // A shop's car list (stores/get/bills, stores/search/bills) as the shop tab's bar asks it: the cars whose shop
            // price (万) lies in the price range picked (priceRate: 4万以内, 4-6万 ... 42万以上), in the order picked (sort:
            // 标价从低到高, 标价从高到低; else newest first).
            case "stores/get/bills": case "stores/search/bills": {
                String rate = String.valueOf(params.remove("priceRate"));
                String sort = String.valueOf(params.remove("sort"));
                List<JSONObject> cars = filter(route, params).stream()
                    .filter(car -> inPriceRate(car.getDoubleValue("shopPrice"), rate)).collect(Collectors.toList());
                if (sort.startsWith("标价")) cars.sort(java.util.Comparator.comparingDouble(car -> car.getDoubleValue("shopPrice")));
                if (sort.equals("标价从高到低")) Collections.reverse(cars);
                return ok(page(route, params, cars));
            }
            // An application to be a shop's agent (stores/apply/join with no inviter, userId 0: the store page's agency
            // badge) is refused while the applicant's (applyId) VIP is not open, with the prompt the page shows beside
            // 立即升级VIP; an invited one (userId: the inviter) is kept as an application.
            case "stores/apply/join": {
                JSONObject applicant = table("user").get(longOf(params, "applyId"));
                if (longOf(params, "userId") == null && (applicant == null || !"已开通".equals(vipStatusOf(applicant)))) {
                    return fail(400, "请先升级VIP");
                }
                break;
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
            // The statistics' daily panel (daily/get/statistic: bookId, dateType, startDate, endDate, saletype, item,
            // payAccounts, startPrice, endPrice, selectAll, ignore, currentPage, pageSize): a page of the book's daily bills
            // in the range (bills, pageInfo) and the totals of those picked (data: all, less ignore; or ignore alone).
            case "daily/get/statistic": {
                List<JSONObject> bills = dailyInRange(params);
                Object page = page(parse("daily/get/bill"), params, bills);
                JSONObject answer = page instanceof JSONObject ? (JSONObject) page : new JSONObject(Map.of("bills", page));
                List<Object> ignore = params.getJSONArray("ignore") == null ? List.of() : params.getJSONArray("ignore");
                boolean all = !Boolean.FALSE.equals(params.getBoolean("selectAll"));
                answer.put("data", dailyStatistic(bills.stream()
                    .filter(b -> all != ignore.stream().anyMatch(id -> same(id, b.get("billId")))).collect(Collectors.toList())));
                return ok(answer);
            }
            // The 已售 list's statistics (bill/get/sold/data: bookId, userId: whom the list is read as) over the sold cars it
            // lists: how many and their profit (profitOf), in all and sold this month, the profit a car and what the cars'
            // profit settings leave unshared, the reader's shares, the cars the reader took in and sold, the days a car stood.
            case "bill/get/sold/data": return ok(soldData(params));
            // The statistics' 利润 panel (bill/get/statistic/profits: bookId, dateType 销售日期 / 收车日期, startDate, endDate,
            // positive): the book's cars sold in the range (how many, their profit and the profit a car) and the members'
            // shares of it (each car's profit setting: profitDetails, 填写提成 its type 2), with the cars each took in and sold.
            case "bill/get/statistic/profits": return ok(profits(params));
            // The statistics' 分析 panel, each chart over the months asked for (startDate, endDate: yyyy-MM; dateType 收车日期
            // dates a sold car by its getCarDate, else by its saleDate): the brands (brandType 车系: the series) of the cars sold,
            // by count or profit (statType 利润), each with its share; by month, the cars' profit, the daily balance and their
            // sum; the stock's cost at the month's end and its turnover (cars sold over the cars in stock on average); the profit
            // rate (profit over sales) and the cars sold; the daily income and expense.
            case "bill/get/statistic/analysis/brandSales": return ok(brandSales(params));
            case "bill/get/statistic/analysis/monthlyProfit": case "bill/get/statistic/analysis/costAndTurnoverRate":
            case "bill/get/statistic/analysis/profitRateAndSales": case "daily/get/statistic/analysis":
                return ok(analysis(path, params));
            // The investment panel's totals (accountBook/get/investment/data/v2: bookId, startDate, endDate) over the book's
            // daily bills in the range: 日常 expense, income and balance ({name, value}) and by item; the flows' totals are
            // theirs (the stand-in keeps no car flows in them).
            case "accountBook/get/investment/data": {
                JSONObject section = dailySection(dailyInRange(params), "");
                JSONObject data = new JSONObject(true);
                for (String[] name : new String[][] {{"allCost", "dailyCost"}, {"allSale", "dailySale"}, {"earnings", "dailyBalance"}}) {
                    data.put(name[0].equals("earnings") ? "balance" : name[0], section.get(name[0]));
                    data.put(name[1], section.get(name[0]));
                }
                JSONObject byItem = dailyStatistic(dailyInRange(params));
                data.put("dailyCosts", byItem.getJSONArray("list"));
                data.put("dailySales", byItem.getJSONArray("list2"));
                return ok(data);
            }
            // An account's investors (v3/stat/account/invest/data: bookId, account) over the investment records the list
            // shows (v3/bill/account/invest/add): each bookkeeper with what they put in (投入) less what they took out.
            case "stat/account/invest/data": return ok(investors(filter(parse("stat/account/invest/list"), params)));
            // A member's attendance setting (attendance/get/setting): the setting its group page saved (attendance/group/
            // setting/upt) for the group named (groupId), or else for the book's group whose members (attendance/group/
            // member/add: userIds) hold the user; with its groupId and its name.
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
            // An ask-off decided (attendance/handle/askoff: id, userId, remarks, result 同意 / 拒绝) leaves 待审批: its status is the
            // decision as the app's records read it (1 同意, 2 拒绝), so the pending counts (askoffCount) no longer count it; the
            // deciding user is its approver (userId, name, portrait, phone, as its asker is given) and the decision's time its
            // approvalTime, as the approval page reads them.
            case "attendance/handle/askoff": {
                params.put("status", "同意".equals(params.getString("result")) ? 1 : 2);
                params.put("approver", personWithPhone(params.getLongValue("userId")));
                params.put("approvalTime", now());
                break;
            }
            // An ask-off filed (attendance/apply/askoff: userId, startDate, endDate) carries, as its records and approval page
            // read them, its member (asker: userId, name, portrait, phone) and its days from its start to its end date, both
            // counted, as the 请假 form counts them (the app sends neither).
            case "attendance/apply/askoff": {
                params.put("asker", personWithPhone(params.getLongValue("userId")));
                params.put("days", java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(params.getString("startDate").trim().split(" ")[0]),
                    java.time.LocalDate.parse(params.getString("endDate").trim().split(" ")[0])) + 1);
                break;
            }
            // The ask-off records of a member (attendance/get/askoff/records: askId, getWaiting): the ask-offs the member filed in
            // the book, 待审批 ones on the page's waiting tab, decided ones on 审批记录.
            case "attendance/get/askoff/records": {
                Route asked = parse("attendance/get/askoff");
                return ok(page(asked, params, filter(asked, new JSONObject(Map.of("bookId", params.getOrDefault("bookId", "")))).stream()
                    .filter(a -> same(a.get("userId"), params.get("askId")) && "待审批".equals(a.getString("status")) == params.getBooleanValue("getWaiting"))
                    .collect(Collectors.toList())));
            }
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
            // Approvals (审批). A saved flow's starters (apprflow/uptStarter: starter) and switch (apprflow/enableFlow: enable) are
            // that flow's (id), which the flows read (apprflow/getFlows).
            case "apprflow/uptStarter": case "apprflow/enableFlow": return update(parse("apprflow/upt/flow"), params);
            // The in/out page's flows (churu/get/flows: bookId): those kept for it and the book's enabled 出入库 approval flows
            // (type 2), under the name that page reads (flowName).
            case "churu/get/flows": {
                List<JSONObject> flows = new ArrayList<>(filter(route, params));
                table("apprflow:flow").values().stream().filter(f -> same(f.get("bookId"), params.get("bookId")) && f.getIntValue("type") == 2
                    && f.getBooleanValue("enable")).forEach(f -> flows.add(copy(f).fluentPut("flowName", f.getString("name"))));
                return ok(flows);
            }
            // The 审批 lists: bill/shenpi/... the book's daily bills sent for approval, bill/churu/... its in/out applications
            // (approvalRows); a decision on the picked ones (bill/shenpi/approval/items, bill/churu/apprAll/v2: ids, pass) as
            // decide takes it; the badge (getWaitingCount) counts those waiting for the user.
            case "bill/shenpi/getList": case "bill/churu/getList": case "bill/shenpi/getWaiting": case "bill/churu/getWaiting":
                return ok(approvalPage(path.startsWith("bill/churu"), path.endsWith("getWaiting") ? "待审批" : params.getString("status"), params));
            case "bill/shenpi/getWaitingCount": return ok(approvalRows(false, "待审批", params).size());
            case "bill/shenpi/approval/items": case "bill/churu/apprAll": return ok(decide(path.startsWith("bill/churu"), params));
            // A daily bill's decisions (daily/get/approvalRecords: itemId, the bill); its /v2 is answered in call.
            case "daily/get/approvalRecords": return ok(decisions("daily", params.getLongValue("itemId")));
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
        if ("bill".equals(route.table())) giveItemIds(record);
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
        String[] members = Arrays.stream(MEMBERS).filter(m -> m[0].equals(route.table())).findFirst().orElseThrow();
        JSONObject user = table("user").get(record.getLongValue(members[3]));
        if (user == null) return;
        String name = route.table().equals("accountBook") ? "bookName" : route.table().equals("stores") ? "storeName" : "name";
        if (route.table().equals("stores")) record.putIfAbsent("storeNumber", String.valueOf(record.getLongValue("id")));
        if (record.getString(name) == null) record.put(name, record.getString("name"));
        JSONObject contact = new JSONObject(true);
        contact.put("id", ++lastId);
        contact.put(route.idName(), record.getLongValue("id"));
        for (String key : List.of("userId", "nickname", "phone", "portraitUrl")) contact.put(key, user.get(key));
        // Named as the members added are (name), which the member pickers and the month summary read.
        contact.put("name", user.get("nickname"));
        contact.put(members[3], user.get("userId"));
        contact.put("role", "管理员");
        // The member list names a book's creator so (ContactItemState.showDateLimit reads it).
        if (route.table().equals("accountBook")) contact.put("roleName", "账本创建人");
        table(members[1]).put(contact.getLongValue("id"), contact);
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
        if (table.equals("bill")) giveItemIds(record);
        // A hidden record (stores/hide/poster) is read back as hidden.
        if ("hide".equals(route.verb())) record.put("isHidden", true);
        return ok(shown(table, record));
    }

    private JSONObject delete(Route route, JSONObject params) {
        Long id = idOf(params, route.idName());
        JSONObject record = id == null ? null : table(route.table()).remove(id);
        if (record == null) return fail(400, "记录不存在");
        trash.put(route.table() + "#" + id, record);
        // A car deleted (bill/delete) is a row of the recycle bin of who deleted it (recycle/get/recycles): the car's fields,
        // its book's name, who deleted it (deleteOr) and when.
        if (route.table().equals("bill")) {
            JSONObject recycled = copy(record);
            JSONObject book = table("accountBook").get(record.getLongValue("bookId"));
            JSONObject deleter = brief(params.getLongValue("userId"));
            recycled.put("userId", params.get("userId"));
            recycled.put("bookName", book == null ? "" : book.getString("bookName"));
            recycled.put("deleteOr", deleter == null ? "" : deleter.getString("nickname"));
            recycled.put("deleteTime", now());
            recycled.put("canDelete", true);
            create(parse("recycle/add/recycle"), recycled);
        }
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
        // An overview book's cars and daily bills are its linked books' (inBook).
        boolean overview = List.of("bill", "daily:bill").contains(route.table()) && linksOf(params.get("bookId")) != null;
        if (overview) wanted.remove("bookId");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : table(route.table()).values()) {
            if (matches(record, wanted, scoped) && (word == null || mentions(record, word.trim()))
                && (!overview || inBook(record, params.get("bookId")))) found.add(record);
        }
        Collections.reverse(found);
        return found;
    }

    /** The books an overview book (bookType 总览账本) shows the cars and daily bills of: its links (books), those picked at its
     *  creation and on 总账关联账本; null for any other book. */
    private JSONArray linksOf(Object bookId) {
        String id = String.valueOf(bookId).trim();
        JSONObject book = id.matches("\\d{1,18}") ? table("accountBook").get(Long.parseLong(id)) : null;
        if (book == null || !"总览账本".equals(book.getString("bookType"))) return null;
        if (!(book.get("books") instanceof JSONArray)) book.put("books", new JSONArray());
        return book.getJSONArray("books");
    }

    /** Whether a car or daily bill is one of the book's: its own, or for an overview book one of its links' (linksOf). */
    private boolean inBook(JSONObject record, Object bookId) {
        JSONArray links = linksOf(bookId);
        return links == null ? same(record.get("bookId"), bookId) : links.stream().anyMatch(b -> same(b, record.get("bookId")));
    }

    /** Whether a price (万) lies in a price range of the shop list's 价格 (4万以内, 4-6万, 42万以上); any other text: any price. */
    private static boolean inPriceRate(double price, String rate) {
        java.util.regex.Matcher range = java.util.regex.Pattern.compile("(\\d+)(?:-(\\d+))?万(以内|以上)?").matcher(rate);
        if (!range.matches()) return true;
        double first = Double.parseDouble(range.group(1));
        if ("以内".equals(range.group(3))) return price < first;
        return price >= first && (range.group(2) == null || price < Double.parseDouble(range.group(2)));
    }

    private static boolean matches(JSONObject record, JSONObject wanted, boolean scoped) {
        for (Map.Entry<String, Object> entry : wanted.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (PAGE_KEYS.contains(key) || SIZE_KEYS.contains(key) || WORD_KEYS.contains(key)
                || TRANSPORT_KEYS.contains(key) || key.equals("start") || (scoped && (key.equals("userId") || key.equals("uid")))) continue;
            if (key.endsWith("Ids") && value instanceof Collection && !((Collection<?>) value).isEmpty()) {
                String field = key.substring(0, key.length() - 1);
                if (((Collection<?>) value).stream().noneMatch(v -> same(v, record.get(field)))) return false;
                continue;
            }
            if (!record.containsKey(key) || value == null || value instanceof Collection || value instanceof Map
                || value instanceof Boolean) continue;
            String text = value.toString().trim();
            if (text.isEmpty() || text.equals("全部") || text.equals("不限") || text.equalsIgnoreCase("all") || text.equals("-1")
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
        // The group's own name (attendance/group/add, name/upt) in place of the one its pages last saved the setting with.
        setting.put("group", (setting.get("group") instanceof Map ? copy(setting.getJSONObject("group")) : new JSONObject(true))
            .fluentPut("name", group.get("name")));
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

    /** The vouchers of a finance book (bsId), in the order they were saved. */
    private List<JSONObject> vouchersOf(JSONObject params) {
        return table("finance:voucher").values().stream().filter(v -> same(v.get("bsId"), params.get("bsId"))).collect(Collectors.toList());
    }

    /** A finance book's months (yyyy-MM): from its start (date) to this month or its last voucher's, whichever is later. */
    private List<String> financeMonths(JSONObject params) {
        JSONObject bookset = table("finance:bookset").get(longOf(params, "bsId"));
        String last = vouchersOf(params).stream().map(v -> v.getString("date").substring(0, 7)).max(String::compareTo).orElse("");
        String month = bookset == null || bookset.getString("date") == null || bookset.getString("date").isBlank()
            ? now().substring(0, 7) : bookset.getString("date").substring(0, 7);
        String end = last.compareTo(now().substring(0, 7)) > 0 ? last : now().substring(0, 7);
        List<String> months = new ArrayList<>();
        for (java.time.YearMonth m = java.time.YearMonth.parse(month); m.toString().compareTo(end) <= 0; m = m.plusMonths(1)) {
            months.add(m.toString());
        }
        return months;
    }

    /** Whether a date (yyyy-MM-dd) lies in the months or days from .. to (either blank: open). */
    private static boolean within(String date, String from, String to) {
        return (from == null || from.isBlank() || date.compareTo(from) >= 0)
            && (to == null || to.isBlank() || date.substring(0, Math.min(to.length(), date.length())).compareTo(to) <= 0);
    }

    /** The voucher list (finance/stat/voucher/query: bsId; the ids vids, else those of the months sdate to edate, of a type
     *  vType, a maker, reviewed (appr 1) or not (2), with a line of the subject code, holding the words), ordered by date and
     *  number (asc). */
    private List<JSONObject> voucherQuery(JSONObject params) {
        List<Long> ids = JSON.parseArray(String.valueOf(params.getOrDefault("vids", "[]")), Long.class);
        String code = params.getString("code") == null ? "" : params.getString("code");
        String word = params.getString("keyword") == null ? "" : params.getString("keyword").trim();
        int appr = params.getIntValue("appr");
        List<JSONObject> found = vouchersOf(params).stream().filter(v -> ids.isEmpty()
            ? within(v.getString("date"), params.getString("sdate"), params.getString("edate"))
                && (String.valueOf(params.getOrDefault("vType", "")).isBlank() || same(params.get("vType"), v.get("type")))
                && (params.getLongValue("maker") <= 0 || same(params.get("maker"), v.get("uid")))
                && (appr == 0 || (appr == 1) == v.getBooleanValue("isAppr"))
                && v.getJSONArray("jours").stream().anyMatch(j -> ((JSONObject) j).getString("code").startsWith(code))
                && (word.isEmpty() || mentions(v, word) || v.getJSONArray("jours").stream().anyMatch(j -> mentions((JSONObject) j, word)))
            : ids.contains(v.getLong("id"))).sorted(java.util.Comparator.comparing((JSONObject v) -> v.getString("date").substring(0, 7))
            .thenComparingInt(v -> v.getIntValue("num"))).collect(Collectors.toList());
        if (params.containsKey("asc") && !params.getBooleanValue("asc")) Collections.reverse(found);
        return found;
    }

    /** What a subject (and the subjects under it: their codes begin with its code) was debited and credited in a finance
     *  book's vouchers dated from .. to (either blank: open). */
    private java.math.BigDecimal[] sides(JSONObject params, String code, String from, String to) {
        java.math.BigDecimal[] sides = {java.math.BigDecimal.ZERO, java.math.BigDecimal.ZERO};
        for (JSONObject voucher : vouchersOf(params)) {
            if (!within(voucher.getString("date"), from, to)) continue;
            for (Object each : voucher.getJSONArray("jours")) {
                JSONObject jour = (JSONObject) each;
                if (!jour.getString("code").startsWith(code)) continue;
                for (int i = 0; i < 2; i++) {
                    String amount = jour.getString(i == 0 ? "jie" : "dai");
                    if (amount != null && !amount.isBlank()) sides[i] = sides[i].add(new java.math.BigDecimal(amount.trim()));
                }
            }
        }
        return sides;
    }

    /** A subject's balance on its own side (orien 0: debit less credit, 1: credit less debit). */
    private static java.math.BigDecimal net(JSONObject subject, java.math.BigDecimal[] sides) {
        return subject.getIntValue("orien") == 0 ? sides[0].subtract(sides[1]) : sides[1].subtract(sides[0]);
    }

    /** A finance book's subjects (finance/subject/get: bsId), by code. */
    private List<JSONObject> subjectsOf(JSONObject params) {
        return table("finance:subject").values().stream().filter(s -> same(s.get("bsId"), params.get("bsId")))
            .sorted(java.util.Comparator.comparing(s -> s.getString("code"))).collect(Collectors.toList());
    }

    /** The subject balances (finance/stat/balance/query: bsId, the months sdate to edate, a subject's code, words): each
     *  subject with amounts, its balance on its own side before sdate (sjie / sdai) and at edate (ejie / edai), what it was
     *  debited and credited between (cjie, cdai); items: the book's subjects, to pick one by. */
    private JSONObject balances(JSONObject params) {
        String code = params.getString("code") == null ? "" : params.getString("code");
        String word = params.getString("keyword") == null ? "" : params.getString("keyword").trim();
        String sdate = params.getString("sdate");
        JSONArray rows = new JSONArray();
        JSONArray items = new JSONArray();
        for (JSONObject subject : subjectsOf(params)) {
            items.add(new JSONObject(new LinkedHashMap<>(Map.of("name", subject.getString("name"), "code", subject.getString("code")))));
            if (!subject.getString("code").startsWith(code) || !word.isEmpty() && !mentions(subject, word)) continue;
            java.math.BigDecimal[] before = sdate == null || sdate.isBlank() ? new java.math.BigDecimal[] {java.math.BigDecimal.ZERO,
                java.math.BigDecimal.ZERO} : sides(params, subject.getString("code"), "", java.time.YearMonth.parse(sdate.substring(0, 7)).minusMonths(1).toString());
            java.math.BigDecimal[] between = sides(params, subject.getString("code"), sdate, params.getString("edate"));
            if (Arrays.stream(before).allMatch(a -> a.signum() == 0) && Arrays.stream(between).allMatch(a -> a.signum() == 0)) continue;
            boolean debit = subject.getIntValue("orien") == 0;
            java.math.BigDecimal start = net(subject, before);
            java.math.BigDecimal end = start.add(net(subject, between));
            JSONObject row = new JSONObject(true);
            row.put("code", subject.getString("code"));
            row.put("subject", subject.getString("name"));
            row.put("sjie", debit ? start : java.math.BigDecimal.ZERO);
            row.put("sdai", debit ? java.math.BigDecimal.ZERO : start);
            row.put("cjie", between[0]);
            row.put("cdai", between[1]);
            row.put("ejie", debit ? end : java.math.BigDecimal.ZERO);
            row.put("edai", debit ? java.math.BigDecimal.ZERO : end);
            rows.add(row);
        }
        return new JSONObject(new LinkedHashMap<>(Map.of("balances", rows, "items", items)));
    }

    /** The profit statement (finance/stat/profit/query: bsId, the months sdate to edate) of the finance book's standard
     *  (rule), its lines as finance.json holds them: the period's amount (amount) and the year's to edate (total). */
    private JSONObject profitStatement(JSONObject params) {
        JSONObject bookset = table("finance:bookset").get(longOf(params, "bsId"));
        String edate = params.getString("edate");
        Map<String, JSONObject> subjects = new HashMap<>();
        subjectsOf(params).forEach(s -> subjects.put(s.getString("code"), s));
        JSONArray lines = FINANCE.getJSONObject("profit").getJSONArray(String.valueOf(bookset == null ? 0 : bookset.getIntValue("rule")));
        List<java.math.BigDecimal[]> sums = new ArrayList<>();
        JSONArray profits = new JSONArray();
        for (Object each : lines) {
            JSONArray line = (JSONArray) each;
            java.math.BigDecimal[] sum = {java.math.BigDecimal.ZERO, java.math.BigDecimal.ZERO};
            for (Object term : line.getJSONArray(2)) {
                String text = term.toString();
                for (int i = 0; i < 2; i++) {
                    String from = i == 0 ? params.getString("sdate") : edate.substring(0, 4) + "-01";
                    java.math.BigDecimal amount = text.startsWith("+") || text.startsWith("-")
                        ? sums.get(Integer.parseInt(text.substring(1)))[i].multiply(java.math.BigDecimal.valueOf(text.startsWith("-") ? -1 : 1))
                        : subjects.containsKey(text) ? net(subjects.get(text), sides(params, text, from, edate)) : java.math.BigDecimal.ZERO;
                    sum[i] = sum[i].add(amount);
                }
            }
            sums.add(sum);
            JSONObject row = new JSONObject(true);
            row.put("title", line.getString(0));
            row.put("level", line.getIntValue(1));
            row.put("total", sum[1]);
            row.put("amount", sum[0]);
            profits.add(row);
        }
        return new JSONObject(new LinkedHashMap<>(Map.of("profits", profits)));
    }

    private JSONObject financeStat(JSONObject params) {
        String month = params.getString("date").substring(0, 7);
        JSONObject stat = new JSONObject(true);
        Map<String, String> keys = Map.of("库存现金", "xj", "银行存款", "yhck", "应收账款", "yszk", "应付账款", "yfzk", "主营业务收入", "zyywsr");
        subjectsOf(params).stream().filter(s -> keys.containsKey(s.getString("name"))).forEach(s -> stat.put(keys.get(s.getString("name")),
            net(s, sides(params, s.getString("code"), "", month)).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()));
        java.math.BigDecimal[] stock = sides(params, "14", "", month);
        stat.put("ch", stock[0].subtract(stock[1]).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        JSONObject period = copy(params).fluentPut("sdate", month).fluentPut("edate", month);
        for (Object each : profitStatement(period).getJSONArray("profits")) {
            String title = ((JSONObject) each).getString("title");
            String key = title.contains("利润总额") ? "lrze" : title.equals("销售费用") ? "xsfy" : title.equals("管理费用") ? "glfy" : null;
            if (key != null) stat.put(key, ((JSONObject) each).getBigDecimal("amount").setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        }
        return stat;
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

    /** The sort options of the 利润 panel's members (positive). */
    private static final List<String> PROFIT_SORTS = List.of("全部", "利润从高到低", "利润从低到高");

    private JSONObject profits(JSONObject params) {
        String start = String.valueOf(params.getOrDefault("startDate", "")).replace('/', '-');
        String end = String.valueOf(params.getOrDefault("endDate", "")).replace('/', '-');
        String field = "收车日期".equals(params.getString("dateType")) ? "getCarDate" : "saleDate";
        Map<Long, JSONObject> members = new LinkedHashMap<>();
        table("accountBook:contact").values().stream().filter(c -> same(c.get("bookId"), params.get("bookId"))).forEach(c -> {
            JSONObject row = new JSONObject(true);
            row.put("userId", c.getLongValue("userId"));
            row.put("name", java.util.stream.Stream.of("alias", "name", "nickname").map(c::getString)
                .filter(n -> n != null && !n.isBlank()).findFirst().orElse(""));
            row.put("role", c.getString("role"));
            row.put("roleName", c.getString("roleName") == null ? c.getString("role") : c.getString("roleName"));
            row.put("portrait", c.getString("portraitUrl"));
            row.put("noMember", false);
            members.put(c.getLongValue("userId"), row);
        });
        java.math.BigDecimal all = java.math.BigDecimal.ZERO;
        int cars = 0;
        Map<Long, java.math.BigDecimal[]> shares = new HashMap<>();
        for (JSONObject car : table("bill").values()) {
            String date = String.valueOf(car.getOrDefault(field, "")).replace('/', '-');
            date = date.length() > 10 ? date.substring(0, 10) : date;
            if (!inBook(car, params.get("bookId")) || !"已售".equals(car.getString("saleStatus"))
                || date.isBlank() || !start.isBlank() && date.compareTo(start) < 0 || !end.isBlank() && date.compareTo(end) > 0) continue;
            cars++;
            all = all.add(profitOf(car));
            for (String[] person : new String[][] {{"getcarPersonId", "getCars"}, {"salePersonId", "saleCars"}}) {
                JSONObject member = members.get(car.getLongValue(person[0]));
                if (member != null) member.put(person[1], member.getIntValue(person[1]) + 1);
            }
            JSONObject setting = car.getJSONObject("profitSetting");
            JSONArray details = setting == null ? null : setting.getJSONArray("profitDetails");
            for (Object each : details == null ? new JSONArray() : details) {
                JSONObject detail = (JSONObject) each;
                long userId = detail.getLongValue("userId");
                members.computeIfAbsent(userId, id -> new JSONObject(new LinkedHashMap<>(Map.of("userId", id,
                    "name", String.valueOf(detail.getOrDefault("name", "")), "noMember", true))));
                java.math.BigDecimal[] share = shares.computeIfAbsent(userId, id -> new java.math.BigDecimal[] {java.math.BigDecimal.ZERO, java.math.BigDecimal.ZERO});
                int kind = setting.getIntValue("profitType") == 2 ? 1 : 0;
                share[kind] = share[kind].add(profitValue(detail.get("value")));
            }
        }
        java.math.BigDecimal memberProfit = java.math.BigDecimal.ZERO;
        int withProfit = 0;
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject member : members.values()) {
            java.math.BigDecimal[] share = shares.getOrDefault(member.getLongValue("userId"),
                new java.math.BigDecimal[] {java.math.BigDecimal.ZERO, java.math.BigDecimal.ZERO});
            member.putIfAbsent("getCars", 0);
            member.putIfAbsent("saleCars", 0);
            member.put("profit", plain(share[0]));
            member.put("deduct", plain(share[1]));
            member.put("deductVal", share[1].doubleValue());
            member.put("analysisValue", share[0].doubleValue());
            memberProfit = memberProfit.add(share[0]);
            if (share[0].signum() != 0) withProfit++;
            list.add(member);
        }
        String sort = String.valueOf(params.getOrDefault("positive", ""));
        if (sort.startsWith("利润从")) {
            list.sort(java.util.Comparator.comparingDouble(m -> m.getDoubleValue("analysisValue")));
            if (sort.equals("利润从高到低")) Collections.reverse(list);
        }
        JSONObject data = new JSONObject(true);
        data.put("cars", String.valueOf(cars));
        data.put("allProfit", plain(all));
        data.put("perProfit", cars == 0 ? "0" : plain(all.divide(java.math.BigDecimal.valueOf(cars), 2, java.math.RoundingMode.HALF_UP)));
        data.put("members", String.valueOf(withProfit));
        data.put("memberProfit", plain(memberProfit));
        data.put("memberPerProfit", withProfit == 0 ? "0"
            : plain(memberProfit.divide(java.math.BigDecimal.valueOf(withProfit), 2, java.math.RoundingMode.HALF_UP)));
        JSONObject answer = new JSONObject(true);
        answer.put("data", data);
        answer.put("list", list);
        answer.put("positive", PROFIT_SORTS);
        return answer;
    }

    /** The months from startDate to endDate (yyyy-MM), none when either is not a month. */
    private static List<String> months(JSONObject params) {
        List<String> list = new ArrayList<>();
        String start = String.valueOf(params.getOrDefault("startDate", ""));
        String end = String.valueOf(params.getOrDefault("endDate", ""));
        if (!start.matches("\\d{4}-\\d{2}.*") || !end.matches("\\d{4}-\\d{2}.*")) return list;
        java.time.YearMonth last = java.time.YearMonth.parse(end.substring(0, 7));
        for (java.time.YearMonth m = java.time.YearMonth.parse(start.substring(0, 7)); !m.isAfter(last); m = m.plusMonths(1)) list.add(m.toString());
        return list;
    }

    private static String dayOf(Object date) {
        String day = String.valueOf(date == null ? "" : date).replace('/', '-');
        return day.length() > 10 ? day.substring(0, 10) : day;
    }

    /** The month a sold car counts in: its getCarDate's for dateType 收车日期, else its saleDate's; blank for a car in stock. */
    private static String soldMonth(JSONObject car, JSONObject params) {
        if (!"已售".equals(car.getString("saleStatus"))) return "";
        String day = dayOf(car.get("收车日期".equals(params.getString("dateType")) ? "getCarDate" : "saleDate"));
        return day.length() < 7 ? "" : day.substring(0, 7);
    }

    /** Whether the car was in stock at the end of the day: taken in (getCarDate, else when it was kept) and not yet sold. */
    private static boolean inStock(JSONObject car, String day) {
        String in = dayOf(car.get("getCarDate")).isBlank() ? dayOf(car.get("createTime")) : dayOf(car.get("getCarDate"));
        boolean sold = "已售".equals(car.getString("saleStatus")) && !dayOf(car.get("saleDate")).isBlank() && dayOf(car.get("saleDate")).compareTo(day) <= 0;
        return !in.isBlank() && in.compareTo(day) <= 0 && !sold;
    }

    /** The sum of a car's list (saleList, costList) by the amount each item names (saleAmount, costAmount), else by its
     *  total (allMoney's value). */
    private static java.math.BigDecimal listSum(JSONObject car, String list, String amount) {
        JSONArray items = car.getJSONArray(list);
        return (items == null ? new JSONArray() : items).stream().map(i -> {
            java.math.BigDecimal value = profitValue(((JSONObject) i).get(amount));
            return value.signum() == 0 ? profitValue(((JSONObject) i).get("allMoney")) : value;
        }).reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
    }

    private static JSONObject trendPoint(String type, String color, java.math.BigDecimal value, String month, int index) {
        JSONObject point = new JSONObject(true);
        point.put("type", type);
        point.put("color", color);
        point.put("value", plain(value));
        point.put("month", month);
        point.put("index", index);
        return point;
    }

    private static java.math.BigDecimal percent(java.math.BigDecimal part, java.math.BigDecimal whole) {
        return whole.signum() == 0 ? java.math.BigDecimal.ZERO
            : part.multiply(java.math.BigDecimal.valueOf(100)).divide(whole, 2, java.math.RoundingMode.HALF_UP);
    }

    private List<JSONObject> brandSales(JSONObject params) {
        List<String> months = months(params);
        boolean series = "车系".equals(params.getString("brandType"));
        boolean byProfit = "利润".equals(params.getString("statType"));
        Map<String, java.math.BigDecimal> totals = new LinkedHashMap<>();
        for (JSONObject car : table("bill").values()) {
            if (!inBook(car, params.get("bookId")) || !months.contains(soldMonth(car, params))) continue;
            String name = car.getString(series ? "carSystem" : "carBrand");
            totals.merge(name == null || name.isBlank() ? "其他" : name, byProfit ? profitOf(car) : java.math.BigDecimal.ONE,
                java.math.BigDecimal::add);
        }
        java.math.BigDecimal all = totals.values().stream().reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
        List<JSONObject> list = new ArrayList<>();
        totals.entrySet().stream().sorted((a, b) -> b.getValue().compareTo(a.getValue())).forEach(e -> {
            JSONObject item = new JSONObject(true);
            item.put("name", e.getKey());
            item.put("value", plain(e.getValue()) + (byProfit ? "元" : "辆"));
            item.put("y", e.getValue().doubleValue());
            item.put("per", percent(e.getValue(), all).doubleValue());
            item.put("unit", byProfit ? "元" : "辆");
            list.add(item);
        });
        return list;
    }

    private List<JSONObject> analysis(String path, JSONObject params) {
        List<String> months = months(params);
        List<JSONObject> cars = table("bill").values().stream().filter(c -> inBook(c, params.get("bookId"))).collect(Collectors.toList());
        List<JSONObject> daily = filter(parse("daily/get/bill"), new JSONObject(Map.of("bookId", params.getOrDefault("bookId", ""))));
        List<JSONObject> points = new ArrayList<>();
        for (int i = 0; i < months.size(); i++) {
            String month = months.get(i);
            List<JSONObject> sold = cars.stream().filter(c -> month.equals(soldMonth(c, params))).collect(Collectors.toList());
            java.math.BigDecimal profit = sold.stream().map(c -> profitOf(c)).reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
            JSONObject section = dailySection(daily, month);
            switch (path) {
                case "bill/get/statistic/analysis/monthlyProfit": {
                    java.math.BigDecimal balance = profitValue(section.get("earnings"));
                    points.add(trendPoint("车辆利润", "#C40000", profit, month, i));
                    points.add(trendPoint("日常结余", "#1D87FF", balance, month, i));
                    points.add(trendPoint("总利润", "#FF9900", profit.add(balance), month, i));
                    break;
                }
                case "bill/get/statistic/analysis/costAndTurnoverRate": {
                    java.time.YearMonth ym = java.time.YearMonth.parse(month);
                    String first = ym.atDay(1).minusDays(1).toString(), last = ym.atEndOfMonth().toString();
                    java.math.BigDecimal cost = cars.stream().filter(c -> inStock(c, last)).map(c -> listSum(c, "costList", "costAmount"))
                        .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
                    java.math.BigDecimal average = java.math.BigDecimal.valueOf(cars.stream().filter(c -> inStock(c, first)).count()
                        + cars.stream().filter(c -> inStock(c, last)).count()).divide(java.math.BigDecimal.valueOf(2));
                    points.add(trendPoint("库存成本", "#1D87FF", cost, month, i));
                    points.add(trendPoint("库存周转率", "#C40000", percent(java.math.BigDecimal.valueOf(sold.size()), average), month, i));
                    break;
                }
                case "bill/get/statistic/analysis/profitRateAndSales": {
                    java.math.BigDecimal sales = sold.stream().map(c -> listSum(c, "saleList", "saleAmount")).reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
                    JSONObject item = new JSONObject(true);
                    item.put("name", month);
                    item.put("rate", percent(profit, sales).doubleValue());
                    item.put("count", sold.size());
                    points.add(item);
                    break;
                }
                default:
                    points.add(trendPoint("收入", "#C40000", profitValue(section.get("allSale")), month, i));
                    points.add(trendPoint("支出", "#1D87FF", profitValue(section.get("allCost")), month, i));
            }
        }
        return points;
    }

    private JSONObject soldData(JSONObject params) {
        String month = now().substring(0, 7);
        Object reader = params.get("userId");
        java.math.BigDecimal all = java.math.BigDecimal.ZERO, mine = java.math.BigDecimal.ZERO, shared = java.math.BigDecimal.ZERO;
        java.math.BigDecimal allMonth = java.math.BigDecimal.ZERO, myMonth = java.math.BigDecimal.ZERO;
        int cars = 0, getCars = 0, soldCars = 0, dated = 0;
        long days = 0;
        for (JSONObject car : filter(parse("bill/get/sold"), params)) {
            cars++;
            java.math.BigDecimal profit = profitOf(car), share = java.math.BigDecimal.ZERO;
            JSONObject setting = car.getJSONObject("profitSetting");
            JSONArray details = setting == null ? null : setting.getJSONArray("profitDetails");
            for (Object each : details == null ? new JSONArray() : details) {
                shared = shared.add(profitValue(((JSONObject) each).get("value")));
                if (same(((JSONObject) each).get("userId"), reader)) share = share.add(profitValue(((JSONObject) each).get("value")));
            }
            all = all.add(profit);
            mine = mine.add(share);
            if (dayOf(car.get("saleDate")).startsWith(month)) {
                allMonth = allMonth.add(profit);
                myMonth = myMonth.add(share);
            }
            if (same(car.get("getcarPersonId"), reader)) getCars++;
            if (same(car.get("salePersonId"), reader)) soldCars++;
            String in = dayOf(car.get("getCarDate")), out = dayOf(car.get("saleDate"));
            if (in.matches("\\d{4}-\\d{2}-\\d{2}") && out.matches("\\d{4}-\\d{2}-\\d{2}")) {
                days += java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(in), java.time.LocalDate.parse(out));
                dated++;
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("allCars", cars);
        data.put("getCars", getCars);
        data.put("soldCars", soldCars);
        data.put("allMoney", plain(all));
        data.put("myMoney", plain(mine));
        data.put("allMonthMoney", plain(allMonth));
        data.put("myMonthMoney", plain(myMonth));
        data.put("per", cars == 0 ? "0" : plain(all.divide(java.math.BigDecimal.valueOf(cars), 2, java.math.RoundingMode.HALF_UP)));
        data.put("remainProfit", plain(all.subtract(shared)));
        data.put("perDays", dated == 0 ? "0" : String.valueOf(days / dated));
        return data;
    }

    /** An amount as profitOf or a profit setting gives it: a number, its text, or {name, value}. */
    private static java.math.BigDecimal profitValue(Object profit) {
        Object value = profit instanceof Map ? ((Map<?, ?>) profit).get("value") : profit;
        String text = String.valueOf(value).replaceAll("[^-0-9.]", "");
        return text.matches("-?\\d+(\\.\\d+)?") ? new java.math.BigDecimal(text) : java.math.BigDecimal.ZERO;
    }

    /** The book's daily bills (bookId) whose date (dateType 创建日期 or 记账日期: the day it was kept, else the bill's date) lies in
     *  startDate..endDate, of the type (saletype 收入 / 支出), items (item), accounts (payAccounts) and amounts
     *  (startPrice, endPrice) asked for where given. */
    private List<JSONObject> dailyInRange(JSONObject params) {
        String start = String.valueOf(params.getOrDefault("startDate", "")).replace('/', '-');
        String end = String.valueOf(params.getOrDefault("endDate", "")).replace('/', '-');
        String type = params.getString("saletype") == null ? "" : params.getString("saletype");
        List<Object> items = params.getJSONArray("item") == null ? List.of() : params.getJSONArray("item");
        List<Object> accounts = params.getJSONArray("payAccounts") == null ? List.of() : params.getJSONArray("payAccounts");
        return filter(parse("daily/get/bill"), new JSONObject(Map.of("bookId", params.getOrDefault("bookId", "")))).stream().filter(b -> {
            String date = String.valueOf(List.of("创建日期", "记账日期").contains(params.getString("dateType")) ? b.get("createTime") : b.get("date")).replace('/', '-');
            date = date.length() > 10 ? date.substring(0, 10) : date;
            double money = moneyOf(b).doubleValue();
            return (start.isBlank() || date.compareTo(start) >= 0) && (end.isBlank() || date.compareTo(end) <= 0)
                && (type.isBlank() || type.equals("全部") || type.equals(b.getString("saleStatus")))
                && (items.isEmpty() || items.stream().anyMatch(i -> same(i, b.get("itemName"))))
                && (accounts.isEmpty() || accounts.stream().anyMatch(a -> same(a, b.get("payType"))))
                && (String.valueOf(params.getOrDefault("startPrice", "")).isBlank() || money >= params.getDoubleValue("startPrice"))
                && (String.valueOf(params.getOrDefault("endPrice", "")).isBlank() || money <= params.getDoubleValue("endPrice"));
        }).collect(Collectors.toList());
    }

    private static java.math.BigDecimal moneyOf(JSONObject bill) {
        String money = String.valueOf(bill.getOrDefault("money", "0"));
        return new java.math.BigDecimal(money.matches("-?\\d+(\\.\\d+)?") ? money : "0");
    }

    private static String plain(java.math.BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /** The daily panel's totals over the bills: how many (count), expense, income and their balance in 元, the items and
     *  bills of each side and their refunds (refund 1), and each side by item (list: expense, list2: income) with its
     *  money, share of its side in percent and count. */
    private static JSONObject dailyStatistic(List<JSONObject> bills) {
        JSONObject data = new JSONObject(true);
        java.math.BigDecimal[] side = new java.math.BigDecimal[2];
        for (int s = 0; s < 2; s++) {
            boolean sale = s == 1;
            List<JSONObject> mine = bills.stream().filter(b -> "收入".equals(b.getString("saleStatus")) == sale).collect(Collectors.toList());
            side[s] = mine.stream().map(Api::moneyOf).reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
            List<JSONObject> refunds = mine.stream().filter(b -> b.getIntValue("refund") == 1).collect(Collectors.toList());
            Map<String, List<JSONObject>> byItem = mine.stream().collect(Collectors.groupingBy(
                b -> String.valueOf(b.getOrDefault("itemName", "")), LinkedHashMap::new, Collectors.toList()));
            JSONArray lines = new JSONArray();
            java.math.BigDecimal total = side[s];
            byItem.forEach((name, list) -> {
                java.math.BigDecimal money = list.stream().map(Api::moneyOf).reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
                lines.add(new JSONObject(new LinkedHashMap<>(Map.of("name", name, "money", plain(money), "count", String.valueOf(list.size()),
                    "per", total.signum() == 0 ? "0" : plain(money.multiply(java.math.BigDecimal.valueOf(100)).divide(total, 2, java.math.RoundingMode.HALF_UP)),
                    "value", plain(money)))));
            });
            String prefix = sale ? "sale" : "cost";
            data.put("all" + capitalize(prefix), plain(side[s]) + "元");
            data.put(prefix + "Items", byItem.size() + "项");
            data.put(prefix + "Count", mine.size() + "笔");
            data.put("refund" + capitalize(prefix), plain(refunds.stream().map(Api::moneyOf).reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add)) + "元");
            data.put("refund" + capitalize(prefix) + "Count", refunds.size() + "笔");
            data.put(sale ? "list2" : "list", lines);
        }
        data.put("count", bills.size() + "笔");
        data.put("allProfit", plain(side[1].subtract(side[0])) + "元");
        data.put("allProfitVal", side[1].subtract(side[0]).doubleValue());
        return data;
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

    /** A car's profit (yingli), in 元 as the app sends its items: what its sales (saleList) took in less what its costs
     *  (costList, its purchase 收车价 among them) paid out (listSum). */
    private static java.math.BigDecimal profitOf(JSONObject car) {
        return listSum(car, "saleList", "saleAmount").subtract(listSum(car, "costList", "costAmount"));
    }

    /** A record as the app reads it: a user without the session it holds; a car with its profit (profitOf), costs and
     *  sales; a book or shop with its counts worked out from the records held. */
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
        // A finance book with the count of its members, as the books drawer reads it (members).
        if (table.equals("finance:bookset")) return copy(record).fluentPut("members",
            table("finance:member").values().stream().filter(m -> m.getLongValue("bsId") == record.getLongValue("id")).count());
        if (table.equals("accountBook:contact")) {
            // A book member as the member pages read it: the user's portrait and the alias set for it under those names.
            JSONObject member = copy(record);
            member.putIfAbsent("portrait", record.get("portraitUrl"));
            member.putIfAbsent("userAlias", record.get("alias"));
            return member;
        }
        if (table.equals("bill")) {
            // The profit the server works out, and the costs (收车价 among them) and sales it comes from (listSum), whatever
            // the app sent back under those names.
            JSONObject car = copy(record);
            java.math.BigDecimal profit = profitOf(record);
            car.put("yingli", Map.of("name", profit.stripTrailingZeros().toPlainString(), "value", profit.doubleValue()));
            for (String[] sum : new String[][] {{"allCost", "costList", "costAmount"}, {"allSale", "saleList", "saleAmount"}}) {
                java.math.BigDecimal value = listSum(record, sum[1], sum[2]);
                car.put(sum[0], Map.of("name", value.stripTrailingZeros().toPlainString(), "value", value.doubleValue()));
            }
            return car;
        }
        if (table.equals("stores:bill")) {
            // A shop car as its pages read it: its book car's records and their switches as that car holds them now (the
            // shop's 设置车辆 turns them on the book car, bill/modify/<record>Status), the 维保记录 under the name the shop's
            // pages read (maintenance; the book keeps it as maintenanceUrl).
            JSONObject car = copy(record);
            JSONObject bill = table("bill").get(record.getLongValue("billId"));
            if (bill != null) for (String key : RECORD_KEYS) if (bill.containsKey(key)) car.put(key, bill.get(key));
            if (car.containsKey("maintenanceUrl")) car.put("maintenance", car.get("maintenanceUrl"));
            return car;
        }
        if (!table.equals("accountBook") && !table.equals("stores")) return copy(record);
        String idName = table.equals("accountBook") ? "bookId" : "storeId";
        long id = record.getLongValue("id");
        JSONObject shown = copy(record);
        shown.put("contactCount", table(table + ":contact").values().stream().filter(c -> c.getLongValue(idName) == id).count());
        shown.put("stockCount", table("bill").values().stream()
            .filter(b -> (table.equals("stores") ? b.getLongValue(idName) == id : inBook(b, id)) && "库存".equals(b.getString("saleStatus"))).count());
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

    // ---- approvals (审批): a daily bill's approval (approval: status, flowId, flowName, recheck, recheckStep) or an in/out
    // application's (the same on the application, its status apprStatus) waits for the persons of its flow's level at its
    // step (recheckStep), read as customer/sold_records/sale/Sale.kt isApprer reads it: step 1 level1,
    // 2 level2, any later level3; a level counts when switched on (check). Each decision is kept (<module>:approvalRecord).

    private JSONObject approvalOf(boolean churu, JSONObject item) {
        return item == null ? null : churu ? item : item.getJSONObject("approval");
    }

    private JSONObject flowOf(JSONObject approval) {
        long id = approval.getLongValue("flowId");
        return table("apprflow:flow").containsKey(id) ? table("apprflow:flow").get(id) : table("churu:flow").get(id);
    }

    private static JSONObject levelAt(JSONObject flow, int step) {
        JSONObject level = flow == null || step > 3 ? null : flow.getJSONObject(step <= 1 ? "level1" : step == 2 ? "level2" : "level3");
        return level != null && level.getBooleanValue("check") && level.getJSONArray("persons") != null
            && !level.getJSONArray("persons").isEmpty() ? level : null;
    }

    private static int stepOf(JSONObject approval) {
        return Math.max(1, approval.getIntValue("recheckStep"));
    }

    /** Whether the user is one of the persons of the level the approval waits at. */
    private boolean approves(JSONObject approval, long userId) {
        JSONObject level = levelAt(flowOf(approval), stepOf(approval));
        return level != null && level.getJSONArray("persons").stream().anyMatch(p -> same(((JSONObject) p).get("userId"), userId));
    }

    private JSONObject person(long userId) {
        JSONObject user = brief(userId);
        JSONObject person = new JSONObject(true);
        person.fluentPut("userId", userId).fluentPut("name", user == null ? "" : user.get("nickname")).fluentPut("portrait", user == null ? "" : user.get("portraitUrl"));
        return person;
    }

    /** One of a car's reports (bill:detectionReport) made from what was sent, with its own reportId, number, time and the
     *  token by which bill/get/detectionReport reads it back. */
    private JSONObject newReport(JSONObject params) {
        JSONObject report = create(parse("bill/add/detectionReport"), params);
        report.fluentPut("reportId", report.get("id")).fluentPut("number", String.valueOf(report.get("id"))).fluentPut("time", report.get("createTime"));
        report.put("token", UUID.randomUUID().toString().replace("-", ""));
        return report;
    }

    /** A person with the user's phone, as an ask-off's asker and approver are given. */
    private JSONObject personWithPhone(long userId) {
        JSONObject user = brief(userId);
        return person(userId).fluentPut("phone", user == null ? "" : user.get("phone"));
    }

    /** The decisions kept on a daily bill or an in/out application (its id), in the order taken. */
    private List<JSONObject> decisions(String module, long itemId) {
        return table(module + ":approvalRecord").values().stream().filter(r -> r.getLongValue("itemId") == itemId).collect(Collectors.toList());
    }

    /** The book's (bookId) bills (churu: applications) sent for approval as the lists show them, newest first: 待审批 (and
     *  getWaiting) those waiting at their level for the approver given (approver, else the user), 已审批 the decisions the
     *  user took. */
    private List<JSONObject> approvalRows(boolean churu, String tab, JSONObject params) {
        long user = params.getLongValue("userId");
        JSONObject approver = params.get("approver") instanceof Map ? params.getJSONObject("approver") : new JSONObject();
        long who = approver.getLongValue("userId") > 0 ? approver.getLongValue("userId") : user;
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject item : table(churu ? "churu:order" : "daily:bill").values()) {
            JSONObject approval = approvalOf(churu, item);
            if (approval == null || approval.getLongValue("flowId") <= 0 || !same(item.get("bookId"), params.get("bookId"))) continue;
            long proposer = !churu ? item.getLongValue("userId")
                : item.get("applier") instanceof Map ? item.getJSONObject("applier").getLongValue("userId") : 0;
            if ("已审批".equals(tab)) {
                for (JSONObject record : decisions(churu ? "churu" : "daily", item.getLongValue("id"))) {
                    if (same(record.getJSONObject("approver").get("userId"), user)) rows.add(approvalRow(churu, item, proposer, record));
                }
            } else if ("待审批".equals(approval.getString(churu ? "apprStatus" : "status")) && approves(approval, who)) {
                rows.add(approvalRow(churu, item, proposer, null));
            }
        }
        Collections.reverse(rows);
        return rows;
    }

    private JSONObject approvalRow(boolean churu, JSONObject item, long proposer, JSONObject record) {
        JSONObject approval = approvalOf(churu, item);
        JSONObject row = new JSONObject(true);
        row.fluentPut("id", item.get("id")).fluentPut("itemId", item.get("id")).fluentPut("billId", churu ? item.get("billId") : item.get("id"))
            .fluentPut("bookId", item.get("bookId")).fluentPut("proposer", person(proposer))
            .fluentPut("approver", record == null ? new JSONObject() : record.get("approver"))
            .fluentPut("status", record == null ? approval.get(churu ? "apprStatus" : "status") : record.get("status"))
            .fluentPut("recheck", approval.getBooleanValue("recheck")).fluentPut("createTime", item.get("createTime"))
            .fluentPut("handleTime", record == null ? "" : record.get("handleTime"));
        if (churu) {
            JSONObject bill = new JSONObject(true);
            for (String key : List.of("carSystem", "firstLicenceDate", "vehicleMileage", "carMotor")) bill.put(key, item.getOrDefault(key, ""));
            return row.fluentPut("type", item.getIntValue("type")).fluentPut("bill", bill);
        }
        return row.fluentPut("type", "日常记账").fluentPut("itemName", item.get("itemName")).fluentPut("price", item.get("money"))
            .fluentPut("allPrice", item.get("money")).fluentPut("isSale", "收入".equals(item.getString("saleStatus")));
    }

    /** A page of approvalRows (currentPage, pageSize) with its condition (isLastPage, total) and totals (allAmount: the
     *  rows' amounts; myCount: those waiting for the user). */
    private JSONObject approvalPage(boolean churu, String tab, JSONObject params) {
        List<JSONObject> rows = approvalRows(churu, tab, params);
        int size = Math.max(1, params.getIntValue("pageSize"));
        int from = Math.min(rows.size(), (Math.max(1, params.getIntValue("currentPage")) - 1) * size);
        int to = Math.min(rows.size(), from + size);
        JSONObject answer = new JSONObject(true);
        answer.put("list", new ArrayList<>(rows.subList(from, to)));
        answer.put("condition", new JSONObject(Map.of("isLastPage", to >= rows.size(), "total", rows.size())));
        answer.put("data", new JSONObject(Map.of("allAmount", rows.stream().mapToDouble(r -> r.getDoubleValue("price")).sum(),
            "myCount", approvalRows(churu, "待审批", params).size())));
        return answer;
    }

    /** A decision (pass) by the user on the picked ones (ids): each waiting for the user at its level is kept as a record
     *  (step, 同意 or 拒绝, approver, handleTime, remarks: reason) and moves on to its next level switched on (recheck), else
     *  ends 已同意 (an application 已通过) or, refused, 已拒绝 (已驳回); the others are counted as noauth. */
    private JSONObject decide(boolean churu, JSONObject params) {
        long user = params.getLongValue("userId");
        boolean pass = params.getBooleanValue("pass");
        int count = 0;
        int noauth = 0;
        JSONArray ids = params.getJSONArray("ids");
        for (Object id : ids == null ? new JSONArray() : ids) {
            JSONObject item = table(churu ? "churu:order" : "daily:bill").get(Long.valueOf(id.toString()));
            JSONObject approval = approvalOf(churu, item);
            String key = churu ? "apprStatus" : "status";
            if (approval == null || !"待审批".equals(approval.getString(key)) || !approves(approval, user)) {
                noauth++;
                continue;
            }
            int step = stepOf(approval);
            JSONObject record = new JSONObject(true);
            record.fluentPut("itemId", item.get("id")).fluentPut("billId", churu ? item.get("billId") : item.get("id")).fluentPut("bookId", item.get("bookId"))
                .fluentPut("flowId", approval.get("flowId")).fluentPut("step", step).fluentPut("status", pass ? "同意" : "拒绝")
                .fluentPut("approver", person(user)).fluentPut("handleTime", now()).fluentPut("remarks", params.getOrDefault("reason", ""));
            create(parse((churu ? "churu" : "daily") + "/add/approvalRecord"), record);
            if (pass && levelAt(flowOf(approval), step + 1) != null) approval.fluentPut("recheck", true).fluentPut("recheckStep", step + 1);
            else approval.put(key, pass ? (churu ? "已通过" : "已同意") : (churu ? "已驳回" : "已拒绝"));
            count++;
        }
        return new JSONObject(Map.of("count", count, "noauth", noauth));
    }

    /** A daily bill's approval (itemId) as its timeline reads it: the application (申请报销, by the bill's user), then each
     *  level of its flow switched on, with its decision (同意, 拒绝) or 待审批 and its persons; step: the one reached. */
    private List<JSONObject> approvalFlows(JSONObject params) {
        JSONObject bill = table("daily:bill").get(params.getLongValue("itemId"));
        JSONObject approval = approvalOf(false, bill);
        JSONObject flow = approval == null ? null : flowOf(approval);
        if (flow == null) return List.of();
        List<JSONObject> records = decisions("daily", bill.getLongValue("id"));
        JSONArray steps = new JSONArray();
        steps.add(new JSONObject(true).fluentPut("name", "申请报销").fluentPut("status", "").fluentPut("person", person(bill.getLongValue("userId")))
            .fluentPut("date", bill.get("createTime")).fluentPut("remarks", approval.getOrDefault("remarks", "")).fluentPut("persons", new JSONArray()));
        for (int step = 1; levelAt(flow, step) != null; step++) {
            JSONObject level = levelAt(flow, step);
            int at = step;
            JSONObject record = records.stream().filter(r -> r.getIntValue("step") == at).reduce((a, b) -> b).orElse(null);
            steps.add(new JSONObject(true).fluentPut("name", String.valueOf(level.getOrDefault("name", "")).isBlank() ? "第" + step + "级审批" : level.get("name"))
                .fluentPut("status", record == null ? "待审批" : record.get("status")).fluentPut("person", record == null ? new JSONObject() : record.get("approver"))
                .fluentPut("date", record == null ? "" : record.get("handleTime")).fluentPut("remarks", record == null ? "" : record.get("remarks"))
                .fluentPut("persons", level.get("persons")));
        }
        JSONObject answer = new JSONObject(true);
        answer.fluentPut("flowId", approval.get("flowId")).fluentPut("flowName", approval.getOrDefault("flowName", flow.get("name")))
            .fluentPut("step", "待审批".equals(approval.getString("status")) ? stepOf(approval) : records.stream().mapToInt(r -> r.getIntValue("step")).max().orElse(0))
            .fluentPut("steps", steps).fluentPut("status", approval.get("status")).fluentPut("isSale", "收入".equals(bill.getString("saleStatus")))
            .fluentPut("money", bill.get("money"));
        return List.of(answer);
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
                .filter(m -> m.getLongValue(members[3]) == userId && m.getLongValue(members[2]) == record.getLongValue("id"))
                .findFirst().orElse(null);
            if (member == null && record.getLongValue(members[3]) != userId) continue;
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

    /** A number as the app sends money (a number or its text); zero for none. */
    private static java.math.BigDecimal decimal(Object value) {
        String text = value == null ? "" : value.toString().trim();
        return text.matches("-?\\d+(\\.\\d+)?") ? new java.math.BigDecimal(text) : java.math.BigDecimal.ZERO;
    }

    /** A car's costs and sales as the server keeps them: each new one (costId, saleId 0) given an id of its own. */
    private static void giveItemIds(JSONObject car) {
        for (String[] names : new String[][] {{"costList", "costId"}, {"saleList", "saleId"}}) {
            JSONArray list = car.getJSONArray(names[0]);
            for (Object item : list == null ? new JSONArray() : list) {
                if (item instanceof JSONObject && ((JSONObject) item).getLongValue(names[1]) <= 0) ((JSONObject) item).put(names[1], ++lastId);
            }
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
