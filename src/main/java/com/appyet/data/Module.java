/*
 * Module row with the same fields as MetadataModule. isActive defaults to true, as IsActive does
 * there, and sortOrder defaults to 0; moduleId stays null until it is assigned. jsonData keeps the
 * type-specific settings as raw JSON text, which this class does not parse.
 */
package com.appyet.data;

/** A module (navigation entry) as stored in the database. */
public class Module {
    private Long moduleId;
    private String guid;
    private String name;
    private String type;
    private String layout;
    private String jsonData;
    private boolean isActive = true;
    private int sortOrder;

    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = layout; }
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
    public boolean getIsActive() { return isActive; }
    public void setIsActive(boolean isActive) { this.isActive = isActive; }
    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
}
