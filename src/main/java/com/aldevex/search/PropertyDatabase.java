package com.aldevex.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.aldevex.R;
import com.aldevex.config.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

/**
 * The local partial listing database. Tables:
 * <ul>
 * <li>meta: the layout facts statusBits (the width of the packed status), featured and openHouse
 * (1 when the packed fields hold that flag);</li>
 * <li>blocks: one row a one-degree cell; the low 16 bits of the id are (latitude + 90) * 360 +
 * longitude + 180 of its minimum corner. Its data: the id (4 bytes), the record count (2 bytes),
 * then a 3-byte record index a record;</li>
 * <li>records: 14000-byte chunks of 14-byte records: the partial id (3 bytes), 4 unused bytes, the
 * in-block latitude and longitude codes (2 bytes each) and the packed filter fields (3 bytes);</li>
 * <li>annotations: the listings fetched from the listing server, as JSON by partial id.</li>
 * </ul>
 * Numbers are unsigned and big-endian. The schema is made and the shipped data, res/raw/property_db.json,
 * loaded on first use.
 */
public class PropertyDatabase extends SQLiteOpenHelper {

  /** The lower bounds of the packed price buckets. */
  public static final List<Integer> PRICE_INDEX = Arrays.asList(0, 100000, 200000, 300000, 400000, 500000, 750000, 1000000);
  public static final List<Integer> SQR_FOOTAGE_INDEX = Arrays.asList(0, 1000, 1500, 2000, 2500, 3000, 4000, 5000);
  public static final List<Integer> YEAR_BUILT_INDEX = Arrays.asList(0, 1950, 1970, 1990, 2000, 2005, 2010, 2015);
  public static final List<Integer> BEDROOMS_INDEX = Arrays.asList(0, 2, 3, 4);
  public static final List<Integer> BATHROOMS_INDEX = Arrays.asList(0, 1, 2, 3);

  private final Context context;
  private SQLiteDatabase db;
  private int propertyStatusBits;
  private boolean featuredData;
  private boolean openHouseData;

  public PropertyDatabase(Context context) {
    super(context, "property.db", null, 1);
    this.context = context;
  }

  /**
   * @return the position of a coordinate inside its one-degree block, in 65536ths of a degree
   */
  public static int toCoordinateCode(double coordinate) {
    return (int) ((coordinate - Math.floor(coordinate)) * 65536);
  }

  public static double fromCoordinateCode(int blockMin, int code) {
    return blockMin + code / 65536.0;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE meta (name TEXT PRIMARY KEY, value INTEGER)");
    db.execSQL("CREATE TABLE blocks (id INTEGER PRIMARY KEY, data BLOB)");
    db.execSQL("CREATE TABLE records (chunk INTEGER PRIMARY KEY, data BLOB)");
    db.execSQL("CREATE TABLE annotations (partial_id INTEGER PRIMARY KEY, json TEXT)");
    InputStream in = context.getResources().openRawResource(R.raw.property_db);
    try {
      JSONObject seed = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
      JSONObject meta = seed.getJSONObject("meta");
      for (Iterator<String> names = meta.keys(); names.hasNext();) {
        String name = names.next();
        db.execSQL("INSERT INTO meta (name, value) VALUES (?, ?)", new Object[] { name, meta.getInt(name) });
      }
      JSONObject blocks = seed.getJSONObject("blocks");
      for (Iterator<String> ids = blocks.keys(); ids.hasNext();) {
        String id = ids.next();
        db.execSQL("INSERT INTO blocks (id, data) VALUES (?, ?)",
            new Object[] { Integer.valueOf(id), Base64.decode(blocks.getString(id), Base64.DEFAULT) });
      }
      JSONArray records = seed.getJSONArray("records");
      for (int chunk = 0; chunk < records.length(); chunk++) {
        db.execSQL("INSERT INTO records (chunk, data) VALUES (?, ?)",
            new Object[] { chunk, Base64.decode(records.getString(chunk), Base64.DEFAULT) });
      }
    }
    catch (JSONException e) {
      throw new IllegalStateException("The shipped property data is not valid", e);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public synchronized boolean isOpen() {
    return db != null && db.isOpen();
  }

  public synchronized void open() {
    db = getWritableDatabase();
    propertyStatusBits = (int) getMetaValue("statusBits");
    featuredData = getMetaValue("featured") == 1;
    openHouseData = getMetaValue("openHouse") == 1;
  }

  private long getMetaValue(String name) {
    Cursor cursor = db.rawQuery("SELECT value FROM meta WHERE name = ?", new String[] { name });
    try {
      return cursor.moveToFirst() ? cursor.getLong(0) : 0;
    }
    finally {
      cursor.close();
    }
  }

  private byte[] queryBlob(String sql, int arg) {
    Cursor cursor = db.rawQuery(sql, new String[] { Integer.toString(arg) });
    try {
      return cursor.moveToFirst() ? cursor.getBlob(0) : null;
    }
    finally {
      cursor.close();
    }
  }

  /**
   * @return the ids of the stored blocks whose cells the region touches
   */
  public synchronized Integer[] getBlockIds(CoordinateRegion region) {
    String[] args = {
        Integer.toString((int) Math.floor(region.getMinLatitude()) + 90),
        Integer.toString((int) Math.floor(region.getMaxLatitude()) + 90),
        Integer.toString((int) Math.floor(region.getMinLongitude()) + 180),
        Integer.toString((int) Math.floor(region.getMaxLongitude()) + 180) };
    Cursor cursor = db.rawQuery("SELECT id FROM blocks"
        + " WHERE (id & 65535) / 360 BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)"
        + " AND (id & 65535) % 360 BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER) ORDER BY id", args);
    try {
      Integer[] ids = new Integer[cursor.getCount()];
      for (int index = 0; cursor.moveToNext(); index++) {
        ids[index] = cursor.getInt(0);
      }
      return ids;
    }
    finally {
      cursor.close();
    }
  }

  public synchronized byte[] getBlockData(int blockId) {
    return queryBlob("SELECT data FROM blocks WHERE id = ?", blockId);
  }

  /**
   * @return the chunk of records from record number chunk * 1000 on
   */
  public synchronized byte[] getRecordData(int chunk) {
    return queryBlob("SELECT data FROM records WHERE chunk = ?", chunk);
  }

  public int getPropertyStatusBits() {
    return propertyStatusBits;
  }

  public boolean hasFeaturedData() {
    return featuredData;
  }

  public boolean hasOpenHouseData() {
    return openHouseData;
  }

  /**
   * @return the listing fetched before, or null when it is not stored
   */
  public synchronized IHomeAnnotation getAnnotation(int partialId) throws JSONException {
    Cursor cursor = db.rawQuery("SELECT json FROM annotations WHERE partial_id = ?", new String[] { Integer.toString(partialId) });
    try {
      return cursor.moveToFirst() ? new HomeAnnotation(new JSONObject(cursor.getString(0))) : null;
    }
    finally {
      cursor.close();
    }
  }

  public synchronized void saveAnnotation(IHomeAnnotation annotation) {
    ContentValues values = new ContentValues();
    values.put("partial_id", annotation.getFieldValue("PartialId"));
    values.put("json", annotation.toString());
    db.insertWithOnConflict("annotations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * @return the listing server's address, for PartialIdQuery
   */
  public String getServerConfig() {
    return AppConfig.getInstance().getString("mraListingServerUrl");
  }
}
