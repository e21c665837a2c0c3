package ru.prinoto.stickman.editor2.skeleton;

import com.google.gson.Gson;

/**
 * Figure metadata, stored as meta.txt (JSON) in an .ati archive.
 */
public class UnitMeta {

    private static final Gson sGson = new Gson();

    public String author = "";
    public String name = "";
    public String pack = CustomUnitIO.PACK_CUSTOM_ITEMS;
    public float scale = 0.5f;
    public int appVersion = 0;
    public boolean multiframed = false;
    public int face_len = 0;

    public String toJson() {
        return sGson.toJson(this);
    }

    public static UnitMeta fromJson(String json) {
        UnitMeta meta = sGson.fromJson(json, UnitMeta.class);
        return meta == null ? new UnitMeta() : meta;
    }

    public void set(UnitMeta other) {
        author = other.author;
        name = other.name;
        pack = other.pack;
        scale = other.scale;
        appVersion = other.appVersion;
        multiframed = other.multiframed;
        face_len = other.face_len;
    }
}
