/*
 * Holds the metadata of one picked image or video. Its Parcel constructor reads fields in exactly
 * the order writeToParcel writes them. Identity rests on path alone: equals and hashCode ignore
 * every other field.
 */
package cn.valrorio.common.utils.MediaPicker.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 一张图片或一段视频：结果列表里作为Serializable传递，编辑页之间作为Parcelable传递。
 */
public class ImageItem implements Serializable, Parcelable {

    public String name;
    public String path;
    public String uri;
    public long size;
    public int width;
    public int height;
    public String mimeType;
    public long addTime;
    public long takenTime;
    public long modifiedTime;
    public long duration;

    public ImageItem() {
    }

    /**
     * Must mirror writeToParcel's order and types. Adding a field means adding it at the same
     * position in both.
     */
    protected ImageItem(Parcel in) {
        name = in.readString();
        path = in.readString();
        uri = in.readString();
        size = in.readLong();
        width = in.readInt();
        height = in.readInt();
        mimeType = in.readString();
        addTime = in.readLong();
        takenTime = in.readLong();
        modifiedTime = in.readLong();
        duration = in.readLong();
    }

    /**
     * 显示用的地址：有uri时用uri，否则用文件路径。
     */
    public String getDisplayPath() {
        // An empty uri string counts as absent, so the file path is used instead.
        return uri != null && uri.length() > 0 ? uri : path;
    }

    /**
     * 同一路径即同一条目（恢复状态后反序列化出的已选条目仍能在列表里找到）。
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An item with a null path equals only itself, so such items never match in indexOf or
        // remove.
        return o instanceof ImageItem && path != null && path.equals(((ImageItem) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(uri);
        dest.writeLong(size);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(mimeType);
        dest.writeLong(addTime);
        dest.writeLong(takenTime);
        dest.writeLong(modifiedTime);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
