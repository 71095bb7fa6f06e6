/*
 * Holds a fixed, in-memory table of provinces and their cities as one read-only list on a
 * singleton object, so any caller reads the same data without loading it from elsewhere. The list
 * is built once, when the object is first accessed, and nothing here changes it afterwards. Each
 * province entry carries a one-letter tag, a six-digit code string, a display name and its own
 * list of cities. Each city carries a code and a name. No lookup helpers are provided, so callers
 * search or group the list themselves.
 */
package cn.valrorio.common.constants

/**
 * 省份及其下属城市数据。
 */
object LocationData {
    /**
     * The list holds 34 provinces, ordered by ascending code from "110000" to "820000", but cities
     * inside a province are not sorted by code (山西 lists 140900 before 140700), so index or binary
     * search by code is not valid. The letter tag repeats ("H" marks 河北, 黑龙江, 河南, 湖北, 湖南 and 海南),
     * so it can group entries but not identify one. Names also repeat across levels: 吉林 is both a
     * province and its city, and 海南 is a province and a city under 青海. Seven provinces have
     * exactly one city named like the province, and city codes do not all end in "00" (410881,
     * 469038).
     */
    val items: List<LocationProvince> = listOf(
        LocationProvince("B", "110000", "北京", listOf(LocationCity("110101", "北京"))),
        LocationProvince("T", "120000", "天津", listOf(LocationCity("120101", "天津"))),
        LocationProvince("H", "130000", "河北", listOf(
            LocationCity("130100", "石家庄"), LocationCity("130200", "唐山"), LocationCity("130300", "秦皇岛"),
            LocationCity("130400", "邯郸"), LocationCity("130500", "邢台"), LocationCity("130600", "保定"),
            LocationCity("130700", "张家口"), LocationCity("130800", "承德"), LocationCity("130900", "沧州"),
            LocationCity("131000", "廊坊"), LocationCity("131100", "衡水")
        )),
        LocationProvince("S", "140000", "山西", listOf(
            LocationCity("140100", "太原"), LocationCity("140200", "大同"), LocationCity("140300", "阳泉"),
            LocationCity("140400", "长治"), LocationCity("140500", "晋城"), LocationCity("140600", "朔州"),
            LocationCity("140900", "忻州"), LocationCity("141100", "吕梁"), LocationCity("140700", "晋中"),
            LocationCity("141000", "临汾"), LocationCity("140800", "运城")
        )),
        LocationProvince("N", "150000", "内蒙古", listOf(
            LocationCity("150100", "呼和浩特"), LocationCity("150200", "包头"), LocationCity("150300", "乌海"),
            LocationCity("150400", "赤峰"), LocationCity("150700", "呼伦贝尔"), LocationCity("152200", "兴安盟"),
            LocationCity("150500", "通辽"), LocationCity("152500", "锡林郭勒盟"), LocationCity("150900", "乌兰察布"),
            LocationCity("150600", "鄂尔多斯"), LocationCity("150800", "巴彦淖尔"), LocationCity("152900", "阿拉善盟")
        )),
        LocationProvince("L", "210000", "辽宁", listOf(
            LocationCity("210100", "沈阳"), LocationCity("210200", "大连"), LocationCity("210300", "鞍山"),
            LocationCity("210400", "抚顺"), LocationCity("210500", "本溪"), LocationCity("210600", "丹东"),
            LocationCity("210700", "锦州"), LocationCity("210800", "营口"), LocationCity("210900", "阜新"),
            LocationCity("211000", "辽阳"), LocationCity("211100", "盘锦"), LocationCity("211200", "铁岭"),
            LocationCity("211300", "朝阳"), LocationCity("211400", "葫芦岛")
        )),
        LocationProvince("J", "220000", "吉林", listOf(
            LocationCity("220100", "长春"), LocationCity("220200", "吉林"), LocationCity("220300", "四平"),
            LocationCity("220400", "辽源"), LocationCity("220500", "通化"), LocationCity("220600", "白山"),
            LocationCity("220800", "白城"), LocationCity("222400", "延边"), LocationCity("220700", "松原")
        )),
        LocationProvince("H", "230000", "黑龙江", listOf(
            LocationCity("230100", "哈尔滨"), LocationCity("230200", "齐齐哈尔"), LocationCity("231000", "牡丹江"),
            LocationCity("230800", "佳木斯"), LocationCity("230600", "大庆"), LocationCity("230700", "伊春"),
            LocationCity("230300", "鸡西"), LocationCity("230400", "鹤岗"), LocationCity("230500", "双鸭山"),
            LocationCity("230900", "七台河"), LocationCity("231200", "绥化"), LocationCity("231100", "黑河"),
            LocationCity("232700", "大兴安岭")
        )),
        LocationProvince("S", "310000", "上海", listOf(LocationCity("310101", "上海"))),
        LocationProvince("J", "320000", "江苏", listOf(
            LocationCity("320100", "南京"), LocationCity("320200", "无锡"), LocationCity("320300", "徐州"),
            LocationCity("320400", "常州"), LocationCity("320500", "苏州"), LocationCity("320600", "南通"),
            LocationCity("320700", "连云港"), LocationCity("320800", "淮安"), LocationCity("320900", "盐城"),
            LocationCity("321000", "扬州"), LocationCity("321100", "镇江"), LocationCity("321200", "泰州"),
            LocationCity("321300", "宿迁")
        )),
        LocationProvince("Z", "330000", "浙江", listOf(
            LocationCity("330100", "杭州"), LocationCity("330200", "宁波"), LocationCity("330300", "温州"),
            LocationCity("330600", "绍兴"), LocationCity("330500", "湖州"), LocationCity("330400", "嘉兴"),
            LocationCity("330700", "金华"), LocationCity("330800", "衢州"), LocationCity("331000", "台州"),
            LocationCity("331100", "丽水"), LocationCity("330900", "舟山")
        )),
        LocationProvince("A", "340000", "安徽", listOf(
            LocationCity("340100", "合肥"), LocationCity("340200", "芜湖"), LocationCity("340300", "蚌埠"),
            LocationCity("340400", "淮南"), LocationCity("340500", "马鞍山"), LocationCity("340600", "淮北"),
            LocationCity("340700", "铜陵"), LocationCity("340800", "安庆"), LocationCity("341000", "黄山"),
            LocationCity("341200", "阜阳"), LocationCity("341300", "宿州"), LocationCity("341100", "滁州"),
            LocationCity("341500", "六安"), LocationCity("341800", "宣城"), LocationCity("341700", "池州"),
            LocationCity("341600", "亳州")
        )),
        LocationProvince("F", "350000", "福建", listOf(
            LocationCity("350100", "福州"), LocationCity("350300", "莆田"), LocationCity("350500", "泉州"),
            LocationCity("350200", "厦门"), LocationCity("350600", "漳州"), LocationCity("350800", "龙岩"),
            LocationCity("350400", "三明"), LocationCity("350700", "南平"), LocationCity("350900", "宁德")
        )),
        LocationProvince("J", "360000", "江西", listOf(
            LocationCity("360100", "南昌"), LocationCity("360700", "赣州"), LocationCity("360900", "宜春"),
            LocationCity("360800", "吉安"), LocationCity("361100", "上饶"), LocationCity("361000", "抚州"),
            LocationCity("360400", "九江"), LocationCity("360200", "景德镇"), LocationCity("360300", "萍乡"),
            LocationCity("360500", "新余"), LocationCity("360600", "鹰潭")
        )),
        LocationProvince("S", "370000", "山东", listOf(
            LocationCity("370100", "济南"), LocationCity("370200", "青岛"), LocationCity("370300", "淄博"),
            LocationCity("370400", "枣庄"), LocationCity("370500", "东营"), LocationCity("370600", "烟台"),
            LocationCity("370700", "潍坊"), LocationCity("370800", "济宁"), LocationCity("370900", "泰安"),
            LocationCity("371000", "威海"), LocationCity("371100", "日照"), LocationCity("371600", "滨州"),
            LocationCity("371400", "德州"), LocationCity("371500", "聊城"), LocationCity("371300", "临沂"),
            LocationCity("371700", "菏泽"), LocationCity("371200", "莱芜")
        )),
        LocationProvince("H", "410000", "河南", listOf(
            LocationCity("410100", "郑州"), LocationCity("410200", "开封"), LocationCity("410300", "洛阳"),
            LocationCity("410400", "平顶山"), LocationCity("410500", "安阳"), LocationCity("410600", "鹤壁"),
            LocationCity("410700", "新乡"), LocationCity("410800", "焦作"), LocationCity("410900", "濮阳"),
            LocationCity("411000", "许昌"), LocationCity("411100", "漯河"), LocationCity("411200", "三门峡"),
            LocationCity("411400", "商丘"), LocationCity("411600", "周口"), LocationCity("411700", "驻马店"),
            LocationCity("411300", "南阳"), LocationCity("411500", "信阳"), LocationCity("410881", "济源")
        )),
        LocationProvince("H", "420000", "湖北", listOf(
            LocationCity("420100", "武汉"), LocationCity("420200", "黄石"), LocationCity("420300", "十堰"),
            LocationCity("421000", "荆州"), LocationCity("420500", "宜昌"), LocationCity("420600", "襄阳"),
            LocationCity("420700", "鄂州"), LocationCity("420800", "荆门"), LocationCity("421100", "黄冈"),
            LocationCity("420900", "孝感"), LocationCity("421200", "咸宁"), LocationCity("429004", "仙桃"),
            LocationCity("429005", "潜江"), LocationCity("429021", "神农架"), LocationCity("422800", "恩施"),
            LocationCity("429006", "天门"), LocationCity("421300", "随州")
        )),
        LocationProvince("H", "430000", "湖南", listOf(
            LocationCity("430100", "长沙"), LocationCity("430200", "株洲"), LocationCity("430300", "湘潭"),
            LocationCity("430400", "衡阳"), LocationCity("430500", "邵阳"), LocationCity("430600", "岳阳"),
            LocationCity("430800", "张家界"), LocationCity("430900", "益阳"), LocationCity("430700", "常德"),
            LocationCity("431300", "娄底"), LocationCity("431000", "郴州"), LocationCity("431100", "永州"),
            LocationCity("431200", "怀化"), LocationCity("433100", "湘西")
        )),
        LocationProvince("G", "440000", "广东", listOf(
            LocationCity("440100", "广州"), LocationCity("440300", "深圳"), LocationCity("440400", "珠海"),
            LocationCity("440500", "汕头"), LocationCity("440600", "佛山"), LocationCity("440200", "韶关"),
            LocationCity("440800", "湛江"), LocationCity("441200", "肇庆"), LocationCity("440700", "江门"),
            LocationCity("440900", "茂名"), LocationCity("441300", "惠州"), LocationCity("441400", "梅州"),
            LocationCity("441500", "汕尾"), LocationCity("441600", "河源"), LocationCity("441700", "阳江"),
            LocationCity("441800", "清远"), LocationCity("441900", "东莞"), LocationCity("442000", "中山"),
            LocationCity("445100", "潮州"), LocationCity("445200", "揭阳"), LocationCity("445300", "云浮")
        )),
        LocationProvince("G", "450000", "广西", listOf(
            LocationCity("450100", "南宁"), LocationCity("450200", "柳州"), LocationCity("450300", "桂林"),
            LocationCity("450400", "梧州"), LocationCity("450500", "北海"), LocationCity("451400", "崇左"),
            LocationCity("451300", "来宾"), LocationCity("451100", "贺州"), LocationCity("450900", "玉林"),
            LocationCity("451200", "河池"), LocationCity("451000", "百色"), LocationCity("450700", "钦州"),
            LocationCity("450600", "防城港"), LocationCity("450800", "贵港")
        )),
        LocationProvince("H", "460000", "海南", listOf(
            LocationCity("460100", "海口"), LocationCity("460200", "三亚"), LocationCity("469038", "三沙"),
            LocationCity("469002", "琼海"), LocationCity("469005", "文昌"), LocationCity("469006", "万宁"),
            LocationCity("469025", "定安"), LocationCity("469026", "屯昌"), LocationCity("469027", "澄迈"),
            LocationCity("469028", "临高"), LocationCity("469030", "白沙"), LocationCity("469031", "昌江"),
            LocationCity("469033", "乐东"), LocationCity("469034", "陵水"), LocationCity("469035", "保亭"),
            LocationCity("469036", "琼中"), LocationCity("469001", "五指山"), LocationCity("469007", "东方"),
            LocationCity("469037", "洋浦"), LocationCity("469003", "儋州")
        )),
        LocationProvince("C", "500000", "重庆", listOf(LocationCity("500101", "重庆"))),
        LocationProvince("S", "510000", "四川", listOf(
            LocationCity("510100", "成都"), LocationCity("510700", "绵阳"), LocationCity("510300", "自贡"),
            LocationCity("510400", "攀枝花"), LocationCity("510500", "泸州"), LocationCity("510600", "德阳"),
            LocationCity("510800", "广元"), LocationCity("510900", "遂宁"), LocationCity("511000", "内江"),
            LocationCity("511100", "乐山"), LocationCity("512000", "资阳"), LocationCity("511500", "宜宾"),
            LocationCity("511300", "南充"), LocationCity("511700", "达州"), LocationCity("511800", "雅安"),
            LocationCity("513200", "阿坝"), LocationCity("513300", "甘孜"), LocationCity("513400", "凉山"),
            LocationCity("511600", "广安"), LocationCity("511900", "巴中"), LocationCity("511400", "眉山")
        )),
        LocationProvince("G", "520000", "贵州", listOf(
            LocationCity("520100", "贵阳"), LocationCity("520200", "六盘水"), LocationCity("520300", "遵义"),
            LocationCity("522200", "铜仁"), LocationCity("522300", "黔西南"), LocationCity("522400", "毕节"),
            LocationCity("520400", "安顺"), LocationCity("522600", "黔东南"), LocationCity("522700", "黔南")
        )),
        LocationProvince("Y", "530000", "云南", listOf(
            LocationCity("530100", "昆明"), LocationCity("530600", "昭通"), LocationCity("530300", "曲靖"),
            LocationCity("532300", "楚雄"), LocationCity("530400", "玉溪"), LocationCity("532500", "红河"),
            LocationCity("532600", "文山"), LocationCity("530800", "普洱"), LocationCity("532800", "西双版纳"),
            LocationCity("532900", "大理"), LocationCity("530500", "保山"), LocationCity("533100", "德宏"),
            LocationCity("530700", "丽江"), LocationCity("533300", "怒江"), LocationCity("533400", "迪庆"),
            LocationCity("530900", "临沧")
        )),
        LocationProvince("X", "540000", "西藏", listOf(
            LocationCity("540100", "拉萨"), LocationCity("542100", "昌都"), LocationCity("542200", "山南"),
            LocationCity("542300", "日喀则"), LocationCity("542400", "那曲"), LocationCity("542500", "阿里"),
            LocationCity("542600", "林芝")
        )),
        LocationProvince("S", "610000", "陕西", listOf(
            LocationCity("610100", "西安"), LocationCity("610200", "铜川"), LocationCity("610300", "宝鸡"),
            LocationCity("610400", "咸阳"), LocationCity("610500", "渭南"), LocationCity("610700", "汉中"),
            LocationCity("610900", "安康"), LocationCity("611000", "商洛"), LocationCity("610600", "延安"),
            LocationCity("610800", "榆林")
        )),
        LocationProvince("G", "620000", "甘肃", listOf(
            LocationCity("620100", "兰州"), LocationCity("620200", "嘉峪关"), LocationCity("620300", "金昌"),
            LocationCity("620400", "白银"), LocationCity("620500", "天水"), LocationCity("620900", "酒泉"),
            LocationCity("620700", "张掖"), LocationCity("620600", "武威"), LocationCity("621100", "定西"),
            LocationCity("621200", "陇南"), LocationCity("620800", "平凉"), LocationCity("621000", "庆阳"),
            LocationCity("622900", "临夏"), LocationCity("623000", "甘南")
        )),
        LocationProvince("Q", "630000", "青海", listOf(
            LocationCity("630100", "西宁"), LocationCity("632100", "海东"), LocationCity("632200", "海北"),
            LocationCity("632300", "黄南"), LocationCity("632500", "海南"), LocationCity("632600", "果洛"),
            LocationCity("632700", "玉树"), LocationCity("632800", "海西")
        )),
        LocationProvince("N", "640000", "宁夏", listOf(
            LocationCity("640100", "银川"), LocationCity("640200", "石嘴山"), LocationCity("640300", "吴忠"),
            LocationCity("640400", "固原"), LocationCity("640500", "中卫")
        )),
        LocationProvince("X", "650000", "新疆", listOf(
            LocationCity("650100", "乌鲁木齐"), LocationCity("652300", "昌吉"), LocationCity("659004", "五家渠"),
            LocationCity("659001", "石河子"), LocationCity("652700", "博尔塔拉"), LocationCity("654000", "伊犁"),
            LocationCity("654200", "塔城"), LocationCity("654300", "阿勒泰"), LocationCity("650200", "克拉玛依"),
            LocationCity("652100", "吐鲁番"), LocationCity("652200", "哈密"), LocationCity("652800", "巴音郭楞"),
            LocationCity("652900", "阿克苏"), LocationCity("659002", "阿拉尔"), LocationCity("653000", "克孜勒苏"),
            LocationCity("653100", "喀什"), LocationCity("659003", "图木舒克"), LocationCity("653200", "和田")
        )),
        LocationProvince("T", "710000", "台湾", listOf(LocationCity("710100", "台湾"))),
        LocationProvince("X", "810000", "香港", listOf(LocationCity("810100", "香港"))),
        LocationProvince("A", "820000", "澳门", listOf(LocationCity("820100", "澳门")))
    )
}
