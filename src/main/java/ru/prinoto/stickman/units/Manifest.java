/*
 * Builds and holds the in-memory catalogue of drawable items, grouped into packs. The "common"
 * pack and the native packs come from asset manifests, external packs from manifest files on
 * storage, the custom pack from two item directories, and the user-defined pack from a preference
 * string set. One instance is created at class load. postLoad posts doReload to the main thread,
 * which rebuilds the pack map in a fixed order, hides listed items, gives full names to unlocked
 * items in prepareAll and broadcasts ACTION_RELOADED. Items are found across all packs by a full
 * name derived from type, pack name and system name, and paths for thumbnails, metadata and
 * skeleton queries come from getFullPath.
 */
package ru.prinoto.stickman.units;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.newvp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;
import ru.prinoto.stickman.editor2.skeleton.UnitMeta;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.ManifestUtils;

public class Manifest {

    /**
     * Action of the local broadcast sent at the end of each doReload, after every pack has been
     * rebuilt.
     */
    public static final String ACTION_RELOADED = "manifest.reloaded";

    public static final String PACK_USER_DEFINED = "~userpack";
    /**
     * Key of the pack of user-made items in mPacks, and also the prefix of their full names, as in
     * "@:name".
     */
    public static final String PACK_CUSTOM_ITEMS = "@";

    private static final String TAG = "Stickman.Manif";

    /**
     * Translated name of the "custom" folder, set from the common pack in doReload. It is used as
     * mDir of every custom item and in Dir.compareTo, so it is null until the first reload.
     */
    private static String CUSTOM_DIR_NAME;

    /**
     * mWeight определяет, что будет отображаться первее
     */
    public static abstract class IItem implements Comparable<IItem> {
        /**
         * Lower weights sort first: Navigate -5, RewardAdItem -4, Dir 0, AuthorAdItem 1, Item 2,
         * ConfigItem 4, SearchItem 5, EditorAdItem 6.
         */
        int mWeight;

        @Override
        public int compareTo(IItem another) {
            return mWeight - another.mWeight;
        }

        public boolean isItem() {
            return false;
        }
    }

    public static class Item extends IItem {

        @Override
        public int compareTo(IItem another) {
            // Among equal weights, items with a full name (unlocked) sort before those whose
            // mFullName is null. The cast relies on weight 2 being used only by Item among the
            // types declared here.
            int comparison = super.compareTo(another);
            if (comparison == 0) {
                Item another1 = (Item) another;
                if (mFullName == null && another1.mFullName != null) {
                    return 1;
                } else if (another1.mFullName == null && mFullName != null){
                    return -1;
                } else {
                    return 0;
                } 
            } else {
                return comparison;
            }
        }
        
        /**
         * The type selects both the full-name format in makeFullName and the file location in
         * getFullPath.
         */
        public enum TYPE {
            OWN, COMMON, CUSTOM, EXTERNAL
        }
        
        /**
         * Items are created only inside Manifest, by parse and makeCustomItemByName.
         */
        private Item() {
            mWeight = 2;
        }
        
        @Override
        public boolean equals(Object o) {
            if (o instanceof Item) {
                // Identity comes from the computed name, not the cached mFullName, so a locked
                // item with a null mFullName still compares and hashes like its unlocked form.
                return makeFullName().equals(((Item) o).makeFullName());
            } else {
                return false;
            }
        }
        
        /**
         * Returns null until setFullName runs. prepareAll calls it only for unlocked packs and
         * reward items, and getLockedItems treats null as locked.
         */
        public String getFullName() {
            return mFullName;
        }

        @Override
        public int hashCode() {
            return makeFullName().hashCode();
        }

        public boolean isInSet() {
            // mDir defaults to ""; a non-empty translated set name makes fold place the item in
            // that Dir instead of the pack's top level.
            return !TextUtils.isEmpty(mDir);
        }

        @Override
        public boolean isItem() {
            return true;
        }

        void setFullName() {
            // Caching the computed name is what turns a locked item into an available one.
            mFullName = makeFullName();
        }

        public String getFullPath() {
            // COMMON and OWN give asset-relative paths with the number suffix stripped,
            // "items/<name>" and "scenes/<pack>/<name>"; EXTERNAL and CUSTOM give ".ati" file
            // paths on storage.
            String filename = null;
            switch (mType) {
            case COMMON:
                filename = "items/" + SceneHelper.removeNumber(mSystemName);
                break;
            case OWN:
                filename = "scenes/" + mPackName + "/" + SceneHelper.removeNumber(mSystemName);
                break;
            case EXTERNAL:
                filename = ExternalPack.getPath(mPackName, ExternalPack.ASSET.ITEMS) + "/" + mSystemName + ".ati";
                break;
            case CUSTOM:
                // The writable copy takes priority. Otherwise the read-only directory path is
                // returned, even when that file is missing too.
                File f = new File(StickmanApp.getCustomItemsDir() + "/" + mSystemName + ".ati");
                if (f.exists()) {
                    filename = f.getAbsolutePath();
                } else {
                    filename = StickmanApp.getCustomROItemsDir() + "/" + mSystemName + ".ati";
                } 
                break;
            default:
                filename = null;
            }
            
            return filename;
        }
        
        /**
         * Автоматически вычисляет полное имя, исходя из типа предмета
         */
        public String makeFullName() {
            // Examples: a COMMON item "hat" gives "hat"; an OWN or EXTERNAL item "hat" in pack
            // "west" gives "west:hat"; a CUSTOM item "hat" gives "@:hat".
            switch (mType) {
            case COMMON:
                return mSystemName;
            case OWN:
            case EXTERNAL:
                return mPackName + ":" + mSystemName;
            case CUSTOM:
                return "@:" + mSystemName;
            default:
                return "<error>";
            }
        }

        public void updateReadOnlyStatus() {
            if (mType != TYPE.CUSTOM) {
                return;
            }
            File f = new File(StickmanApp.getCustomItemsDir() + "/" + mSystemName + ".ati");
            File roFile = new File(StickmanApp.getCustomROItemsDir() + "/" + mSystemName + ".ati");
            // Read-only means only the copy in the read-only directory exists, as after
            // deleteCustomItem kept a used item there and removed the writable file.
            mReadOnly = !f.exists() && roFile.exists();
        }

        /**
         * obtainExternalPack changes this to EXTERNAL and makeCustomItemByName to CUSTOM; items
         * parsed from native asset packs keep OWN.
         */
        public TYPE mType = TYPE.OWN;

        // если True, это значит, что предмет выпускается в двух вариантах, для
        // обоих полов
        public boolean mIsFaceable = false;

        // если True, то предмет имеет несколько частей, зачастую повернутых на
        // угол +90 и -90 градусов
        public boolean mMultiframed = false;

        /**
         * mSystemName is the "sname" attribute or a custom file name without extension; mHumanName
         * is its translation or a meta name; mDir is the translated set name; mFullName stays null
         * while locked.
         */
        public String mSystemName, mHumanName, mDir = "", mFullName;

        /**
         * Set in turn from the pack's def_scale or the "scale" attribute during parse, then from
         * meta scale in readMeta.
         */
        public float mScale = 1;

        /**
         * Replaced by meta face_len when that value is positive.
         */
        public int mFaceLength = 100;

        /*
         * Принадлежность к какому-либо пакету,
         * через этот пакет происходит перевод
         */
        public String mPackName;

        /*
         * Если true, то предмет показаться не может
         */
        public boolean mHidden = false;

        /*
         * True если предмет был создан ранее, но удален
         */
        public boolean mReadOnly = false;

        /**
         * Taken from the item's meta, null when it has none.
         */
        public String mAuthor;
    }

    /**
     * Keyed by pack name and cleared and refilled on each doReload.
     */
    private Map<String, Pack> mPacks = new HashMap<String, Pack>();

    public Config mCurrentConfig = new Config();

    /**
     * Created in the static initializer, so getInstance never returns null, though the packs stay
     * empty until a reload has run.
     */
    private static Manifest sInstance;

    /**
     * The set itself holds what is shown at the pack's top level, meaning loose items and folders.
     * mItems keeps every item in manifest order, and mFolders maps a translated set name to its
     * Dir.
     */
    public static class Pack extends HashSet<IItem> {
        public String mName;

        public boolean mExternal;

        public Map<String, Dir> mFolders = new HashMap<String, Dir>();

        public List<Item> mItems = new LinkedList<Item>();

        /**
         * Read from the manifest root's def_scale; items take it as their scale only when they
         * have no "scale" attribute.
         */
        public float mDefScale = 1.0f;

        public boolean mUseCommonBg = true;
        
        Pack(String name, boolean external) {
            mName = name;
            mExternal = external;
            // One translator per pack; translate below falls back to the common pack's
            // translations.
            mTranslator = new SuperManifestTranslator(mName, mExternal);
        }

        private SuperManifestTranslator mTranslator;

        @Override
        public void clear() {
            // Clears the shown set, the folders and the item list together, so updateCustomPack
            // and updateUserDefinedPack start from empty.
            super.clear();
            mFolders.clear();
            mItems.clear();
        }

        /**
         * Linear scan that compares against the computed name, so locked items are found too.
         */
        public Item findByFullName(String fullName) {
            for (Item i : mItems) {
                if (fullName.equals(i.makeFullName())) {
                    return i;
                }
            }
            return null;
        }

        /**
         * Groups items into their dirs
         */
        void fold() {
            // Rebuilds only the shown set from mItems. An item whose mDir has no Dir in mFolders
            // is left out; parse and updateCustomPack register a Dir for each set name they
            // assign.
            super.clear();
            for (Item i : mItems) {
                if (i.isInSet()) {
                    Dir dir = mFolders.get(i.mDir);
                    if (dir != null) {
                        dir.mItems.add(i);
                    }
                } else {
                    add(i);
                }
            }
            // Folders are added after the loose items, and Dir equality by name keeps one entry
            // per folder.
            addAll(mFolders.values());
        }
        
        /**
         * Locked means mFullName is still null, that is, prepareAll did not give it a name.
         */
        public List<Item> getLockedItems() {
            List<Item> locked = new LinkedList<Item>();
            for (Item i : mItems) {
                if (i.mFullName == null) {
                    locked.add(i);
                }
            }
            return locked;
        }

        /**
         * Ищем перевод сначала в этом паке, если нет - в общем паке
         */
        public String translate(String fileName) {
            // Lookup order: this pack's translator, then the common pack's, then the key itself.
            // The common pack skips the second step, so it does not look itself up.
            String s = mTranslator.translate(fileName);
            if (s != null) {
                return s;
            } else {
                if (!mName.equals("common")) {
                    // Needs "common" already in mPacks; doReload registers it before any other
                    // pack is parsed.
                    s = Manifest.getInstance().getPack("common").translate(fileName);    
                }
                if (s != null) {
                    return s;
                } else {
                    return fileName;
                }
            }
        }
        
        public String getTranslatedName() {
            // The custom pack uses the translated "custom" key and the user-defined pack a fixed
            // label. Other packs use their own "pack_name" translation without the common
            // fallback, or else the raw pack name.
            if (PACK_CUSTOM_ITEMS.equals(mName)) {
                return translate("custom");
            } else if (PACK_USER_DEFINED.equals(mName)) {
                return "User pack";
            } else {
                String orig = mTranslator.translate("pack_name");
                if (orig != null) {
                    return orig;
                } else {
                    return mName;
                }
            }
        }
    }

    /**
     * A folder of items inside a pack. Weight 0 places folders before items, which have weight 2.
     */
    public static class Dir extends IItem {
        public Dir(String dirName) {
            mWeight = 0;
            mDirName = dirName;
        }

        @Override
        public int compareTo(IItem another) {
            int comparison = super.compareTo(another);
            if (comparison == 0) {
                // On a weight tie, the custom folder comes before any other folder: a folder
                // compared with it returns 1, and every other tie returns -1.
                return ((Dir) another).mDirName.equals(CUSTOM_DIR_NAME) ? 1 : -1;
            } else {
                return comparison;
            }
        }

        @Override
        public boolean equals(Object o) {
            // Requires the exact Dir class, then compares folder names only.
            if (o == null || o.getClass() != Dir.class) {
                return false;
            } else {
                return mDirName.equals( ((Dir) o).mDirName);
            }
        }

        /**
         * Matches on system name, not full name.
         */
        public boolean has(String name) {
            for (Item i : mItems) {
                if (i.mSystemName.equals(name)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return mDirName.hashCode();
        }

        @Override
        public boolean isItem() {
            return false;
        }

        public String mDirName = "";

        public List<Item> mItems = new LinkedList<Manifest.Item>();
    }

    /**
     * Weight -5 puts it first. All instances are equal and share a hash, whatever mBackToPacks is,
     * so a set holds at most one.
     */
    public static class Navigate extends IItem {
        public Navigate(boolean toPacks) {
            mWeight = -5;
            mBackToPacks = toPacks;
        }

        public boolean mBackToPacks;

        @Override
        public boolean equals(Object o) {
            return o instanceof Navigate;
        }

        @Override
        public int hashCode() {
            return mWeight;
        }

        @Override
        public boolean isItem() {
            return false;
        }
    }

    /**
     * Does not override equals, so each instance stays a distinct set entry.
     */
    public static class ConfigItem extends IItem {
        public ConfigItem() {
            mWeight = 4;
        }

        @Override
        public boolean isItem() {
            return false;
        }
    }

    /*
     * Поиск
     */
    public static class SearchItem extends IItem {
        public SearchItem() {
            mWeight = 5;
        }

        @Override
        public boolean isItem() {
            return false;
        }
    }

    /*
     * Объявление
     */
    public static class AuthorAdItem extends IItem {
        public AuthorAdItem() {
            mWeight = 1;
        }

        @Override
        public boolean isItem() {
            return false;
        }
    }

    /*
     * Объявление
     */
    public static class EditorAdItem extends IItem {
        public EditorAdItem() {
            mWeight = 6;
        }

        @Override
        public boolean isItem() {
            return false;
        }
    }

    /*
     * Реклама
     */
    public static class RewardAdItem extends IItem {
        public RewardAdItem() {
            mWeight = -4;
        }

        @Override
        public boolean isItem() {
            return false;
        }

        @Override
        public boolean equals(Object o) {
            // Every RewardAdItem equals every other, so a set keeps just one.
            return o.getClass() == RewardAdItem.class;
        }

        @Override
        public int hashCode() {
            return mWeight;
        }
    }

    /**
     * Red 90x90 placeholder that getThumb returns when no item is found.
     */
    private static Bitmap sDefThumb;
    public final static int DEFAULT_THUMB_SIZE = 90;

    static {
        sDefThumb = Bitmap.createBitmap(DEFAULT_THUMB_SIZE, DEFAULT_THUMB_SIZE,
                Bitmap.Config.RGB_565);
        sDefThumb.eraseColor(Color.RED);
        // The singleton is built eagerly with no packs; postLoad fills them.
        sInstance = new Manifest();
    }

    /**
     * Bound to the main looper, so doReload posted through it runs on the UI thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Manifest() {
    }

    private void doReload() {
        // Every reload starts from scratch; items found earlier are not reused.
        mPacks.clear();

        // сначала общий пакет
        Pack common = obtainNativePack("common");
        mPacks.put("common", common);
        // Must be set before the custom pack is built, because updateCustomPack and
        // makeCustomItemByName use it as the folder name.
        CUSTOM_DIR_NAME = common.translate("custom");

        // потом внешние паки
        for (String s : ExternalPack.getPacks()) {
            // An external pack that fails to load comes back null and is left out.
            Pack pack = obtainExternalPack(s);
            if (pack != null) {
                mPacks.put(s, pack);
            }
        }

        // затем прочие ассеты
        for (String s : SceneManager.getNativePacks()) {
            Pack pack = obtainNativePack(s);
            if (pack != null) {
                mPacks.put(s, pack);
            }

        }

        // Registered empty first, because updateCustomPack fetches it through getPack.
        Pack customPack = obtainCustomPack();
        mPacks.put(PACK_CUSTOM_ITEMS, customPack);
        updateCustomPack();

        // Filled only after all other packs exist, so findItemByFullName can resolve its stored
        // names and read-only custom items can be excluded.
        Pack udfPack = obtainUserDefinedPack();
        mPacks.put(PACK_USER_DEFINED, udfPack);
        updateUserDefinedPack();

        // скрываем предметы
        for (String fn : ExternalPack.sHiddenItems) {
            Item i = findItemByFullName(fn);
            if (i != null) {
                i.mHidden = true;
            }
        }
        
        // Gives full names to unlocked packs and reward items, which unlocks them.
        prepareAll();

        LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(new Intent(ACTION_RELOADED));
    }

    /**
     * @return the sInstance
     */
    public synchronized static Manifest getInstance() {
        return sInstance;
    }

    private Pack obtainCustomPack() {
        Pack pack = new Pack(PACK_CUSTOM_ITEMS, true);
        pack.mName = PACK_CUSTOM_ITEMS;
        return pack;
    }

    private Pack obtainUserDefinedPack() {
        Pack pack = new Pack(PACK_USER_DEFINED, true);
        pack.mName = PACK_USER_DEFINED;
        return pack;
    }

    /**
     * Reads the manifest file from the external pack path. Any exception, such as a missing file
     * or bad XML, drops the whole pack by returning null.
     */
    private Pack obtainExternalPack(String packName) {
        Pack pack = new Pack(packName, true);
        try {
            File f = new File(ExternalPack.getPath(packName, ExternalPack.ASSET.MANIFEST));

            parse(new FileInputStream(f), pack.mItems, pack.mFolders, pack);

            // прячем пак если нужно
            boolean hidePack = ExternalPack.sHiddenPacks.contains(packName);

            // знаем сразу, что она внешняя
            for (Item i : pack.mItems) {
                i.mType = Item.TYPE.EXTERNAL;
                // OR keeps an item hidden by its own attribute even when the pack is visible.
                i.mHidden |= hidePack;
                // mType must be EXTERNAL before readMeta, because getFullPath depends on it.
                readMeta(i);
            }

            pack.fold();
        } catch (Exception e) {
            e.printStackTrace();
            pack = null;
        }

        return pack;
    }

    /**
     * Reads "scenes/<pack>/manifest.xml" from the assets and returns null on any failure.
     */
    private Pack obtainNativePack(String packName) {
        Pack pack = new Pack(packName, false);
        InputStream is = null;
        try {
            is = StickmanApp.sInstance.getAssets().open("scenes/" + packName + "/manifest.xml");

            parse(is, pack.mItems, pack.mFolders, pack);

            pack.fold();
        } catch (Exception e) {
            e.printStackTrace();
            pack = null;
        }

        return pack;
    }

    /**
     * Only "item" and "manifest" start tags are used and every other tag is skipped. Each item is
     * appended to list, and each non-empty set name gets a Dir in dirs when dirs is not null.
     */
    private void parse(InputStream is, List<Item> list, Map<String, Dir> dirs, Pack pack) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // auto-detect the encoding from the stream
        parser.setInput(is, null);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:
                // quite simple, just get item and ignore all
                // other info
                String name = parser.getName();
                if ("item".equalsIgnoreCase(name)) {
                    Item item = new Item();
                    item.mSystemName = parser.getAttributeValue("", "sname");
                    // The translated name falls back to the system name when empty.
                    item.mHumanName = pack.translate(item.mSystemName);
                    item.mPackName = pack.mName;

                    if (TextUtils.isEmpty(item.mHumanName)) {
                        item.mHumanName = item.mSystemName;
                    }

                    String set = parser.getAttributeValue("", "set");
                    if (!TextUtils.isEmpty(set)) {
                        // Translated the same way as the Dir key below, so fold can match mDir to
                        // its folder.
                        item.mDir = pack.translate(set);
                    }

                    // Without this attribute mFullName is null and the item stays locked until
                    // setFullName runs.
                    item.mFullName = parser.getAttributeValue("", "fullname");

                    String isFaceable = parser.getAttributeValue("", "faceable");
                    // parseBoolean gives false for null or anything other than "true" in any case,
                    // so missing flags default to false.
                    item.mIsFaceable = Boolean.parseBoolean(isFaceable);

                    String multiframed = parser.getAttributeValue("", "multiframed");
                    item.mMultiframed = Boolean.parseBoolean(multiframed);
                    
                    String hidden = parser.getAttributeValue("", "hidden");
                    item.mHidden = Boolean.parseBoolean(hidden);

                    String age = parser.getAttributeValue("", "age");
                    // In kids mode an age of 1 or more hides the item. A non-numeric age throws,
                    // which aborts the parse, and the caller returns null for the whole pack.
                    if (!TextUtils.isEmpty(age) && Integer.parseInt(age) >= 1 && StickmanApp.getSettings().mKidsMode) {
                        item.mHidden = true;
                    }

                    String scale = parser.getAttributeValue("", "scale");
                    item.mScale = TextUtils.isEmpty(scale) ? pack.mDefScale : Float
                            .parseFloat(scale);

                    if (dirs != null) {
                        // A repeated set name replaces its Dir with a fresh, empty one, which is
                        // harmless because fold fills folders later.
                        String currentSetDir = pack.translate(parser
                                .getAttributeValue("", "set"));
                        if (!TextUtils.isEmpty(currentSetDir)) {
                            dirs.put(currentSetDir,
                                    new Dir(currentSetDir));
                        }
                    }

                    list.add(item);

                } else if ("manifest".equalsIgnoreCase(name)) {
                    // The def_scale on the root element applies to items parsed after it that have
                    // no "scale" of their own.
                    String def_scale = parser.getAttributeValue("", "def_scale");
                    if (TextUtils.isEmpty(def_scale)) {
                        pack.mDefScale = 1;
                    } else {
                        pack.mDefScale = Float.parseFloat(def_scale);
                    }

                    String useCommonBg = parser.getAttributeValue("", "use_common_bg");
                    // Only the exact string "false" turns off the common background; any other
                    // value keeps the default true.
                    if ("false".equals(useCommonBg)) {
                        pack.mUseCommonBg = false;
                    }
                }

                break;
            case XmlPullParser.END_TAG:
                break;
            }
            eventType = parser.next();
        }
    }

    public Handler handler() {
        return mMainHandler;
    }

    native boolean prepareItems(String scenePath, Object[] items, int size);

    public Pack getPack(String p) {
        return mPacks.get(p);
    }

    /**
     * An unknown name puts a null element into the returned array.
     */
    public Pack[] getPacks(Collection<String> names) {
        List<Pack> packs = new ArrayList<Pack>(names.size());
        for (String n : names) {
            packs.add(getPack(n));
        }
        return packs.toArray(new Pack[] {});
    }

    /**
     * A live view of the map's keys, so it changes when a reload rebuilds the map.
     */
    public Set<String> getPacksNames() {
        return mPacks.keySet();
    }

    private void preparePack(String packName) {
        // A pack with an empty verify string stays locked even when DbUtils reports it unlocked.
        String verifyString = DbUtils.getVerifyString(StickmanApp.sInstance, packName);
        if (TextUtils.isEmpty(verifyString)) {
            return;
        }
        Pack pack = getPack(packName);
        pack.mItems.toArray();
        for (Item i : pack.mItems) {
            i.setFullName();
        }
    }

    public void prepareAll() {
        for (Pack pack : mPacks.values()) {
            if (DbUtils.isUnlocked(StickmanApp.sInstance, pack.mName)) {
                preparePack(pack.mName);
            }
        }

        // Отдельно предметы за рекламу
        for (String fn : ManifestUtils.getRewardItems()) {
            Item i = findItemByFullName(fn);
            if (i != null) {
                i.setFullName();
            }
        }
    }

    /**
     * Removes only Item entries whose mReadOnly is set and leaves folders and other entries alone.
     * The list must support removal through its iterator.
     */
    public static void removeReadOnlyCustomItems(List<IItem> list) {
        for (Iterator<IItem> it = list.iterator(); it.hasNext();) {
            IItem ii = it.next();
            if (ii instanceof Item) {
                Item i = (Item) ii;
                if (i.mReadOnly) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Same pass as above, keyed on mHidden instead.
     */
    public static void removeHiddenItems(List<IItem> list) {
        for (Iterator<IItem> it = list.iterator(); it.hasNext();) {
            IItem ii = it.next();
            if (ii instanceof Item) {
                Item i = (Item) ii;
                if (i.mHidden) {
                    it.remove();
                }
            }
        }
    }
    
    /*
     * Относится ли предмет к редактируемым
     */
    public boolean isItemEditable(String fullName) {
        // An item is editable only when the pack part of its full name is the custom pack key "@".
        String sceneName = Scene.extractSceneName(fullName);
        return PACK_CUSTOM_ITEMS.equals(sceneName);
    }

    /*
     * Входит ли предмет в пользовательский набор
     */
    public boolean isItemInUDF(String fullName) {
        // Membership is read from the "user_defined_pack" string set of full names in preferences.
        return PrefUtils.getStringSet("user_defined_pack").contains(fullName);
    }

    public void removeItemFromUDF(String fullName) {
        // Read, modify and write back. The user-defined Pack is not rebuilt here;
        // updateUserDefinedPack does that.
        Set<String> set = PrefUtils.getStringSet("user_defined_pack");
        set.remove(fullName);
        PrefUtils.writeStringSet("user_defined_pack", set);
    }

    public void addItemToUDF(String fullName) {
        Set<String> set = PrefUtils.getStringSet("user_defined_pack");
        set.add(fullName);
        PrefUtils.writeStringSet("user_defined_pack", set);
    }

    /**
     * Returns -1 for an unknown item; otherwise the value comes from CustomUnitIO.
     */
    public int isUnitFaceable(String fullName) {
        Item i = findItemByFullName(fullName);
        if (i == null) {
            return -1;
        }

        // The flag is true for the asset-backed types OWN and COMMON and false for EXTERNAL and
        // CUSTOM, whose paths are files on storage.
        boolean isExternal = (i.mType == Item.TYPE.OWN
                || i.mType == Item.TYPE.COMMON);
        return CustomUnitIO.isFaceable(i.getFullPath(), isExternal);
    }

    public int originalLength(String fullName, int pt1, int pt2) {
        Item i = findItemByFullName(fullName);
        if (i == null) {
            // 100 matches the default mFaceLength.
            return 100;
        }

        boolean isExternal = (i.mType == Item.TYPE.OWN
                || i.mType == Item.TYPE.COMMON);
        return CustomUnitIO
                .originalLength(i.getFullPath(), pt1, pt2, isExternal);
    }

    public boolean originalPointFixed(String fullName, int pt) {
        Item i = findItemByFullName(fullName);
        if (i == null) {
            return false;
        }

        boolean isExternal = (i.mType == Item.TYPE.OWN
                || i.mType == Item.TYPE.COMMON);
        return CustomUnitIO.originalPointFixedState(i.getFullPath(), pt,
                isExternal);
    }

    /**
     * The reload always runs later from the main queue, even when called on the main thread;
     * callers learn it finished through ACTION_RELOADED.
     */
    public void postLoad() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                doReload();
            }
        });
    }
    
    boolean mUnlocked = false;

    public int getItemsNumber() {
        int num = 0;
        // Counts shown entries per pack, so each folder counts as one. The custom pack is skipped,
        // but the user-defined pack is counted. Example: a pack with 3 loose items and 2 folders
        // adds 5.
        for (String pack : mPacks.keySet()) {
            if (PACK_CUSTOM_ITEMS.equals(pack)) {
                continue;
            }
            num += mPacks.get(pack).size();
        }
        return num;
    }

    /**
     * Rebuilds the custom pack from the writable and the read-only item directories. The pack must
     * already be registered, as doReload does, or getPack returns null.
     */
    public Pack updateCustomPack() {
        Pack pack = getPack(PACK_CUSTOM_ITEMS);
        pack.clear();

        String[] list = StickmanApp.getCustomItemsDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Accepts ".ati" files whose names do not start with "~".
                return filename.endsWith(".ati") && !filename.startsWith("~");
            }
        });

        // File.list returns null when the directory is missing or cannot be read.
        if (list == null) {
            list = new String[] {};
        }

        // Read-only items, that were created before and now deleted
        String[] roList = StickmanApp.getCustomROItemsDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".ati") && !filename.startsWith("~");
            }
        });

        if (roList == null) {
            roList = new String[] {};
        }

        // Writable names come first, then read-only ones.
        String[] concatList = new String[list.length + roList.length];
        System.arraycopy(list, 0, concatList, 0, list.length);
        System.arraycopy(roList, 0, concatList, list.length, roList.length);
        list = concatList;
        
        if (list.length != 0) {
            // The custom folder is registered only when at least one file exists, so an empty
            // custom pack has no folder.
            pack.mFolders.put(CUSTOM_DIR_NAME, new Manifest.Dir(CUSTOM_DIR_NAME));
            for (String file : list) {
                // Splits at the first dot: "hat.v2.ati" gives "hat".
                String noExtName = file.split("\\.")[0];
                pack.mItems.add(makeCustomItemByName(noExtName));
                pack.add(makeCustomItemByName(noExtName));
            }
            pack.fold();
        }

        return pack;
    }

    /**
     * Type and name are set first because setFullName, updateReadOnlyStatus and readMeta all
     * depend on them. The full name is set at once, so custom items are never locked.
     */
    public Item makeCustomItemByName(String name) {
        Item item = new Item();
        item.mType = Item.TYPE.CUSTOM;
        item.mPackName = PACK_CUSTOM_ITEMS;
        item.mDir = CUSTOM_DIR_NAME;
        item.mSystemName = name;
        item.mHumanName = item.mSystemName;

        item.setFullName();
        item.updateReadOnlyStatus();
        readMeta(item);

        return item;
    }

    /**
     * Reads the JSON "meta.txt" from inside the item's file, only when that path exists and holds
     * the entry. Any exception is printed and leaves the fields set so far.
     */
    private void readMeta(Item item) {
        try {
            String fname = item.getFullPath();
            File f = new File(fname);
            if (f.exists() && ZipUtils.hasFile(f.getAbsolutePath(), "meta.txt")) {
                String txt = (String) ZipUtils.fromZip(f, "meta.txt", new ZipUtils.ICreator() {
                    @Override
                    public Object create(InputStream is) {
                        try {
                            return IOUtils.toString(is);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        finally {
                            IOUtils.closeQuietly(is);
                        }

                        return "";
                    }
                });

                if (!TextUtils.isEmpty(txt)) {
                    UnitMeta meta = UnitMeta.fromJson(txt);
                    // A scale of 0.01 or less is ignored and the current scale kept.
                    if (meta.scale > 0.01f) {
                        item.mScale = meta.scale;
                    }

                    if (meta.face_len > 0) {
                        item.mFaceLength = meta.face_len;
                    }

                    item.mAuthor = meta.author;
                    // OR keeps a multiframed flag already set by the manifest.
                    item.mMultiframed |= meta.multiframed;
                    // A meta name renames only custom items.
                    if (!TextUtils.isEmpty(meta.name) && item.mType == Item.TYPE.CUSTOM) {
                        item.mHumanName = meta.name;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws IllegalStateException when Scene.extractSceneName finds no pack part. The number
     * suffix is stripped before comparing, and the first match in map iteration order is returned.
     */
    public Item findItemByFullName(String fullName) {
        if (TextUtils.isEmpty(Scene.extractSceneName(fullName))) {
            throw new IllegalStateException();
        }
        fullName = SceneHelper.removeNumber(fullName);
        for (Pack p : mPacks.values()) {
            Item res = p.findByFullName(fullName);
            if (res != null) {
                return res;
            }
        }
        return null;
    }
    
    /**
     * Clears and refills the caller's list. A blank query returns it empty. Otherwise hidden items
     * are skipped and the rest are matched by case-insensitive prefix on system or human name,
     * with the query quoted so regex characters match literally. Example: " Ha " becomes "ha",
     * which matches "hat" and "Hammer" but not "chair".
     */
    public List<Item> search(String query, List<Item> list) {
        list.clear();

        if (TextUtils.isEmpty(query.trim())) {
            return list;
        }

        Pattern pattern = Pattern.compile(Pattern.quote(query.toLowerCase().trim()) + ".*");
        for (Map.Entry<String, Pack> e : mPacks.entrySet()) {
            for (Item i : e.getValue().mItems) {
                if (i.mHidden) {
                    continue;
                }
                if (pattern.matcher(i.mSystemName.toLowerCase()).matches()) {
                    list.add(i);
                } else if (!TextUtils.isEmpty(i.mHumanName) && pattern.matcher(i.mHumanName.toLowerCase()).matches()) {
                    list.add(i);
                }
            }
        }

        return list;
    }

    public Bitmap getThumb(String fullName) {
        Item i = findItemByFullName(fullName);
        return getThumb(i);
    }
    
    /**
     * Null gives the red placeholder. CUSTOM and EXTERNAL items read "thumb.png" from their ".ati"
     * file; other types open "<path>/thumb.png" from the assets. An IOException gives null.
     */
    public Bitmap getThumb(Item i) {
        if (i == null) {
            return sDefThumb;
        }

        InputStream is = null;
        try {
            if (i.mType == Item.TYPE.CUSTOM) {
                return ZipUtils.getBitmap(i.getFullPath(), "thumb.png");
            } else if (i.mType == Item.TYPE.EXTERNAL) {
                return ZipUtils.getBitmap(i.getFullPath(), "thumb.png");
            } else {
                String fileName = i.getFullPath() + "/thumb.png";
                is = StickmanApp.sInstance.getAssets().open(fileName);
                return BitmapFactory.decodeStream(is);
            }
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            IOUtils.closeQuietly(is);
        }

        return null;
    }
    
    public void deleteCustomItem(Item item) {

        String fullName = item.makeFullName();
        Log.w(TAG, "Deleting " + fullName);

        // A deleted item that the current scene still uses is first copied to the read-only
        // directory, so the scene can still load it and it reappears as read-only.
        boolean isUsed = SceneManager.getInstance().getCurrentScene().isItemUsed(fullName);
        if (isUsed) {
            Log.w(TAG, "Item " + fullName + " is in use");
            try {
                // Copies from getFullPath, which prefers the writable file. If the copy fails, a
                // toast is shown and nothing is deleted.
                FileUtils.copyFile(item.getFullPath(), StickmanApp.getCustomROItemsDir() + "/" + item.mSystemName + ".ati", true);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(StickmanApp.sInstance, R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        new File(item.getFullPath()).delete();

        // Rebuilding shows the change at once: the item is gone or comes back read-only.
        updateCustomPack();
    }

    /**
     * Stored names that no longer resolve are skipped. Unlike updateUserDefinedPack, read-only
     * items are included.
     */
    public Set<Item> getUserDefinedPack() {
        Set<Item> items = new HashSet<Item>();

        for (String s : PrefUtils.getStringSet("user_defined_pack")) {
            Item i = findItemByFullName(s);
            if (i != null) {
                items.add(i);
            }
        }

        return items;
    }

    /**
     * Refills the user-defined pack's shown set from stored full names, skipping unknown and
     * read-only items; mItems and folders stay empty.
     */
    public Pack updateUserDefinedPack() {
        Pack udf = getPack(PACK_USER_DEFINED);
        udf.clear();

        for (String s : PrefUtils.getStringSet("user_defined_pack")) {
            Item i = findItemByFullName(s);
            if (i != null && !i.mReadOnly) {
                udf.add(i);
            }
        }

        return udf;
    }

    /**
     * The set of pack names the user has selected. As an inner class it checks names against this
     * Manifest's packs.
     */
    public class Config extends HashSet<String> {
        public Config() {
            clear(true);
        }

        /**
         * With auto, the custom pack and "common" are put back in as defaults.
         */
        public void clear(boolean auto) {
            super.clear();
            if (auto) {
                add(PACK_CUSTOM_ITEMS);
                add("common");
            }
        }

        @Override
        public boolean isEmpty() {
            // A config holding only the two default packs counts as empty.
            if (size() == 2 && contains(PACK_CUSTOM_ITEMS) && contains("common")) {
                return true;
            } else {
                return super.isEmpty();
            }
        }

        public boolean isUserDefinedPack() {
            return contains(PACK_USER_DEFINED);
        }

        public void setUserDefinedPack() {
            // Selects the user-defined pack alone, without the defaults.
            clear(false);
            add(PACK_USER_DEFINED);
        }

        public void setConfig(Collection<String> packs) {
            // This is HashSet's own clear, so unlike the varargs form no defaults are added; only
            // names of existing packs are kept.
            this.clear();

            for (String p : packs) {
                if (Manifest.this.getPack(p) != null) {
                    this.add(p);
                }
            }
        }

        public void setConfig(String... packs) {
            // Starts from the two defaults, then adds each named pack that exists.
            clear(true);

            for (String p : packs) {
                if (Manifest.this.getPack(p) != null) {
                    this.add(p);
                }
            }
        }

        public boolean mShowVkAd = false;
        public boolean mUserDefinedPack = false;
    }

}
