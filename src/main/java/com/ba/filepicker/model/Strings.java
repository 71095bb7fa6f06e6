/*
 * Holds the picker's user-facing texts, each with a Chinese default that a caller can replace
 * through its setter before the screens use it. The fields cover the title bar and its confirm
 * button, the selected-files dialog and counter, the search hint, the sort dialog with its four
 * items and two direction buttons, the labels for internal storage and the SD card, and a folder
 * summary. Getters return whatever was last set; the setters do not check their input.
 */
package com.ba.filepicker.model;

public class Strings {
    String barTitle = "文件选择";
    String barBtnOk = "确认";
	String selectedDialogTitle="已选文件";
	/**
	 * Format string with two positional arguments, %1$s and %2$s; a replacement must keep both so
	 * the code that formats it still fills each one.
	 */
	String selectedFileCount="已选(%1$s/%2$s)";
	String searchInputHint="请输入搜索内容";
	String sortDialogTitle="请选择";
	/**
	 * In field order, the four sort-item labels default to by name, by time, by size and by type.
	 */
	String sortDialogItemMC="按名称";
	String sortDialogItemSJ="按时间";
	String sortDialogItemDX="按大小";
	String sortDialogItemLX="按类型";
	String sortDialogBtnAsc="升序";
	String sortDialogBtnDesc="降序";
	/**
	 * Default labels for internal storage and the SD card.
	 */
	String breadTextRam = "内部存储设备";
	String breadTextSd = "SD卡";
	/**
	 * Format string whose first argument follows the label for files and whose second follows the
	 * label for folders.
	 */
	String folderDesc="文件:%1$s  |  文件夹:%2$s";

    public String getBarBtnOk() {
        return barBtnOk;
    }

    public String getBarTitle() {
        return barTitle;
    }

    public String getBreadTextRam() {
        return breadTextRam;
    }

    public String getBreadTextSd() {
        return breadTextSd;
    }

    public String getFolderDesc() {
        return folderDesc;
    }

    public String getSearchInputHint() {
        return searchInputHint;
    }

    public String getSelectedDialogTitle() {
        return selectedDialogTitle;
    }

    public String getSelectedFileCount() {
        return selectedFileCount;
    }

    public String getSortDialogBtnAsc() {
        return sortDialogBtnAsc;
    }

    public String getSortDialogBtnDesc() {
        return sortDialogBtnDesc;
    }

    public String getSortDialogItemDX() {
        return sortDialogItemDX;
    }

    public String getSortDialogItemLX() {
        return sortDialogItemLX;
    }

    public String getSortDialogItemMC() {
        return sortDialogItemMC;
    }

    public String getSortDialogItemSJ() {
        return sortDialogItemSJ;
    }

    public String getSortDialogTitle() {
        return sortDialogTitle;
    }

    public void setBarBtnOk(String barBtnOk) {
        this.barBtnOk = barBtnOk;
    }

    public void setBarTitle(String barTitle) {
        this.barTitle = barTitle;
    }

    public void setBreadTextRam(String breadTextRam) {
        this.breadTextRam = breadTextRam;
    }

    public void setBreadTextSd(String breadTextSd) {
        this.breadTextSd = breadTextSd;
    }

    public void setFolderDesc(String folderDesc) {
        this.folderDesc = folderDesc;
    }

    public void setSearchInputHint(String searchInputHint) {
        this.searchInputHint = searchInputHint;
    }

    public void setSelectedDialogTitle(String selectedDialogTitle) {
        this.selectedDialogTitle = selectedDialogTitle;
    }

    /**
     * A value set here should keep the two positional placeholders of the default counter format.
     */
    public void setSelectedFileCount(String selectedFileCount) {
        this.selectedFileCount = selectedFileCount;
    }

    public void setSortDialogBtnAsc(String sortDialogBtnAsc) {
        this.sortDialogBtnAsc = sortDialogBtnAsc;
    }

    public void setSortDialogBtnDesc(String sortDialogBtnDesc) {
        this.sortDialogBtnDesc = sortDialogBtnDesc;
    }

    public void setSortDialogItemDX(String sortDialogItemDX) {
        this.sortDialogItemDX = sortDialogItemDX;
    }

    public void setSortDialogItemLX(String sortDialogItemLX) {
        this.sortDialogItemLX = sortDialogItemLX;
    }

    public void setSortDialogItemMC(String sortDialogItemMC) {
        this.sortDialogItemMC = sortDialogItemMC;
    }

    public void setSortDialogItemSJ(String sortDialogItemSJ) {
        this.sortDialogItemSJ = sortDialogItemSJ;
    }

    public void setSortDialogTitle(String sortDialogTitle) {
        this.sortDialogTitle = sortDialogTitle;
    }
}
