/*
 * Stores in-app purchase records in a local SQLite file and answers which products are owned.
 * There are two tables: a history table keyed by order id, and an owned-items table keyed by
 * product id that holds a quantity and a verif string. updatePurchase writes an order and then
 * rebuilds that product's owned row from the counted history. insertPurchase and deletePurchase
 * write the owned table directly. The constructor opens the database for writing, so every method
 * assumes the instance has not been closed.
 */
package ru.prinoto.stickman.bullying;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import roboguice.util.Ln;

import ru.prinoto.stickman.StickmanApp;

/**
 * An interface to the SQLite database that maintains information entries about
 * different in-app purchase orders and the purchased items.
 */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

    public static final String PURCHASED_PRODUCT_ID_COL = "_id";
    public static final String PURCHASED_QUANTITY_COL = "quantity";
    public static final String PURCHASED_VERIF_CODE = "verif";

    static final String HISTORY_ORDER_ID_COL = "_id";
    static final String HISTORY_PRODUCT_ID_COL = "productId";
    static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    static final String HISTORY_STATE_COL = "state";
    static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";

    
    //PRODUCT IDs
    public static final String ALL_AND_RIGID = "combo_rigid";
    public static final String NEWSTICKMAN = "newstickman";
    public static final String EDITOR = "editor";
    public static final String ALL = "all";
    public static final String POLITICS = "lansatro.pc";
    public static final String ALL_DISCOUNTED = "all_discounted";
    public static final String JUNGLE = "jungle";
    public static final String CHRISTMAS = "christmas";

    /**
     * The order here fixes cursor column indices for history queries: index 2 is the state column,
     * which updatePurchase reads by position.
     */
    private static final String[] HISTORY_COLUMNS = {
        HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL,
        HISTORY_PURCHASE_TIME_COL, HISTORY_DEVELOPER_PAYLOAD_COL
    };
    
    /**
     * Cursors from queryAllPurchasedItems and querySceneData return columns in this order: product
     * id, verif, quantity.
     */
    private static final String[] PURCHASED_COLUMNS = {
        PURCHASED_PRODUCT_ID_COL, PURCHASED_VERIF_CODE, PURCHASED_QUANTITY_COL
    };

    private static final String TAG = "PurchaseDatabase";

    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        // Opening eagerly runs DatabaseHelper.onCreate on first use, so both tables exist before
        // any other method touches mDb.
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Closes the SQLite database.
     */
    public void close() {
        // Closing the helper also closes mDb, so callers must not use this object afterwards.
        mDatabaseHelper.close();
    }

    /**
     * Inserts or replaces a purchase state in the database.
     */
    private void insertOrder(String orderId, String productId,
            Consts.PurchaseState purchaseState, long purchaseTime, String developerPayload) {
        ContentValues values = new ContentValues();
        values.put(HISTORY_ORDER_ID_COL, orderId);
        values.put(HISTORY_PRODUCT_ID_COL, productId);
        // The state is stored as its enum ordinal, and updatePurchase maps it back with
        // PurchaseState.valueOf, so reordering the enum would change how stored rows read.
        values.put(HISTORY_STATE_COL, purchaseState.ordinal());
        values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
        values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
        // Because the order id is the primary key, replace overwrites an earlier row for the same
        // order, such as a later state change, instead of adding a duplicate.
        mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
    }


    private void updatePurchasedItem(String productId, int quantity, String verif) {
    	// A zero quantity removes the product row entirely, so ownership checks find no row rather
    	// than a row with quantity 0.
    	if (quantity == 0) {
    		mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", new String[]{productId});
    	} else {
    		ContentValues values = new ContentValues();
            values.put(PURCHASED_PRODUCT_ID_COL, productId);
            values.put(PURCHASED_QUANTITY_COL, quantity);
            values.put(PURCHASED_VERIF_CODE, verif);
            mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
    	}
        
    }

    /**
     * Inserts a purchase into database and update purchase database.
     *
     * @return the number of purchased or refunded entries for the product.
     */
	public synchronized int updatePurchase(String orderId, String productId,
            Consts.PurchaseState purchaseState, long purchaseTime, String developerPayload, String verif) {
        Ln.i("Updating purchase in DB");
        // Update purchase history database.
        insertOrder(orderId, productId, purchaseState, purchaseTime, developerPayload);

        // Update purchase items database.
        int quantity = 0;
        // Counts every stored order for this product, including the one just written. For example,
        // two PURCHASED orders and one CANCELED order give quantity 2.
        Cursor cursor = mDb.query(
                PURCHASE_HISTORY_TABLE_NAME,
                HISTORY_COLUMNS,
                HISTORY_PRODUCT_ID_COL + "=?",
                new String[] { productId },
                null, null, null, null);
        if (cursor == null) return quantity;
        try {
            while (cursor.moveToNext()) {
                int itemState = cursor.getInt(2);
                Consts.PurchaseState purchaseStateById =
                        Consts.PurchaseState.valueOf(itemState);
                // REFUNDED orders are counted along with PURCHASED ones, so a refund alone does
                // not drop the owned row.
                if (purchaseStateById == Consts.PurchaseState.PURCHASED ||
                        purchaseStateById == Consts.PurchaseState.REFUNDED) {
                    ++quantity;
                }
            }

            // Runs only after the full count; a count of 0 deletes the product's owned row.
            updatePurchasedItem(productId, quantity, verif);

            Ln.i("The purchase has been added into DB");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return quantity;
    }

    public void insertPurchase(String productId)  {
    	// Each bundle product writes two rows, one for ALL and one for itself, each with quantity
    	// 1. Every row's verif value is StickmanApp.sAndroidId with its characters reversed.
    	if (ALL_AND_RIGID.equals(productId)) {
    		updatePurchasedItem(ALL, 1, new StringBuilder(StickmanApp.sAndroidId).reverse().toString());
    		updatePurchasedItem(ALL_AND_RIGID, 1, new StringBuilder(StickmanApp.sAndroidId).reverse().toString());
    	} else if (ALL_DISCOUNTED.equals(productId)) {
    		updatePurchasedItem(ALL, 1, new StringBuilder(StickmanApp.sAndroidId).reverse().toString());
    		updatePurchasedItem(ALL_DISCOUNTED, 1, new StringBuilder(StickmanApp.sAndroidId).reverse().toString());
        } else {
    		updatePurchasedItem(productId, 1, new StringBuilder(StickmanApp.sAndroidId).reverse().toString());
    	}    	
    }
    
    public Cursor queryAllPurchasedItems() {
    	// The caller owns the returned cursor and must close it.
    	return mDb.query(
                PURCHASED_ITEMS_TABLE_NAME,
                PURCHASED_COLUMNS,
                null,
                null,
                null,
                null,
                null);
    }
    
    public Cursor querySceneData(String sceneId) {
    	// The product id is the primary key, so this cursor holds zero or one row.
    	return mDb.query(
                PURCHASED_ITEMS_TABLE_NAME,
                PURCHASED_COLUMNS,
                PURCHASED_PRODUCT_ID_COL + " = ?",
                new String[] { sceneId }, 
                null,
                null,
                null);
    }
    
    public void deletePurchase(String id) {
    	// Goes through the quantity-0 path, so the owned row is deleted and the history table is
    	// left as it is.
    	updatePurchasedItem(id, 0, null);
    }
    
    /** Creates and updates the database tables. */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        private void createPurchaseTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
                    + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
                    + HISTORY_STATE_COL + " INTEGER, "
                    + HISTORY_PRODUCT_ID_COL + " TEXT, "
                    + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "
                    + HISTORY_PURCHASE_TIME_COL + " INTEGER)");

            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME +
            		"(" + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY," +
    			" " + PURCHASED_VERIF_CODE + " TEXT, " +
            			PURCHASED_QUANTITY_COL + " INTEGER)");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Returns early when the target version equals DATABASE_VERSION. For any other target,
            // both tables are dropped and recreated, which discards every stored purchase.
            if (newVersion == DATABASE_VERSION) return;

            Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
            
            db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_HISTORY_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + PURCHASED_ITEMS_TABLE_NAME);
            createPurchaseTable(db);
        }
    }
}
