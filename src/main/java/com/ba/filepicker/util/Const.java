/*
 * Keeps a fixed table from lower-case file extension to MIME type, filled once by a static block
 * when the class is first used.
 */
package com.ba.filepicker.util;

import java.util.HashMap;
import java.util.Map;

public class Const {

    /**
     * MIME types of the extensions that the loaders match by MIME type rather than through
     * MimeTypeMap.
     */
    public static final Map<String, String> mimeTypeMap = new HashMap<>();

    static {
        // Keys carry no dot and are lower case, and HashMap lookup is case-sensitive, so "PNG" or
        // ".png" finds nothing.
        mimeTypeMap.put("png", "image/png");
        mimeTypeMap.put("jpg", "image/jpeg");
        // jpg and jpeg share image/jpeg, so a MIME type cannot be mapped back to a single
        // extension.
        mimeTypeMap.put("jpeg", "image/jpeg");
        mimeTypeMap.put("doc", "application/msword");
        mimeTypeMap.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        mimeTypeMap.put("xls", "application/vnd.ms-excel");
        mimeTypeMap.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        mimeTypeMap.put("ppt", "application/vnd.ms-powerpoint");
        mimeTypeMap.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    }
}
