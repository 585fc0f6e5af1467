package com.appyet.metadata;

/** A feed of a module in metadata.json (Gson target). */
public class MetadataModuleFeed {
    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public String ImageLink;
    public boolean IsAllowDelete = true;
}
