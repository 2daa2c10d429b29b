package com.ixmevan.im.uniapp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 模块管理: the base modules by name and the extension modules by namespace.
 */
public class UniModularManager {

    private static final UniModularManager instance = new UniModularManager();

    private final Map<String, UniModular> modules = new ConcurrentHashMap<>();

    public static UniModularManager getInstance() {
        return instance;
    }

    private UniModularManager() {
    }

    /**
     * The base modules, comma separated, as UniHelper.initModule reads them.
     */
    public String getBaseModule() {
        return "rsa,ping";
    }

    public Map<String, UniModular> getModules() {
        return modules;
    }
}
