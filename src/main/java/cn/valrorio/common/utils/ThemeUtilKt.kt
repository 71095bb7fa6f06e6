/*
 * Holds the one color table that ThemeUtil reads both as its list of gray snap targets and as its
 * dark-mode translation. Neutral grays are inverted around "#8B8B8B", which maps to itself, while
 * colored entries and entries with an alpha byte map to themselves. Lookups go by exact string,
 * and ThemeUtil normalizes inputs to uppercase six-digit form first. As a result, a key is found
 * directly only in that form, and alpha entries take part through the nearest-gray search with
 * their alpha dropped. The JvmName annotation names the generated Java class ThemeUtilKt, which is
 * where Java callers find the map's getter.
 */
@file:JvmName("ThemeUtilKt")

package cn.valrorio.common.utils

/**
 * mapOf keeps insertion order, and that order is the palette order, so among equally close grays
 * the earlier entry wins. For example, "#4D333333" reduces to the same RGB as "#333333" and never
 * beats it. Because the snap test only asks for a channel spread of at most 20, tinted light
 * entries such as "#FFF6F6" (spread 9) and "#FFECEC" (spread 19) are also gray targets.
 * Neighbouring entries can split results: "#DEDEDE" is about 1.7 from "#DDDDDD" and 3.5 from
 * "#DCDCDC", so in dark mode it stays "#DDDDDD", while "#DBDBDB" becomes "#333333".
 */
val COLOR_MAP = mapOf(
    // ========== 中性灰阶：暗色模式下反转 ==========
    "#000000" to "#F0F0F0",   // 纯黑→浅灰白
    "#111111" to "#F0F0F0",   // 深灰→浅灰白
    "#272727" to "#F0F0F0",   // 深灰→浅灰白
    "#333333" to "#DCDCDC",   // 深灰→浅灰
    "#454545" to "#C4C4C4",   // 中灰→浅灰
    "#606060" to "#A9A9A9",
    "#8B8B8B" to "#8B8B8B",   // 中灰保持不变
    "#A9A9A9" to "#606060",
    "#C4C4C4" to "#454545",   // 浅灰→中灰
    "#DCDCDC" to "#333333",   // 极浅灰→深灰
    "#F0F0F0" to "#111111",   // 最浅灰→深灰
    "#FFFFFF" to "#272727",   // 纯白→深灰
    "#FFF6F6" to "#111111",   // 浅粉背景→深灰

    // ========== 彩色：保持不变 ==========
    "#C40000" to "#C40000",
    "#5C9C4E" to "#5C9C4E",
    "#279F45" to "#279F45",
    "#F68B00" to "#F68B00",
    "#0000A9" to "#0000A9",
    "#0000C4" to "#0000C4",
    "#0000FF" to "#0000FF",   // 纯蓝
    "#0027A9" to "#0027A9",
    "#00458B" to "#00458B",
    "#006000" to "#006000",
    "#007AFF" to "#007AFF",
    "#007DFF" to "#007DFF",
    "#008000" to "#008000",
    "#00A9A9" to "#00A9A9",
    "#00A9C4" to "#00A9C4",
    "#00DC00" to "#00DC00",
    "#088514" to "#088514",
    "#7E2A2A" to "#7E2A2A",
    "#8B0000" to "#8B0000",
    "#8B6027" to "#8B6027",
    "#8D1E1C" to "#8D1E1C",
    "#9B1211" to "#9B1211",
    "#A12613" to "#A12613",
    "#A40A0A" to "#A40A0A",
    "#A90000" to "#A90000",
    "#AF1111" to "#AF1111",
    "#B33A2E" to "#B33A2E",
    "#B70000" to "#B70000",
    "#BE702B" to "#BE702B",
    "#BF2222" to "#BF2222",
    "#C44500" to "#C44500",
    "#CD5B5A" to "#CD5B5A",
    "#CE1313" to "#CE1313",
    "#D41515" to "#D41515",
    "#D8291B" to "#D8291B",
    "#DD0A0A" to "#DD0A0A",
    "#DF3A3A" to "#DF3A3A",
    "#E26A6A" to "#E26A6A",
    "#E45A5A" to "#E45A5A",
    "#F92740" to "#F92740",
    "#F5222D" to "#F5222D",
    "#EB632C" to "#EB632C",
    "#F04864" to "#F04864",
    "#F10515" to "#F10515",
    "#FF0000" to "#FF0000",   // 纯红
    "#FF3333" to "#FF3333",
    "#FF3B30" to "#FF3B30",
    "#FF4D4F" to "#FF4D4F",
    "#FF6B6B" to "#FF6B6B",
    "#9B5A1B" to "#9B5A1B",
    "#0045C4" to "#0045C4",
    "#00B26A" to "#00B26A",
    "#00C400" to "#00C400",
    "#00C4C4" to "#00C4C4",
    "#0A9005" to "#0A9005",
    "#16C200" to "#16C200",
    "#13C2C2" to "#13C2C2",
    "#1890FF" to "#1890FF",
    "#1A5ADA" to "#1A5ADA",
    "#10386B" to "#10386B",
    "#29A745" to "#29A745",
    "#2AB32B" to "#2AB32B",
    "#2E981A" to "#2E981A",
    "#2FC25B" to "#2FC25B",
    "#1D87FF" to "#1D87FF",
    "#26A69A" to "#26A69A",
    "#27C4C4" to "#27C4C4",
    "#31B830" to "#31B830",
    "#32C5FF" to "#32C5FF",
    "#34C759" to "#34C759",
    "#37B461" to "#37B461",
    "#43CC00" to "#43CC00",
    "#45A945" to "#45A945",
    "#45C400" to "#45C400",
    "#52C41A" to "#52C41A",
    "#4FA94F" to "#4FA94F",
    "#5496ED" to "#5496ED",
    "#5C95F1" to "#5C95F1",
    "#6B1D1D" to "#6B1D1D",
    "#6EA8FF" to "#6EA8FF",
    "#722ED1" to "#722ED1",
    "#783A18" to "#783A18",
    "#7C4DFF" to "#7C4DFF",
    "#7E57C2" to "#7E57C2",
    "#95EC69" to "#95EC69",
    "#98690F" to "#98690F",
    "#9C6025" to "#9C6025",
    "#A98B27" to "#A98B27",
    "#A9E97A" to "#A9E97A",
    "#B8860B" to "#B8860B",
    "#C48B00" to "#C48B00",
    "#C4A900" to "#C4A900",
    "#C59339" to "#C59339",
    "#C6A122" to "#C6A122",
    "#DAB084" to "#DAB084",
    "#E29A1C" to "#E29A1C",
    "#DCA900" to "#DCA900",
    "#DDDDDD" to "#DDDDDD",   // 浅灰白保持不变
    "#DDF2E2" to "#DDF2E2",
    "#E1C7B2" to "#E1C7B2",
    "#F09B37" to "#F09B37",
    "#F27519" to "#F27519",
    "#F59733" to "#F59733",
    "#F59E0B" to "#F59E0B",
    "#F5DFBC" to "#F5DFBC",
    "#F6E0C7" to "#F6E0C7",
    "#F7B52C" to "#F7B52C",
    "#FA8C16" to "#FA8C16",
    "#FACC14" to "#FACC14",
    "#FDD58E" to "#FDD58E",
    "#FF9800" to "#FF9800",
    "#FFA500" to "#FFA500",
    "#FFC4C4" to "#FFC4C4",
    "#29466D" to "#29466D",
    "#472C2F" to "#472C2F",
    "#576B95" to "#576B95",
    "#E6F6FF" to "#E6F6FF",
    "#E6FFF0" to "#E6FFF0",
    "#CCBEAF" to "#CCBEAF",
    "#D9C2AB" to "#D9C2AB",
    "#DBD6C0" to "#DBD6C0",
    "#FFE5E5" to "#FFE5E5",
    "#FFEAC4" to "#FFEAC4",
    "#FFECEC" to "#FFECEC",
    "#FFEDD4" to "#FFEDD4",
    "#FFF0E6" to "#FFF0E6",
    "#FFF0F0" to "#FFF0F0",
    "#FFF5B2" to "#FFF5B2",
    "#FFF5C5" to "#FFF5C5",
    "#FFF6E6" to "#FFF6E6",
    "#FFF8EC" to "#FFF8EC",
    "#0F2A04" to "#0F2A04",

    // ========== 带透明度的颜色：保持不变 ==========
    "#66C40000" to "#66C40000",
    "#00000000" to "#00000000",
    "#01000000" to "#01000000",
    "#1A000000" to "#1A000000", // 10%黑
    "#33000000" to "#33000000", // 20%黑
    "#4D000000" to "#4D000000", // 30%黑
    "#4D333333" to "#4D333333", // 30%深灰
    "#59000000" to "#59000000", // 35%黑
    "#66000000" to "#66000000", // 40%黑
    "#66999999" to "#66999999",
    "#66DCDCDC" to "#66DCDCDC",
    "#7AC4C4C4" to "#7AC4C4C4",
    "#80000000" to "#80000000", // 50%黑
    "#808B8B8B" to "#808B8B8B",
    "#80FFFFFF" to "#80FFFFFF", // 50%白
    "#99000000" to "#99000000", // 60%黑
    "#CC000000" to "#CC000000", // 80%黑
    "#CC272727" to "#CC272727", // 80%深灰
    "#E6000000" to "#E6000000", // 90%黑
    "#E6454545" to "#E6454545", // 90%中灰
    "#E6C4C4C4" to "#E6C4C4C4", // 90%浅灰
)
