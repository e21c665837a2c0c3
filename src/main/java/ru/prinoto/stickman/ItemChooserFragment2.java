/*
 * Lets the user pick an item and place it into the current scene, using one RecyclerView that
 * switches between two adapters: a list of packs and a list of the items from the chosen packs.
 * Tapping a pack sets the Manifest's current config, or selects the user-defined pack.
 * ItemsAdapter then rebuilds its mGoods list from that config, from a directory, or from a
 * debounced search. Tapping an item instantiates it on the scene's active frames at mInsertPoint
 * and records undo. Two local broadcasts keep the lists current: a manifest reload clears the
 * bitmap caches, and a finished unpack rebuilds the pack list. onStart relies on mList and
 * mOverlay, which onViewCreated creates.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.CountryPolicy;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.ScrProps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import roboguice.fragment.RoboFragment;

import ru.prinoto.stickman.firebase.FirebaseDlActivity;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.IntentConnections;

public class ItemChooserFragment2 extends RoboFragment {

    /**
     * Sentinel pack name. When it appears in the pack list, its tile shows a download label and
     * opens FirebaseDlActivity instead of showing items.
     */
    private static final String PACK_DOWNLOAD_SUBST = "~download";

    /**
     * Hint shown over the list only when the user-defined pack is empty; showItemsList,
     * showPacksList and setAll hide it again.
     */
    private TextView mOverlay;
    private SceneManager mSceneManager = SceneManager.getInstance();
    private Scene mCurrentScene;
    private ItemsAdapter mItemsAdapter = new ItemsAdapter();
    private PacksAdapter mPacksAdapter = new PacksAdapter();

    /**
     * Scene coordinates where new items are placed; starts at the origin until init supplies a
     * point.
     */
    private UPoint mInsertPoint = new UPoint(0, 0);

    /**
     * Shared between the search handler, which has Manifest.search fill it, and setSearchResult,
     * which copies it into mGoods.
     */
    private List<Manifest.Item> mSearchResult = new LinkedList<>();

    /**
     * Built in code in onViewCreated rather than inflated; both adapters are attached to this one
     * view in turn.
     */
    private RecyclerView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a current scene nothing can be placed, so the host activity is closed; finish()
        // does not end this method, so the receivers below are still registered and are later
        // removed in onDestroy.
        mCurrentScene = mSceneManager.getCurrentScene();
        if (mCurrentScene == null) {
            getActivity().finish();
        }

        // A retained instance keeps the adapters, mGoods and mInsertPoint across configuration
        // changes, and onCreate and onDestroy then run once per retained lifetime, which matches
        // the receiver registration.
        setRetainInstance(true);

        // Registered through the application instance rather than the activity, so the
        // registration does not depend on the activity that hosts the retained fragment.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(
                mManifestUpdateListener, new IntentFilter("manifest.reloaded"));

        LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(
                mPacksUpdateListener, new IntentFilter("UnpackService.action_unpacking_ready"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with both registrations made in onCreate.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mManifestUpdateListener);
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mPacksUpdateListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebinds every row after another activity returns, so availability colours and thumbnails
        // are recomputed.
        mItemsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mList = new RecyclerView(getActivity());
        FrameLayout cont = (FrameLayout) view.findViewById(R.id.item_chooser_cont_items);
        // -1 is MATCH_PARENT, so the list fills the container in both directions.
        cont.addView(mList, new FrameLayout.LayoutParams(-1, -1));

        mOverlay = (TextView)view.findViewById(R.id.item_chooser_overlay);
        // The hint string holds HTML, so it is parsed into styled text before display.
        mOverlay.setText(Html.fromHtml(getString(R.string.custom_pack_hint)));
    }

    @Override
    public void onStart() {
        super.onStart();

        // An empty current config means no pack has been chosen yet, so the pack list is shown;
        // otherwise the items of the configured packs are shown.
        if (Manifest.getInstance().mCurrentConfig.isEmpty()) {
            showPacksList();
        } else {
            showItemsList();
            mItemsAdapter.setAll();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_lay_item_chooser2, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // состояние намеренно не сохраняется
    }

    /**
     * Called by the host to set where the next item goes; it also rebuilds the full item list.
     * Because setAll touches mOverlay, this must run after onViewCreated.
     */
    public void init(UPoint insertPoint) {
        mInsertPoint = insertPoint;
        mItemsAdapter.setAll();
    }


    /**
     * Uses a single-column grid, attaches the items adapter, and rebuilds its contents through
     * onConfigChanged, which runs setAll.
     */
    public void showItemsList() {

        EnvUtils.isTablet();
        GridLayoutManager glm = new GridLayoutManager(getActivity(), 1);
        mList.setLayoutManager(glm);
        mList.setAdapter(mItemsAdapter);
        mItemsAdapter.onConfigChanged();

        mOverlay.setVisibility(View.GONE);
    }

    /**
     * Attaches the pack adapter and rebinds the list built by its last update() call.
     */
    public void showPacksList() {
        EnvUtils.isTablet();
        GridLayoutManager glm = new GridLayoutManager(getActivity(), 1);
        mList.setLayoutManager(glm);
        mList.setAdapter(mPacksAdapter);
        mPacksAdapter.notifyDataSetChanged();

        mOverlay.setVisibility(View.GONE);
    }

    private BroadcastReceiver mManifestUpdateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Item thumbnails come from manifest data, so after a reload the cached bitmaps are
            // dropped and the next bind regenerates them.
            mSceneManager.clearBitmapsCache();
        }
    };

    private BroadcastReceiver mPacksUpdateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the ordered pack list when unpacking finishes, so newly unpacked packs
            // appear.
            mPacksAdapter.update();
        }
    };

    /**
     * An available item is placed on every active frame at mInsertPoint. An unavailable one opens
     * the purchase screen instead.
     */
    private void addItemOnScene(Manifest.Item item) {

        if (mItemsAdapter.isAvailable(item)) {
            Unit unit = mCurrentScene.instantiateItemOnFrames(item, mInsertPoint, mCurrentScene.getActiveFrames());
            // The undo snapshot is written after instantiation, so it includes the new unit.
            mCurrentScene.writeUndo();
            Analytics.event("chars", "added", item.mSystemName);

            mItemsAdapter.notifyDataSetChanged();
            // The host is cast to MainActivity2, whose view is redrawn and told that the unit
            // appeared.
            MainActivity2 activity = (MainActivity2) getActivity();
            activity.mStickmanView.invalidate();
            activity.mStickmanView.onItemPresenceChanged(unit, true);
        } else {
            Analytics.event("purchase", "purchase_screen_opened", "from_items");
            startActivity(IntentConnections.purchase());
        }
    }

    /**
     * Offers every pack name except "@", "common" and, under the country policy, one community
     * pack. Pressing OK replaces the current config with the checked packs.
     */
    private void showConfigDialog() {
        Set<String> items = new HashSet<>();
        items.addAll(Manifest.getInstance().getPacksNames());
        items.remove("@");
        items.remove("common");
        if (CountryPolicy.hideCommunityPack()) items.remove("vk.gr1");

        // HashSet order is unspecified, so fullList fixes one order that the labels, the checked
        // flags and the dialog's reported positions all share.
        final List<String> fullList = new ArrayList<>();
        for (String item : items) {
            fullList.add(item);
        }

        CharSequence[] charItems = new CharSequence[fullList.size()];
        for (int i=0; i<fullList.toArray().length; i++) {
            String s = (String)fullList.get(i);
            Manifest.Pack pack = Manifest.getInstance().getPack(s);
            // Every name taken from getPacksNames is expected to resolve to a pack here.
            charItems[i] = pack.getTranslatedName();
        }

        final boolean[] checkedItems = new boolean[fullList.size()];

        // Pre-checks the packs already in the config. Config names that are not offered, such as
        // "common", give index -1 and are skipped.
        Manifest.Config currConfig = Manifest.getInstance().mCurrentConfig;
        for (String cfgItem : currConfig) {
            int index = fullList.indexOf(cfgItem);
            if (index != -1) {
                checkedItems[index] = true;
            }
        }

        final Manifest.Config config = currConfig;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_pack).setMultiChoiceItems(charItems, checkedItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                    // Left empty because the selection is read only when OK is pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The sparse array can hold positions that were toggled off with a false value,
                // hence the valueAt check. For example, checking 0 and 2 and then unchecking 2
                // gives {0:true, 2:false}, and only fullList[0] is added.
                SparseBooleanArray result = ((AlertDialog) dialog).getListView().
                        getCheckedItemPositions();
                // The config is emptied and its ad flag turned off before refilling, so the result
                // reflects only this dialog's selection.
                config.clear(true);
                config.mShowVkAd = false;
                for (int i = 0; i < result.size(); i++) {
                    if (result.valueAt(i)) {
                        int pos = result.keyAt(i);
                        config.add(fullList.get(pos).toString());
                    }
                }

                // As in onStart, an empty config sends the user back to the pack list.
                if (config.isEmpty()) {
                    showPacksList();
                } else {
                    mItemsAdapter.onConfigChanged();
                }

            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();


    }

    /**
     * Returns false while the pack list is showing, so the caller handles back itself; otherwise
     * it consumes the event.
     */
    public boolean onBackPressed() {

        // если текущий список - паки
        if (mList.getAdapter() == mPacksAdapter) {
            return false;
        }

        // Looks up a Navigate row through equals. A directory view holds Navigate(false), so back
        // returns to the full list. The full list, the user-defined pack and search results (which
        // have no Navigate row) all lead back to the packs.
        int pos = mItemsAdapter.mGoods.indexOf(new Manifest.Navigate(true));
        if (pos != -1 && ! ((Manifest.Navigate) mItemsAdapter.getItem(pos)).mBackToPacks) {
            mItemsAdapter.setAll();
        } else {
            // заходим на паки
            showPacksList();
        }
        return true;
    }

    private void launchPackDownloader() {
        // Started without expecting a result.
        final Intent intent = new Intent(getActivity(), FirebaseDlActivity.class);
        startActivity(intent);
    }

    /**
     * The dialog has only a text field and no buttons; each edit goes through
     * mOnSearchTextChangedListener, which swaps the list to the results.
     */
    private void search() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        final EditText edit = new EditText(getActivity());
        edit.addTextChangedListener(mOnSearchTextChangedListener);
        edit.setHint(R.string.search_hint);
        dialog.setView(edit);
        dialog.setTitle(R.string.search);
        dialog.create().show();
    }

    /**
     * Holds mGoods, a mixed list of items, directories and action rows (navigate, editor ad,
     * config, search, author ad, reward). setAll, setUserDefined, setDir and setSearchResult each
     * rebuild it completely, and each row's class decides its view type and its click action.
     */
    class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Positions in this list are the adapter positions, which click tags and context actions
         * rely on.
         */
        private LinkedList<Manifest.IItem> mGoods = new LinkedList<>();
        /**
         * Весь контент. Иначе показана одна директория или результаты поиска
         */
        boolean mAll = false;
        /**
         * True only after setSearchResult; setAll and setDir reset it.
         */
        boolean mIsSearch = false;

        boolean mRewardOption = false;

        private Typeface mMediumTF = Fonts.getTypeface(2);

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);

            // при совпадении нескольких типов побеждает проверенный последним
            int t = item instanceof Manifest.RewardAdItem ? 7 : 0;
            t = item instanceof Manifest.SearchItem ? 6 : t;
            t = item instanceof Manifest.AuthorAdItem ? 5 : t;
            t = item instanceof Manifest.Navigate ? 4 : t;
            t = item instanceof Manifest.ConfigItem ? 3 : t;
            t = item instanceof Manifest.EditorAdItem ? 2 : t;
            t = item instanceof Manifest.Dir ? 1 : t;
            // 0 is the fallback for every other class, and both onCreateViewHolder and
            // onBindViewHolder treat it as a Manifest.Item row; because Dir is checked last, it
            // wins over any earlier match.
            return t;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder res;

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Rows are inflated without a parent, so full-width, wrap-content layout params are
            // set at the end.
            if (viewType == 1) {
                res = new DirHolder(inflater.inflate(R.layout.item_chooser_dir, null));
                ((DirHolder)res).mText = (TextView)res.itemView.findViewById(R.id.item_name);
                ((DirHolder)res).mText.setTypeface(mMediumTF);
            } else if (viewType == 2) {
                res = new EditorAdHolder(inflater.inflate(R.layout.in_list_offer, null));
                ((TextView)res.itemView.findViewById(R.id.ad_items)).setTypeface(mMediumTF);
            } else if (viewType == 3) {
                res = new ConfigHolder(inflater.inflate(R.layout.in_list_offer_config, null));
                ((TextView)res.itemView.findViewById(com.google.android.gms.R.id.text1)).setTypeface(mMediumTF);
            }  else if (viewType == 4) {
                res = new NavigateHolder(inflater.inflate(R.layout.in_list_navigate, null));
                ((TextView)res.itemView.findViewById(R.id.navigate_up)).setTypeface(mMediumTF);
            } else if (viewType == 5) {
                res = new NavigateHolder(inflater.inflate(R.layout.in_list_ad, null));
                ((TextView)res.itemView.findViewById(com.google.android.gms.R.id.text1)).setTypeface(mMediumTF);
            } else if (viewType == 6) {
                res = new SearchHolder(inflater.inflate(R.layout.in_list_search, null));
                ((TextView)res.itemView.findViewById(com.google.android.gms.R.id.text1)).setTypeface(mMediumTF);
            } else if (viewType == 7) {
                res = new SearchHolder(inflater.inflate(R.layout.in_list_reward, null));
            } else {
                res = new ItemHolder(inflater.inflate(R.layout.item_chooser_elem, null));
                ((ItemHolder)res).mText = (TextView)res.itemView.findViewById(R.id.item_name);
                ((ItemHolder)res).mText.setTypeface(mMediumTF);

                ((ItemHolder)res).mAuthor = (TextView)res.itemView.findViewById(R.id.item_author);
                ((ItemHolder)res).mAuthor.setTypeface(mMediumTF);

                ((ItemHolder)res).mThumb = (ImageView)res.itemView.findViewById(R.id.item_thumb);
                ((ItemHolder)res).mBlock = (ImageView)res.itemView.findViewById(R.id.item_thumb_block);
                ((ItemHolder)res).mMultiframed = (ImageView)res.itemView.findViewById(R.id.item_multiframed_badge);
            }

            res.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return res;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only types 0 and 1 carry data to bind; the other rows are fixed layouts and need
            // only the click listener set below.
            int viewType =  getItemViewType(position);
            switch (viewType) {
                case 0:
                    Manifest.Item item = (Manifest.Item) getItem(position);
                    boolean isAvail = isAvailable(item);

                    ((ItemHolder)holder).mText.setText(item.mHumanName);

                    // Unavailable items get this light red on both their name and their block
                    // background.
                    int persistentRed = Color.parseColor("#ffafaf");

                    ((ItemHolder)holder).mText.setTextColor(isAvail ? Color.WHITE :
                            persistentRed);
                    // The full name keys the SceneManager thumbnail cache, which is cleared on
                    // manifest reload.
                    String fn = item.makeFullName();
                    ((ItemHolder)holder).mThumb
                            .setImageBitmap(mSceneManager.getCachedItemThumb(fn, false));

                    if (TextUtils.isEmpty(item.mAuthor)) {
                        ((ItemHolder)holder).mAuthor.setVisibility(View.INVISIBLE);
                    } else {
                        ((ItemHolder)holder).mAuthor.setText(item.mAuthor);
                        ((ItemHolder)holder).mAuthor.setVisibility(View.VISIBLE);
                    }

                    ((ItemHolder)holder).mBlock
                            .setBackgroundColor(isAvail ? Color.WHITE :
                                    persistentRed);

                    boolean isMultiframed = item.mMultiframed;
                    ((ItemHolder)holder).mMultiframed.setVisibility(isMultiframed ? View.VISIBLE : View.GONE);

                    // A new listener on every bind captures the current item, so a recycled view
                    // never offers the context menu of the item it showed before.
                    ItemsContextMenuListener listener = new ItemsContextMenuListener(item);
                    holder.itemView.setOnCreateContextMenuListener(listener);
                    break;
                case 1:
                    Manifest.Dir dir = (Manifest.Dir) getItem(position);
                    ((DirHolder)holder).mText.setText(dir.mDirName);
                    break;
            }

            // The position stored as a tag is read back on click; it stays correct because every
            // rebuild calls notifyDataSetChanged.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(mOnItemClickListener);
        }

        /**
         * Shared by all rows; it fetches the row by its tagged position and acts according to the
         * row's class.
         */
        private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int) view.getTag();
                Object item = getItem(pos);

                if (item instanceof Manifest.Item) {
                    addItemOnScene((Manifest.Item) item);
                } else if (item instanceof Manifest.Dir) {
                    setDir(((Manifest.Dir) item).mDirName);
                } else if (item instanceof Manifest.EditorAdItem) {
                    Intent intent = IntentConnections.itemsEditor(null);

                    getActivity().startActivity(intent);
                } else if (item instanceof Manifest.ConfigItem) {
                    showConfigDialog();
                } else if (item instanceof Manifest.Navigate) {
                    // Navigate(true) returns to the pack list, and Navigate(false) returns from a
                    // directory to the full list.
                    if (((Manifest.Navigate) item).mBackToPacks) {
                        showPacksList();
                    } else {
                        setAll();
                    }
                } else if (item instanceof Manifest.SearchItem) {
                    search();
                } else if (item instanceof Manifest.AuthorAdItem) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://social.example/studio_page"));
                    startActivity(intent);
                } else if (item instanceof Manifest.RewardAdItem) {
                    // Clears the reward option, which rebuilds the list only while the full view
                    // is showing.
                    toggleRewardOption(false);
                }
            }
        };

        public Object getItem(int position) {
            return mGoods.get(position);
        }

        @Override
        public int getItemCount() {
            return mGoods.size();
        }

        /**
         * Linear scan where the first Dir with a matching name wins; null makes setDir do nothing.
         */
        private Manifest.Dir findDirIn(LinkedList<Manifest.IItem> items, String name) {
            for (Manifest.IItem compOrLeaf : items) {
                if (compOrLeaf instanceof Manifest.Dir) {
                    Manifest.Dir dir = (Manifest.Dir) compOrLeaf;
                    if (dir.mDirName.equals(name)) {
                        return dir;
                    }
                }
            }
            return null;
        }

        /**
         * Вход - из паков, и после смены конфига
         */
        private void setAll() {

            // Rebuilds from the packs in the current config, in this order: Navigate(true), the
            // action rows, then the pack contents, then filtering and sorting. The final row order
            // follows IItem's natural order.
            if (mCurrentScene==null) {
                getActivity().finish();
                return;
            }
            mGoods.clear();
            mOverlay.setVisibility(View.GONE);
            // для показа берем только активный конфиг
            Set<String> tmp = new HashSet<>();
            // Copying into a set drops duplicate pack names before getPacks.
            tmp.addAll(Manifest.getInstance().mCurrentConfig);

            Manifest.Pack[] packs = Manifest.getInstance().getPacks(tmp);

            mGoods.add(new Manifest.Navigate(true));

            // Read before the flag is cleared further down, so the first setAll after
            // setUserDefined omits the action rows, and later calls include them.
            if (! Manifest.getInstance().mCurrentConfig.isUserDefinedPack()) {
                mGoods.add(new Manifest.EditorAdItem());

                if (Manifest.getInstance().mCurrentConfig.mShowVkAd) {
                    mGoods.add(new Manifest.AuthorAdItem());
                }

                // One build type omits the config row.
                if (!BuildType.isKDDI()) mGoods.add(new Manifest.ConfigItem());
                mGoods.add(new Manifest.SearchItem());
            }

            for (Manifest.Pack pack : packs) {
                // Null packs are skipped, and each pack's entries are appended directly.
                if (pack != null) mGoods.addAll(pack);
            }

            Manifest.removeHiddenItems(mGoods);
            Manifest.removeReadOnlyCustomItems(mGoods);
            Collections.sort(mGoods);

            mAll = true;
            mIsSearch = false;
            // Leaving the full view marks the config as no longer showing the user-defined pack.
            Manifest.getInstance().mCurrentConfig.mUserDefinedPack = false;
            notifyDataSetChanged();
        }

        /**
         * Вход - из pack menu
         */
        private void setUserDefined() {
            // Shows the items the user added through the context menu. Unlike the other rebuilds,
            // this one does not sort.
            mGoods.clear();
            mGoods.add(new Manifest.Navigate(true));
            Manifest.getInstance().mCurrentConfig.mUserDefinedPack = true;
            Set<Manifest.Item> items = Manifest.getInstance().getUserDefinedPack();

            // Emptiness is checked before the hidden and read-only filters, so the overlay appears
            // only when the set itself is empty.
            if (items.isEmpty()) {
                showOverlay();
            } else
            {
                mGoods.addAll(items);
            }

            mAll = false;
            Manifest.removeHiddenItems(mGoods);
            Manifest.removeReadOnlyCustomItems(mGoods);
            notifyDataSetChanged();
        }

        /**
         * Вход - при нажатии на директорию
         */
        private void setDir(String dirName) {
            // Looks the name up in the current mGoods, so only directories visible in the current
            // list can be opened.
            Manifest.Dir dir = findDirIn(mGoods, dirName);

            if (dir != null) {
                mGoods.clear();

                // Navigate(false) leads back to the full list rather than to the packs.
                mGoods.add(new Manifest.Navigate(false));

                mGoods.addAll(dir.mItems);

                Manifest.removeHiddenItems(mGoods);
                Manifest.removeReadOnlyCustomItems(mGoods);
                Collections.sort(mGoods);

                mAll = false;
                mIsSearch = false;
                notifyDataSetChanged();
            }
        }

        /**
         * Search results get no Navigate row, so back from a search goes to the pack list.
         */
        private void setSearchResult() {
            mGoods.clear();

            // mSearchResult was just filled by Manifest.search in the search handler.
            mGoods.addAll(mSearchResult);

            mGoods.add(new Manifest.EditorAdItem());
            mGoods.add(new Manifest.SearchItem());

            Manifest.removeHiddenItems(mGoods);
            Manifest.removeReadOnlyCustomItems(mGoods);
            Collections.sort(mGoods);

            mAll = false;
            mIsSearch = true;
            notifyDataSetChanged();
        }

        private class ItemHolder extends RecyclerView.ViewHolder {

            public ItemHolder(View itemView) {
                super(itemView);
            }

            TextView mText;
            ImageView mThumb;
            ImageView mBlock;
            ImageView mMultiframed;
            TextView mAuthor;
        }

        private class DirHolder extends RecyclerView.ViewHolder {

            public DirHolder(View itemView) {
                super(itemView);
            }

            TextView mText;
        }

        private class EditorAdHolder extends RecyclerView.ViewHolder {
            public EditorAdHolder(View itemView) {
                super(itemView);
            }
        }

        private class ConfigHolder extends RecyclerView.ViewHolder {
            public ConfigHolder(View itemView) {
                super(itemView);
            }
        }

        private class NavigateHolder extends RecyclerView.ViewHolder {
            public NavigateHolder(View itemView) {
                super(itemView);
            }
        }

        private class SearchHolder extends RecyclerView.ViewHolder {
            public SearchHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * An item counts as available exactly when its full name is non-null; that drives the red
         * tint, the purchase redirect and the custom-pack menu entries.
         */
        public boolean isAvailable(Manifest.Item item) {
            if (item.getFullName() != null) return true;
            return false;
        }

        private void showOverlay() {
            mOverlay.setVisibility(View.VISIBLE);
        }

        /**
         * Any config change rebuilds the full list.
         */
        public void onConfigChanged() {
            setAll();
        }

        /**
         * Offers delete for custom items and add or remove for the user-defined pack; the ids are
         * local to this menu.
         */
        private class ItemsContextMenuListener implements View.OnCreateContextMenuListener {

            Manifest.Item mItem;
            final int DELETE = 1;
            final int ADD_TO_DEFINED = 2;
            final int REMOVE_FROM_DEFINED = 3;

            ItemsContextMenuListener(Manifest.Item item) {
                mItem = item;
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                if (mItem.mType == Manifest.Item.TYPE.CUSTOM) {
                    menu.add(0, DELETE, 0, R.string.delete);
                }


                // Only items with a full name can join the user-defined pack, and inUdf decides
                // whether the add or the remove entry is shown.
                if (mItem.getFullName() != null) {
                    boolean inUdf = Manifest.getInstance().isItemInUDF(mItem.makeFullName());
                    menu.add(0, inUdf ? REMOVE_FROM_DEFINED :
                            ADD_TO_DEFINED, 0, inUdf ? R.string.delete_from_custompack :
                            R.string.add_to_custompack);
                }

                MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == DELETE) {
                            Manifest.getInstance().deleteCustomItem(mItem);
                            Manifest.getInstance().updateCustomPack();

                            // After deletion the full list is rebuilt, then the custom directory
                            // of pack "@" is reopened by its translated name; setDir finds it only
                            // if that Dir is in the rebuilt list.
                            setAll();

                            // возврат в Custom директорию
                            Manifest.Pack userPack = Manifest.getInstance().getPack("@");
                            if (userPack != null) {
                                setDir(userPack.translate("custom"));
                            }
                        } else if (item.getItemId() == ADD_TO_DEFINED) {
                            Manifest.getInstance().addItemToUDF(mItem.makeFullName());
                            Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == REMOVE_FROM_DEFINED) {
                            Manifest.getInstance().removeItemFromUDF(mItem.makeFullName());
                            Toast.makeText(getActivity(), "Removed", Toast.LENGTH_SHORT).show();
                            // When the user-defined pack is on screen, it is rebuilt so the
                            // removed item disappears.
                            if (Manifest.getInstance().mCurrentConfig.mUserDefinedPack) setUserDefined();
                        }
                        return true;
                    }
                };
                // menu.add attaches no listener, so the one listener is set on every entry and
                // dispatches by item id.
                int N = menu.size();
                for (int i=0; i<N; i++) {
                    menu.getItem(i).setOnMenuItemClickListener(listener);
                }
            }
        }

        /**
         * Stores the flag and rebuilds only when the full list is showing.
         */
        public void toggleRewardOption(boolean enabled) {
            this.mRewardOption = enabled;
            if (mAll) setAll();
        }
    }

    /**
     * Debounces search input: each edit reschedules one delayed message that carries the text.
     */
    private TextWatcher mOnSearchTextChangedListener = new TextWatcher() {

        // The message holds the query as a String; handling it runs the search and swaps the
        // adapter contents.
        private Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Manifest manifest = Manifest.getInstance();
                String query = msg.obj.toString();

                // An empty or whitespace-only query restores the full list instead of searching.
                if (TextUtils.isEmpty(query.trim())) {
                    mItemsAdapter.setAll();
                } else {
                    manifest.search(query, mSearchResult);
                    mItemsAdapter.setSearchResult();
                }
                return true;
            }
        });

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit cancels the pending message and schedules a new one 500 ms later. Typing
            // "cat" quickly therefore searches once, for "cat", half a second after the last key.
            mHandler.removeMessages(0);
            Message msg = mHandler.obtainMessage(0);
            msg.obj = s.toString();
            mHandler.sendMessageDelayed(msg, 500);
        }
    };


    /**
     * Shows pack tiles in a fixed weighted order and ends with the user-defined pack. A tap
     * switches to the items list for that pack, and real packs get a context menu for deleting or
     * viewing info.
     */
    private class PacksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<String> mPacks = new LinkedList<>();

        /**
         * Runs when the fragment's field initialisers create the adapter, so the list exists
         * before it is first shown.
         */
        private PacksAdapter() {
            update();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.pack_chooser_elem, null);
            PackPosterHolder holder = new PackPosterHolder(convertView);

            holder.mThumb = (ImageView)convertView.findViewById(R.id.pack_chooser_elem_thumb);
            holder.mText = (TextView)convertView.findViewById(R.id.pack_chooser_elem_text);

            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.MATCH_PARENT,
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            // Scaled margins of 5 on the left, right and bottom.
            params.setMargins(ScrProps.scale(5), 0, ScrProps.scale(5), ScrProps.scale(5));
            holder.itemView.setLayoutParams(params);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final String packName = mPacks.get(position);

            PackPosterHolder mHolder = (PackPosterHolder)holder;

            Manifest.Pack pack = Manifest.getInstance().getPack(packName);

            // This check also covers "~userpack" and the download name, so those tiles are bound
            // only when Manifest returns a pack for them.
            if (pack == null) return;


            if ("~userpack".equals(packName)) {
                    mHolder.mText.setText(getActivity().getText(R.string.custom_pack));
                    mHolder.mThumb.setImageResource(R.drawable.test_share);
            } else if (PACK_DOWNLOAD_SUBST.equals(packName)) {
                    mHolder.mText.setText(getActivity().getText(R.string.download_packs));
                    mHolder.mThumb.setImageResource(R.drawable.download_pack);
            } else {
                Bitmap bmp = mSceneManager.getSceneThumb(packName, false);
                mHolder.mThumb.setImageBitmap(bmp);
                mHolder.mText.setText(pack.getTranslatedName());

                // Only real packs get the delete and info context menu.
                mHolder.itemView.setOnCreateContextMenuListener(new PacksContextMenuListener(packName));
            }

            mHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (PACK_DOWNLOAD_SUBST.equals(packName)) {
                        launchPackDownloader();
                        return;
                    }

                    // Attaches the items adapter first; the list is then rebuilt below for the
                    // tapped pack.
                    showItemsList();

                    String s = packName;

                    if ("~userpack".equals(s)) {
                        mItemsAdapter.setUserDefined();
                    } else {
                        // The tapped pack becomes the current config.
                        Manifest.getInstance().mCurrentConfig.setConfig(s);

                        boolean showVkAd = false;
                        // The author-ad flag is turned on only for the two community pack names
                        // and is forced off in one build type; setAll reads it to add an
                        // AuthorAdItem row.
                        if ("vk.gr1".equals(s) || "vk.gr2".equals(s)) showVkAd = true;
                        if (BuildType.isKDDI()) showVkAd = false;

                        Manifest.getInstance().mCurrentConfig.mShowVkAd = showVkAd;

                        mItemsAdapter.setAll();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mPacks.size();
        }

        /**
         * Orders packs by descending weight. Example: jungle (20) comes before puppet (13), which
         * comes before any unlisted pack (0). The stable sort keeps unlisted packs in arrival
         * order, and the reverse then flips them. "~userpack" is appended after the reverse, so it
         * is always last.
         */
        void update() {
            mPacks.clear();
            mPacks.addAll(SceneManager.getAvailablePacks());
            HashMap<String, Integer> weights = new HashMap<String, Integer>() {{
                put("jungle", 20);
                put("lansatro.farm", 19);
                put("newstickman", 18);
                put("vk.gr1", 17);
                put("vk.gr2", 16);
                put("author.pack1", 15);
                put("author.pack2", 14);
                put("puppet", 13);
                put("christmas", 12);
                put("lansatro.vio", 11);
                put("lansatro.space", 10);
            }

            @Override
            public Integer get(Object key) {
                // Unlisted names get 0 instead of null, which would fail when unboxed in the
                // comparator.
                return containsKey(key) ? super.get(key) : 0;
            }
        };

        // Sorts ascending by weight; subtraction cannot overflow because the weights lie between 0
        // and 20.
        Collections.sort(mPacks, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return weights.get(lhs) - weights.get(rhs);
            }
        });

        // The community packs are removed by name under the country policy.
        if (CountryPolicy.hideCommunityPack()) {
            mPacks.remove("vk.gr1");
            mPacks.remove("vk.gr2");
        }

        Collections.reverse(mPacks);

        mPacks.add("~userpack");
        notifyDataSetChanged();
    }

        private class PackPosterHolder extends RecyclerView.ViewHolder {
            TextView mText;
            ImageView mThumb;

            public PackPosterHolder(View itemView) {
                super(itemView);
            }
        }

        private class PacksContextMenuListener implements View.OnCreateContextMenuListener {

            String mPackName;
            ExternalPack.PackMeta mMeta;

            final int INFO = 1;
            final int DELETE = 2;

            PacksContextMenuListener(String packName) {
                mPackName = packName;
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Reads the pack's meta file each time the menu opens. Entries are added only when
                // the meta is loaded and the pack exists externally, so other packs show no menu.
                String path = ExternalPack.getPath(mPackName, ExternalPack.ASSET.META);
                try {
                    mMeta = ExternalPack.PackMeta.getFromFile(path);
                } catch (IOException e) {}
                // On IOException mMeta keeps its previous value, which is null on the first
                // opening, and then no entries are added.
                if (mMeta != null && ExternalPack.packExists(mMeta.mSysName)) {
                    menu.add(0, DELETE, 0, R.string.delete);
                    menu.add(1, INFO, 0, R.string.info);

                    MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == DELETE) {
                                try {
                                    ExternalPack.deletePack(mMeta.mSysName);
                                    ExternalPack.onPackDeleted(mMeta);
                                    // Rebuilds the pack list so the deleted pack's tile
                                    // disappears.
                                    update();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), "Cannot delete pack", Toast.LENGTH_SHORT).show();
                                }
                            } else if (item.getItemId() == INFO) {
                                // Shows the pack's system name and version.
                                String info = String.format(Locale.getDefault(), "Name: %s, version %d",
                                        mMeta.mSysName, mMeta.version);
                                Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    };

                    // As in the items menu, one listener is attached to each entry and dispatches
                    // by id.
                    int cnt = menu.size();
                    for (int i=0; i<cnt; i++) {
                        menu.getItem(i).setOnMenuItemClickListener(listener);
                    }
                }
            }
        }
    }
}
