/*
 * Reads and changes the purchase store through PurchaseDatabase. Each method opens a new database
 * instance, and every method that opens a cursor closes it and the database in a finally block.
 * Product ids come from the "_id" column, and the id "all" counts as owning every item. Lookups
 * scan all purchased rows in order and stop at the first match.
 */
package ru.prinoto.stickman.utils;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.inject.internal.Preconditions;

import java.util.HashSet;

import ru.prinoto.stickman.bullying.PurchaseDatabase;

public class DbUtils {

	public static void deleteAll(Context ctx) {
		PurchaseDatabase db = new PurchaseDatabase(ctx);

		Cursor cursor = db.queryAllPurchasedItems();
		try {
			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndexOrThrow("_id");
				String productId = cursor.getString(index);
				db.deletePurchase(productId);
			}
		} finally {
			cursor.close();
			db.close();
		}
	}

	public static HashSet<String> getPurchases(Context ctx) {
		HashSet<String> curItems = new HashSet<String>();
		
		PurchaseDatabase db = new PurchaseDatabase(ctx);
		Cursor cursor = db.queryAllPurchasedItems();
		try {
			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndexOrThrow("_id");
				String productId = cursor.getString(index);
				curItems.add(productId);
			}
		} finally {
			cursor.close();
			db.close();
		}
		
		return curItems;
	}
	
	public static String getVerifyString(Context ctx, String project) {
		String verifyStr = null;
		
		PurchaseDatabase db = new PurchaseDatabase(ctx);
		Cursor cursor = db.queryAllPurchasedItems();
		try {
			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndexOrThrow("_id");
				String productId = cursor.getString(index);
				// Returns the "verif" value of the first row whose id is "all" or the project. It
				// returns null if no row matches, and the state check throws if a matching row has
				// an empty value.
				if ("all".equals(productId) || project.equals(productId)) {
					int vIndex = cursor.getColumnIndexOrThrow("verif");
					verifyStr = cursor.getString(vIndex);
					Preconditions.checkState(!TextUtils.isEmpty(verifyStr));
					break;
				}
			}
		} finally {
			cursor.close();
			db.close();
		}
		
		return verifyStr;
	}

	public static boolean isUnlocked(Context ctx, String item) {
		// A null or empty item asks whether anything has been bought: the first row alone gives
		// true, and an empty table gives false.
		boolean isAll = TextUtils.isEmpty(item);
		boolean isUnlocked = false;
		
		PurchaseDatabase db = new PurchaseDatabase(ctx);
		Cursor cursor = db.queryAllPurchasedItems();
		try {
			while (cursor.moveToNext()) {
				if (isAll) {
					isUnlocked = true;
					break;
				}

				int index = cursor.getColumnIndexOrThrow("_id");
				String productId = cursor.getString(index);
				// Example: with rows "hat" and "all", asking for "shoe" returns true once the
				// "all" row is reached.
				if ("all".equals(productId) || item.equals(productId)) {
					isUnlocked = true;
					break;
				}
			}
		} finally {
			cursor.close();
			db.close();
		}
		
		return isUnlocked;
	}
	
	
	public static void unlock(Context ctx, String itemToBuy) {
		PurchaseDatabase db = new PurchaseDatabase(ctx);
		// Stores the id as given; the next isUnlocked or getPurchases scan sees it.
		db.insertPurchase(itemToBuy);
		db.close();
	}
}
