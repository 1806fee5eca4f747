/*
 * Robolectric tests of PropertyDatabase searched through PropertyDatabaseSearchTask, using
 * PropertySearchTest.search to run each search to its callbacks. One test shows that listings
 * fetched by a first search are stored, so a later search on a new database object finds them with
 * no server. Another shows that a search with nothing stored and no server ends in a
 * ConnectException. The last inserts a block and a record directly into the blocks and records
 * tables, then checks that the position and packed type are read back as stored.
 */
package com.aldevex.search;

import static com.aldevex.search.PropertySearchTest.defaultRegion;
import static com.aldevex.search.PropertySearchTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.aldevex.FilterCriteria;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PropertyDatabaseTest {

  /** The shipped database, with a listing server that does not answer. */
  static PropertyDatabase withoutServer() {
    return new PropertyDatabase(RuntimeEnvironment.getApplication()) {
      @Override
      public String getServerConfig() {
        // Port 1 on localhost normally refuses connections, so any listing fetch through this
        // database fails with a ConnectException.
        return "http://localhost:1";
      }
    };
  }

  @Test
  public void aFirstSearchStoresTheListingsThatTheNextFindsWithoutTheServer() throws Exception {
    PropertyDatabase database = new PropertyDatabase(RuntimeEnvironment.getApplication());
    // This database keeps the usual server address, so this search can fetch and store the
    // listings, and getAnnotation(6) then reads one back.
    assertEquals(Arrays.asList("1", "3", "4", "6"), search(PropertyDatabaseSearchTask.getInstance(database), defaultRegion()).ids);
    assertNotNull(database.getAnnotation(6));
    // A second database object on the same application opens the same stored data, so this search
    // finds the four ids without the server.
    PropertySearchTest.Outcome second = search(PropertyDatabaseSearchTask.getInstance(withoutServer()), defaultRegion());
    assertEquals(Arrays.asList("1", "3", "4", "6"), second.ids);
  }

  @Test
  public void listingsFromAServerThatDoesNotAnswerEndInAnError() {
    // Each test starts with a fresh application, so nothing is stored yet and the search reports
    // only the error, never completed.
    PropertySearchTest.Outcome outcome = search(PropertyDatabaseSearchTask.getInstance(withoutServer()), defaultRegion());
    assertEquals(Arrays.asList("error: ConnectException"), outcome.events);
  }

  @Test
  public void aBlockAndARecordAreReadAsStored() throws Exception {
    PropertyDatabase database = withoutServer();
    database.open();
    // the block of the cell 10..11 N, 20..21 E: id, one record, record number 1000 (chunk 1, offset 0)
    byte[] block = { 0x00, 0x01, (byte) 0x8D, 0x68, 0x00, 0x01, 0x00, 0x03, (byte) 0xE8 };
    // partial id 99, 4 unused bytes, 10.5 N and 20.25 E in the block, then the packed fields:
    // no open house, not foreclosed, status 0, not featured, type 1 (Condo), every bucket 0
    byte[] record = { 0x00, 0x00, 0x63, 0, 0, 0, 0, (byte) 0x80, 0x00, 0x40, 0x00, 0x00, 0x10, 0x00 };
    database.getWritableDatabase().execSQL("INSERT INTO blocks (id, data) VALUES (?, ?)", new Object[] { 0x18D68, block });
    database.getWritableDatabase().execSQL("INSERT INTO records (chunk, data) VALUES (?, ?)", new Object[] { 1, record });
    // The full listing for partial id 99 is stored, so the detailed stage can load it without the
    // server.
    database.saveAnnotation(new HomeAnnotation(new JSONObject(
        "{\"PartialId\":99,\"PropertyStatus\":\"Active\",\"PropertyType\":\"Condo\",\"Latitude\":10.5,\"Longitude\":20.25}")));

    FilterCriteria criteria = new FilterCriteria();
    criteria.setLocationSearchRegion(new CoordinateRegionMinMax(10.4, 20.2, 10.6, 20.3));
    assertEquals(Arrays.asList("99"), search(PropertyDatabaseSearchTask.getInstance(database), criteria).ids);
    // Asking for Residential drops the record, whose packed type is Condo.
    criteria.setOptionValues(PropertyField.PROPERTY_TYPE.getName(), new ArrayList<>(Arrays.asList(new OptionItem("Residential"))));
    assertEquals(Arrays.asList(), search(PropertyDatabaseSearchTask.getInstance(database), criteria).ids);
    criteria = new FilterCriteria();
    // The block is still scanned, but the west edge 20.26 E now lies east of the stored 20.25 E,
    // so the exact position check drops 99.
    criteria.setLocationSearchRegion(new CoordinateRegionMinMax(10.4, 20.26, 10.6, 20.3));
    assertEquals(Arrays.asList(), search(PropertyDatabaseSearchTask.getInstance(database), criteria).ids);
    // An id that was never saved gives null rather than an exception.
    assertNull(database.getAnnotation(98));
  }
}
