package com.elnonix.background.util;
import android.content.Context;
public class SharePrefrClass {
    public SharePrefrClass(Context c) {}
    public boolean isContains() { return false; }
    public String getAdvAppId() { return ""; }
    public String getAdvBannerId() { return ""; }
    public String getAdvInterId() { return ""; }
}
