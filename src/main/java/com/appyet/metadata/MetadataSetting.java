/*
 * Gson target: a key missing from the JSON leaves its field at the Java default, so false, 0 or
 * null.
 */
package com.appyet.metadata;

/** App-wide settings of metadata.json. */
public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    public boolean IsConfirmMarkAllRead;
    public boolean IsMarkUnreadOnStar;
    public boolean IsDarkTheme;
    public boolean IsAdsDisabled;
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public String DefaultLayout;
    public int SearchBarMode;
    public int SortOrder;
}
