package com.appyet.context;

/** Keeps which module the user has open. */
public class ModuleManager {
    private long currentModuleId = -1;

    public void setCurrentModule(long moduleId) {
        currentModuleId = moduleId;
    }
}
