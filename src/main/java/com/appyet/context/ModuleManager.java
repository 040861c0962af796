/*
 * Parses the shipped modules.json array once, in the constructor, into Module objects kept in file
 * order; getModules returns that same list and getModule scans it by id.
 */
package com.appyet.context;

import android.content.Context;

import com.appyet.data.Module;
import com.visitas.virtuales.visita.virtual.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import util.ErrorLogger;

/**
 * The app's modules (tabs), read from res/raw/modules.json.
 */
public class ModuleManager {

    private final List<Module> modules = new ArrayList<>();

    public ModuleManager(Context context) {
        try {
            JSONArray array = new JSONArray(RawResources.readText(context, R.raw.modules));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Module module = new Module();
                module.id = json.getLong("id");
                module.type = json.getString("type");
                // A missing name falls back to the type, and a missing url falls back to null.
                module.name = json.optString("name", module.type);
                module.url = json.optString("url", null);
                modules.add(module);
            }
        } catch (Exception ex) {
            // Any parse error is logged and stops the loop, but the modules read before it stay;
            // if the third entry lacks an id, only the first two are kept.
            ErrorLogger.log(ex);
        }
    }

    public List<Module> getModules() {
        return modules;
    }

    /** Returns null for an unknown id. */
    public Module getModule(long id) {
        // With duplicate ids, the first module in file order wins.
        for (Module module : modules) {
            if (module.id == id) {
                return module;
            }
        }
        return null;
    }
}
