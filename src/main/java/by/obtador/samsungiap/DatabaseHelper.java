package by.obtador.samsungiap;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.samsungapps.plasma.PurchasedItemInformation;

public class DatabaseHelper
{
	private static final String DB_NAME = "SamsungIAP.db"; //Filename of the DB
	private static final String TABLE_NAME = "purchases"; //Tablename
	private static final String COLUMN_PRODUCT_ID = "itemId"; //Col. 2
	private static final String COLUMN_PAYMENT_ID = "paymentId"; //Col. 3
	private static final String COLUMN_ID = BaseColumns._ID;
	private static final int DB_VERSION = 1;

	private SQLiteDatabase database;
	private Activity activity;
	private DbOpenHelper dbOpenHelper;
	private Cursor cursor;

	/**
	 * DatabaseHelper default constructor
	 * @param activity
	 */
	public DatabaseHelper(Activity activity)
	{
		this.activity = activity;
		init();
	}

	/**
	 * Initialize database instances
	 */
	private void init()
	{
		dbOpenHelper = new DbOpenHelper(activity, DB_NAME, null, DB_VERSION);
		database = dbOpenHelper.getWritableDatabase();
		// Cached query over all rows, sorted by product id; every write replaces it through
		// refresh.
		cursor = getAllEntries();
	}

	/**
	 * Closes sql open helper
	 */
	public void onDestroy ()
	{
		cursor.close();
		dbOpenHelper.close();
	}

	/**
	 * Returns count of purchases
	 * @return number of purchased items
	 */
	public int getItemCount()
	{
		Log.i("Unity", String.valueOf(cursor.getCount()));
		return cursor.getCount();
	}	

	/**
	 * Check if this item is already in the cursor
	 * 
	 * @param itemId product ID in store
	 * @return is_purchases
	 */
	public boolean isPurchased(String itemId)
	{
		boolean is_purchased = false;
		
		// Getting each item in cursor list and comparing ProductID of items
		for (int i = 0; i < getItemCount(); i++)
		{
			cursor.moveToPosition(i);
			// Column 1 is COLUMN_PRODUCT_ID, following the order given in getAllEntries.
			String productId = cursor.getString(1);

			if (productId.equals(itemId))
			{
				is_purchased = true;
				break;
			}
		}
		return is_purchased;
	}

	/**
	 * Returns cursor to all user's items in database
	 * @return
	 */
	public Cursor getAllEntries()
	{
		String[] columns_to_take = { COLUMN_ID, COLUMN_PRODUCT_ID, COLUMN_PAYMENT_ID };
		return database.query(TABLE_NAME, columns_to_take, null, null, null, null, COLUMN_PRODUCT_ID);
	}

	/**
	 * Add a new item to database
	 * 
	 * @param purchasedItemInformation
	 * @return id
	 */
	public long addItem(PurchasedItemInformation purchasedItemInformation)
	{
		ContentValues db_values = new ContentValues();
		db_values.put(COLUMN_PRODUCT_ID, purchasedItemInformation.getItemId());
		// The payment column holds the purchase date as text, not a payment id.
		db_values.put(COLUMN_PAYMENT_ID, purchasedItemInformation.getPurchaseDate().toString());
		long _id = database.insert(TABLE_NAME, null, db_values);
		refresh();
		return _id;
	}
	
	/**
	 * Add a new item to database
	 * 
	 * @param itemId itemProductID
	 * @return id
	 */
	public long addItem(String itemId)
	{
		ContentValues db_values = new ContentValues();
		db_values.put(COLUMN_PRODUCT_ID, itemId);
		// With only an id, the product id also fills the NOT NULL payment column.
		db_values.put(COLUMN_PAYMENT_ID, itemId);
		long _id = database.insert(TABLE_NAME, null, db_values);
		refresh();
		return _id;
	}
	
	/**
	 * Removes item with product ID from database
	 * 
	 * @param purchasedItemInformation
	 * @return is success
	 */
	public boolean removeItem(PurchasedItemInformation purchasedItemInformation)
	{
		// Deletes every row with this product id, not only one.
		boolean result = database.delete(TABLE_NAME, COLUMN_PRODUCT_ID + "=?", new String[]{purchasedItemInformation.getItemId()}) > 0;
		refresh();
		return result;
	}

	/**
	 * Updates information about item
	 * @param _id
	 * @param purchasedItemInformation
	 * @return is success
	 */
	public boolean updateItem(long _id, PurchasedItemInformation purchasedItemInformation)
	{
		ContentValues db_values = new ContentValues();
		db_values.put(COLUMN_PRODUCT_ID, purchasedItemInformation.getItemId());
		db_values.put(COLUMN_PAYMENT_ID, purchasedItemInformation.getPurchaseDate().toString());
		boolean result = database.update(TABLE_NAME, db_values, COLUMN_ID + "=?", new String[]{_id + ""}) > 0;
		refresh();
		return result;
	}

	/**
	 * Refreshes table with information about purchases
	 */
	private void refresh()
	{
		cursor.close();
		cursor = getAllEntries();
	}

	private static class DbOpenHelper extends SQLiteOpenHelper
	{
		public DbOpenHelper(Activity activity, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(activity, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			String create_query = "CREATE TABLE " + TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_PRODUCT_ID + " TEXT NOT NULL, " + COLUMN_PAYMENT_ID + " TEXT NOT NULL);";
			db.execSQL(create_query);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Any schema version change wipes all stored purchases.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
