/*
 * Holds one module's stored fields. A layout change is written through to the database the module
 * came from, so setLayout both updates this object and persists the choice. A module made without
 * a database changes only in memory.
 */
package com.appyet.data;

/**
 * A module of the app (a row of the Module table): one tab of MainActivity.
 */
public class Module {
    private Long moduleId;
    private String guid;
    private String name;
    private String type;
    private String layout;
    private String jsonData;
    /** The database a stored module came from: a layout chosen for it is kept there. */
    Database database;

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Feed, FeedQuery, FeedGroup, Media, Forum or Twitter. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
        // The write goes by moduleId as it stands at this call, so the id has to be set before the
        // layout is changed.
        if (database != null)
            database.setModuleLayout(moduleId, layout);
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
