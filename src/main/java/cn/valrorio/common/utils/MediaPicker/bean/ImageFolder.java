/*
 * Describes one media folder with its cover and items, and folders with the same path and name are
 * equal.
 */
package cn.valrorio.common.utils.MediaPicker.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 图片文件夹：名称和路径相同即为同一个文件夹。
 */
public class ImageFolder implements Serializable {

    public String name;
    public String path;
    public ImageItem cover;
    public ArrayList<ImageItem> images;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageFolder)) {
            return false;
        }
        ImageFolder other = (ImageFolder) o;
        return equalText(path, other.path) && equalText(name, other.name);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with null counted as 0, so equal folders hash alike.
        return (path == null ? 0 : path.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
    }

    private static boolean equalText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
