/*
 * Stores downloaded delivery rows in one SQLite table keyed by zip code and looks a single zip up
 * again. A load calls clear, then beginTransaction, then addDeliveryCharge once per CSV line, then
 * endTransaction. The database handle and the compiled insert are kept in fields and reused across
 * these calls, and findDeliveryCharge reuses the same handle once it is open. Creating the table
 * resets the saved last-download date so that the next download fetches the whole file.
 */
package com.syvavex.delivery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.syvavex.BMFConnectPreferences;
import com.syvavex.util.Lang;

public class DeliveryChargeDB extends SQLiteOpenHelper
{
  private static final String DATABASE_NAME = "deliveryCharge";
  private static final int DATABASE_VERSION = 4;
  
  private static final String TABLE_DELIVERYCHARGES = "deliverycharges";
  
  /**
   * This column holds the zip code: addDeliveryCharge binds the zip to it and findDeliveryCharge
   * matches on it. So there is one row per zip, and a repeated zip in a download makes that insert
   * throw.
   */
  private static final String KEY_ID = "id";
  private static final String KEY_RTECODE = "rte";
  private static final String KEY_MONDAY = "mon";
  private static final String KEY_TUESDAY = "tue";
  private static final String KEY_WEDNESDAY = "wed";
  private static final String KEY_THURSDAY = "thu";
  private static final String KEY_FRIDAY = "fri";
  private static final String KEY_SATURDAY = "sat";
  private static final String KEY_SUNDAY = "sun";
  /**
   * Column for the minimum charge text; the insert in addDeliveryCharge names this column
   * literally, so both must change together.
   */
  private static final String KEY_MINCHARGE = "phone_number";
  private static final String KEY_ZIP = "zip";
  
  public DeliveryChargeDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
  {
    super(context, name, factory, version);
  }
  
  public DeliveryChargeDB(Context context)
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }
  
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    String CREATE_DELIVERYCHARGES_TABLE = "CREATE TABLE " + TABLE_DELIVERYCHARGES + "("
      + KEY_ID + " INTEGER PRIMARY KEY,"
      + KEY_RTECODE + " INTEGER,"
      + KEY_MONDAY + " INTEGER,"
      + KEY_TUESDAY + " INTEGER,"
      + KEY_WEDNESDAY + " INTEGER,"
      + KEY_THURSDAY + " INTEGER,"
      + KEY_FRIDAY + " INTEGER,"
      + KEY_SATURDAY + " INTEGER,"
      + KEY_SUNDAY + " INTEGER,"
      + KEY_MINCHARGE + " TEXT"
    + ")";
    db.execSQL(CREATE_DELIVERYCHARGES_TABLE);
    // A new table holds none of the rows of an earlier download, so the next one must be full.
    BMFConnectPreferences.getInstance().setLastDeliveryChargeDate(null);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Drop older table if existed
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_DELIVERYCHARGES);
     
    // Create tables again
    onCreate(db);
  }

  /**
   * Deletes every row through the helper's writable database and closes it; it neither uses nor
   * sets the _db field.
   */
  public void clear()
  {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(TABLE_DELIVERYCHARGES, null, null);
     
    db.close();
  }
  
  /**
   * Shared by the transaction, insert and lookup methods, opened by whichever of them runs first,
   * and released only by close; _insert is compiled against it once and reused for every row.
   */
  SQLiteDatabase _db = null;
  ContentValues _tempValues = new ContentValues();
  SQLiteStatement _insert = null;
  
  @Override
  public void close()
  {
    if (_db != null)
    {
      _db.close();
    }
  }
  
  /**
   * Must run before the addDeliveryCharge calls of a load so that all of its inserts commit or
   * roll back together.
   */
  public void beginTransaction()
  {
    if (_db == null)
    {
      _db = this.getWritableDatabase();
    }
    
    _db.beginTransaction();
    i = 0;
  }
  
  /**
   * Does nothing when no handle is open or no transaction is active, so the loader's finally block
   * can call it after a failure or a not-modified reply; with success false the inserts are rolled
   * back.
   */
  public void endTransaction(boolean success)
  {
    if (_db != null)
    {
      if (_db.inTransaction())
      {
        if (success)
        {
          _db.setTransactionSuccessful();
        }
        _db.endTransaction();
      }
    }
  }

  static int i = 0;
  /**
   * Parses one line of ten comma-separated fields: zip, route code, seven day codes from Monday to
   * Sunday, and minimum charge. A day code of "A" becomes 1 and anything else 0. A line with fewer
   * than ten fields throws ArrayIndexOutOfBoundsException, and a non-numeric zip throws
   * NumberFormatException.
   */
  public void addDeliveryCharge(String line)
  {
    if (_db == null)
    {
      _db = this.getWritableDatabase();
    }
    if (_insert == null)
    {
      _insert = _db.compileStatement(
        "INSERT INTO \"deliverycharges\" (id,rte,mon,tue,wed,thu,fri,sat,sun,phone_number) "+
          "VALUES (?,?,?,?,?,?,?,?,?,?)");
    }
    
    String[] line_arr = line.split(",");
    for (int y = 0; y < 10; y++)
    {
      String text = line_arr[y];
      
      switch(y)
      {
        case 0:
          // rows outside the served zip range are skipped
          int zipcode = Integer.parseInt(text); 
          // Example: 49999 or 90001 returns here with nothing inserted and no error for the
          // caller, while 50000 and 90000 themselves are kept.
          if (zipcode < 50000 || zipcode > 90000)
          {
            return;
          }
          _insert.bindLong(1, zipcode);
          break;

        case 1:
          _insert.bindString(2, text);
          break;

        case 2:
          _insert.bindLong(3, Lang.equals(text, "A")? 1 : 0);
          break;

        case 3:
          _insert.bindLong(4, Lang.equals(text, "A")? 1 : 0);
          break;

        case 4:
          _insert.bindLong(5, Lang.equals(text, "A")? 1 : 0);
          break;

        case 5:
          _insert.bindLong(6, Lang.equals(text, "A")? 1 : 0);
          break;

        case 6:
          _insert.bindLong(7, Lang.equals(text, "A")? 1 : 0);
          break;

        case 7:
          _insert.bindLong(8, Lang.equals(text, "A")? 1 : 0);
          break;

        case 8:
          _insert.bindLong(9, Lang.equals(text, "A")? 1 : 0);
          break;

        case 9:
          _insert.bindString(10, text);
          break;
      }
    }
    
    _insert.execute();
    _insert.clearBindings();
  }
  
  /**
   * Returns null for an empty zip or when no row matches; a non-numeric zip throws from parseInt.
   * Because the zip goes through an int, "07001" is looked up as 7001.
   */
  public DeliveryCharge findDeliveryCharge(String zip)
  {
    DeliveryCharge charge = null;
    
    if (Lang.isEmpty(zip))
    {
      return null;
    }
    
    int zipCode = Integer.parseInt(zip);
    
    if (_db == null)
    {
      _db = this.getReadableDatabase();
    }
    
    Cursor cursor = _db.query(
        TABLE_DELIVERYCHARGES,
        new String[] {
          KEY_ID,
          KEY_RTECODE,
          KEY_MONDAY,
          KEY_TUESDAY,
          KEY_WEDNESDAY,
          KEY_THURSDAY,
          KEY_FRIDAY,
          KEY_SATURDAY,
          KEY_SUNDAY,
          KEY_MINCHARGE
        }, KEY_ID + "=?",
        new String[] { String.valueOf(zipCode) }, null, null, null, null);
    
    if (cursor != null)
    {
      if (cursor.getCount() > 0)
      {
        cursor.moveToFirst();
        charge = new DeliveryCharge();

        // Columns are read by their position in the projection above; index 1, the route code, is
        // not copied into the result.
        charge.setZipCode(cursor.getInt(0));

        charge.setMonday(cursor.getInt(2));
        charge.setTuesday(cursor.getInt(3));
        charge.setWednesday(cursor.getInt(4));
        charge.setThursday(cursor.getInt(5));
        charge.setFriday(cursor.getInt(6));
        charge.setSaturday(cursor.getInt(7));
        charge.setSunday(cursor.getInt(8));

        charge.setMinCharge(cursor.getString(9));
      }
      cursor.close();
    }
    
    return charge;
  }
}
