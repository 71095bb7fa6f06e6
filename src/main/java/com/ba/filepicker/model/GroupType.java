/*
 * Parcelable pair of a display name and the file extensions that make up one file group, which the
 * loader reads to build its query. Fields are public and also reachable through getters and
 * setters.
 */
package com.ba.filepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupType implements Parcelable {
	public String name;
	public String[] fileTypes;
    public GroupType(String name, String... fileTypes) {
		this.name = name;
		this.fileTypes = fileTypes;
	}
    public GroupType(){}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The name is written before the extension array; both the Parcel constructor and
		// readFromParcel read them back in this same order.
		dest.writeString(name);
		dest.writeStringArray(fileTypes);
	}
	/**
	 * Refills an existing instance from a parcel instead of creating a new one.
	 */
	public void readFromParcel(Parcel source){
		name = source.readString();
		fileTypes = source.createStringArray();
	}

	protected GroupType(Parcel in) {
		name = in.readString();
		fileTypes = in.createStringArray();
	}

	public static final Creator<GroupType> CREATOR = new Creator<GroupType>() {
		@Override
		public GroupType createFromParcel(Parcel in) {
			return new GroupType(in);
		}

		@Override
		public GroupType[] newArray(int size) {
			return new GroupType[size];
		}
	};

	public String[] getFileTypes() {
		return fileTypes;
	}

	public String getName() {
		return name;
	}

	public void setFileTypes(String[] fileTypes) {
		this.fileTypes = fileTypes;
	}

	public void setName(String name) {
		this.name = name;
	}
}
