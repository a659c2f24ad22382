package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database. On first start it is filled from the metadata.
 */
public class Database extends SQLiteOpenHelper {
    private static final String NAME = "app.db";
    private static final int VERSION = 1;
    private final Metadata metadata;

    public Database(Context context, Metadata metadata) {
        super(context, NAME, null, VERSION);
        this.metadata = metadata;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT)");
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", m.Id);
            values.put("Guid", m.Guid);
            values.put("Name", m.Name);
            values.put("Type", m.Type);
            values.put("Layout", m.Layout);
            values.put("JsonData", m.JsonData);
            db.insert("Module", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Module getModule(Long moduleId) {
        List<Module> modules = queryModules("ModuleId = ?", new String[]{String.valueOf(moduleId)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    public List<Module> getModules() {
        return queryModules(null, null);
    }

    private List<Module> queryModules(String where, String[] args) {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("Module", null, where, args, null, null, "ModuleId")) {
            while (c.moveToNext()) {
                Module module = new Module();
                module.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                module.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                module.setName(c.getString(c.getColumnIndexOrThrow("Name")));
                module.setType(c.getString(c.getColumnIndexOrThrow("Type")));
                module.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
                module.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
                modules.add(module);
            }
        }
        return modules;
    }
}
