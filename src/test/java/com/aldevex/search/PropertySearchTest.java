/*
 * Robolectric tests of PropertyDatabaseSearchTask against the shipped listing data. Each test
 * builds FilterCriteria, runs a search through search, and compares either the sorted partial ids
 * or the listener events that Outcome recorded. Most criteria start from defaultRegion, a box from
 * 39.5 N, 105.1 W to 39.9 N, 104.7 W. Filter tests add withContingent so that all five in-region
 * listings, 1, 2, 3, 4 and 6, are candidates. The tests cover polygons, range buckets, packed
 * flags, the detailed checks on dates, MLS ids, favourites and extra fields, the result limits and
 * cancellation.
 */
package com.aldevex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.aldevex.FilterCriteria;
import com.aldevex.search.OptionItem.MatchType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PropertySearchTest {

  /** What the listener was told, in order: "completed", "too many", "error: ..." or "cancelled". */
  static class Outcome implements PropertyQueryListener {
    /**
     * Ids are compared as strings sorted in natural order, so the order the search returns them in
     * does not matter; "10" would sort before "2".
     */
    final List<String> events = new ArrayList<>();
    final List<String> ids = new ArrayList<>();

    public List<IHomeAnnotation> onProcessPropertySearchResults(FilterCriteria c, List<IHomeAnnotation> list, int count) {
      // Returns the list unchanged, so every result reaches onPropertySearchCompleted.
      return list;
    }

    public void onPropertySearchCompleted(FilterCriteria c, List<IHomeAnnotation> list, int count) {
      events.add("completed");
      for (IHomeAnnotation annotation : list) {
        ids.add(annotation.getFieldValue("PartialId"));
      }
      ids.sort(null);
    }

    public void onTooManyPropertySearchResults(FilterCriteria c) {
      events.add("too many");
    }

    public void onPropertySearchError(FilterCriteria c, Exception e) {
      events.add("error: " + e.getClass().getSimpleName());
    }

    public void onPropertySearchCancelled(FilterCriteria c) {
      events.add("cancelled");
    }
  }

  static FilterCriteria defaultRegion() {
    FilterCriteria criteria = new FilterCriteria();
    criteria.setLocationSearchRegion(new CoordinateRegionMinMax(39.5, -105.1, 39.9, -104.7));
    return criteria;
  }

  /** Runs the search as the app does, its background work on this thread. */
  static Outcome search(PropertyDatabaseSearchTask task, FilterCriteria criteria) {
    Outcome outcome = new Outcome();
    task.setQueryListener(outcome);
    // Idling the main looper runs the result callbacks posted to it; without this step events
    // would still be empty when the outcome is returned.
    task.executeOnExecutor(Runnable::run, criteria);
    shadowOf(Looper.getMainLooper()).idle();
    return outcome;
  }

  static Outcome search(FilterCriteria criteria) {
    // Each call makes a new database and task, because a task is executed only once.
    return search(PropertyDatabaseSearchTask.getInstance(new PropertyDatabase(RuntimeEnvironment.getApplication())), criteria);
  }

  static List<String> ids(FilterCriteria criteria) {
    Outcome outcome = search(criteria);
    // Fails the test unless completion was the only event, so an error or a too-many report cannot
    // pass as an empty result.
    assertEquals(Arrays.asList("completed"), outcome.events);
    return outcome.ids;
  }

  @Test
  public void searchOfTheDefaultRegionReportsTheListingsInsideIt() {
    PropertyDatabaseSearchTask task = PropertyDatabaseSearchTask.getInstance(new PropertyDatabase(RuntimeEnvironment.getApplication()));
    // getInstance returns the metro subclass here, which the metro-specific tests below rely on.
    assertTrue(task instanceof com.aldevex.metromls.search.PropertyDatabaseSearchTask);
    // 5 lies in a searched block but west of the region, 7 in a block north of it; 2 is contingent
    assertEquals(Arrays.asList("1", "3", "4", "6"), search(task, defaultRegion()).ids);
  }

  static FilterCriteria withContingent() {
    FilterCriteria criteria = defaultRegion();
    // Without the contingency flag, contingent listing 2 is left out. With it, foreclosed=false
    // below yields all five in-region listings.
    criteria.setBooleanValue(PropertyField.CONTINGENCY.getName(), true);
    return criteria;
  }

  static FilterCriteria range(String field, Double min, Double max) {
    FilterCriteria criteria = withContingent();
    criteria.setRangeValue(field, new RangeValue(min, max));
    return criteria;
  }

  static FilterCriteria options(String field, MatchType matchType, String... values) {
    FilterCriteria criteria = withContingent();
    ArrayList<OptionItem> items = new ArrayList<>();
    for (String value : values) {
      // Every value becomes an OptionItem with the requested match type; the other constructor
      // arguments are the same for each item.
      items.add(new OptionItem(value, null, -1, "g", matchType));
    }
    criteria.setOptionValues(field, items);
    return criteria;
  }

  static Date date(String text) throws Exception {
    return new SimpleDateFormat("yyyy-MM-dd").parse(text);
  }

  static long daysSince(String text) throws Exception {
    // Whole days from midnight of that date, in the default time zone, to now, rounded down; for
    // example noon on 2026-11-25 against 2026-11-20 gives 5.
    return (System.currentTimeMillis() - date(text).getTime()) / 86400000L;
  }

  static List<String> list(String... ids) {
    return Arrays.asList(ids);
  }

  @Test
  public void mapPolygonsKeepOnlyTheListingsInsideOne() {
    FilterCriteria criteria = withContingent();
    // a triangle around 1 whose bounding box also holds 6
    ArrayList<CoordinateRegionPolygon> polygons = new ArrayList<>();
    polygons.add(new CoordinateRegionPolygon(new double[] { 39.74, 39.76, 39.74 }, new double[] { -105.01, -104.99, -104.99 }));
    criteria.setMapPolygonRegions(polygons);
    // Listing 6 lies in the triangle's bounding box but outside the triangle, so only 1 remains.
    assertEquals(list("1"), ids(criteria));
    // The square around 4 is added to the list after setMapPolygonRegions, and the next search
    // sees it. A listing inside any one polygon is kept.
    polygons.add(new CoordinateRegionPolygon(new double[] { 39.70, 39.72, 39.72, 39.70 }, new double[] { -105.06, -105.06, -105.04, -105.04 }));
    assertEquals(list("1", "4"), ids(criteria));
  }

  @Test
  public void bucketBoundsNarrowTheScanAndExactBoundsTheResult() {
    String price = PropertyField.PRICE.getName();
    assertEquals(list("1", "3"), ids(range(price, 400000.0, null)));
    // 450,001 drops 1, priced at 450,000, while a minimum of 400,000 keeps it. A listing in a
    // scanned bucket is still dropped by the exact bound.
    assertEquals(list("3"), ids(range(price, 450001.0, null)));
    assertEquals(list("2", "4", "6"), ids(range(price, null, 300000.0)));
    // Lowering the maximum to 288,999 drops 2, whose price lies above that but at most 300,000.
    assertEquals(list("4", "6"), ids(range(price, null, 288999.0)));
    // Only 6, the $2,400-a-month listing in BalloonTest, has a rent at or under 3,000.
    assertEquals(list("6"), ids(range(PropertyField.RENT.getName(), null, 3000.0)));
    assertEquals(list("1", "3"), ids(range(PropertyField.SQR_FOOTAGE.getName(), 2000.0, null)));
    assertEquals(list("2", "3", "6"), ids(range(PropertyField.YEAR_BUILT.getName(), 2005.0, null)));
    assertEquals(list("4"), ids(range(PropertyField.YEAR_BUILT.getName(), null, 1970.0)));
    assertEquals(list("1", "3", "4"), ids(range(PropertyField.BEDROOMS.getName(), 3.0, null)));
    // 2.5 bathrooms count as 2
    assertEquals(list("1", "2", "3"), ids(range(PropertyField.BATHROOMS.getName(), 2.0, null)));
    // Because 2.5 counts as 2, listing 1 passes a minimum of 2 but not 3.
    assertEquals(list("3"), ids(range(PropertyField.BATHROOMS.getName(), 3.0, null)));
  }

  @Test
  public void packedFlagsAreReadInTheirStoredOrder() throws Exception {
    String status = PropertyField.PROPERTY_STATUS.getName();
    assertEquals(list("1", "6"), ids(options(status, MatchType.ANY, "Active")));
    assertEquals(list("2"), ids(options(status, MatchType.ANY, "Active W/ Offer")));
    // a Foreclosure-type status also asks for the foreclosed flag
    assertEquals(list("4"), ids(options(status, MatchType.ANY, "Foreclosure")));
    assertEquals(list("2"), ids(options(PropertyField.PROPERTY_TYPE.getName(), MatchType.ANY, "Condo")));
    assertEquals(list("6"), ids(options(PropertyField.PROPERTY_TYPE.getName(), MatchType.ANY, "Rental")));

    FilterCriteria foreclosed = withContingent();
    foreclosed.setBooleanValue(PropertyField.FORECLOSED.getName(), true);
    // True keeps only the foreclosed listing 4.
    assertEquals(list("4"), ids(foreclosed));
    foreclosed.setBooleanValue(PropertyField.FORECLOSED.getName(), false);
    // False does not exclude foreclosed listings: 4 stays, and all five are returned.
    assertEquals(list("1", "2", "3", "4", "6"), ids(foreclosed));

    FilterCriteria featured = withContingent();
    featured.setFeaturedOnly(true);
    assertEquals(list("1"), ids(featured));

    FilterCriteria openHouses = withContingent();
    openHouses.setDateValue(PropertyField.OPEN_HOUSE_BEGIN_DATE.getName(), date("2026-12-19"));
    openHouses.setDateValue(PropertyField.OPEN_HOUSE_END_DATE.getName(), date("2026-12-22"));
    openHouses.setOpenHousesOnly(true, HomeOptions.OpenHouseType.BOTH);
    // The window runs from 2026-12-19 to 2026-12-22. Both 1 and 2 have an open house in it; PUBLIC
    // keeps only 1 and BROKER only 2.
    assertEquals(list("1", "2"), ids(openHouses));
    openHouses.setOpenHousesOnly(true, HomeOptions.OpenHouseType.PUBLIC);
    assertEquals(list("1"), ids(openHouses));
    openHouses.setOpenHousesOnly(true, HomeOptions.OpenHouseType.BROKER);
    assertEquals(list("2"), ids(openHouses));
    openHouses.setDateValue(PropertyField.OPEN_HOUSE_END_DATE.getName(), date("2026-12-21"));
    // Ending the window a day earlier drops both, so neither open house matches a window that ends
    // on 2026-12-21.
    assertEquals(list(), ids(openHouses));
  }

  @Test
  public void listingFiltersOfTheDetailedStage() throws Exception {
    FilterCriteria recent = defaultRegion();
    ArrayList<OptionItem> days = new ArrayList<>();
    // The day count is computed at run time from today, so the kept set stays 4 and 6 on whatever
    // day the test runs.
    days.add(new OptionItem(Long.toString(daysSince("2026-11-20"))));
    recent.setOptionValues(PropertyField.LISTING_DATE.getName(), days);
    assertEquals(list("4", "6"), ids(recent));

    FilterCriteria mlsIds = defaultRegion();
    mlsIds.setOptionValues(PropertyField.MLS_ID.getName(), new ArrayList<>(Arrays.asList(new OptionItem("3456789"), new OptionItem("abc"))));
    // "3456789" matches listing 3 by its number without the prefix. "abc" matches nothing and
    // still lets the search complete.
    assertEquals(list("3"), ids(mlsIds));

    RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFS", 0).edit()
        .putStringSet("favorites", new HashSet<>(list("6789012:METRO"))).commit();
    FilterCriteria favorites = defaultRegion();
    // A stored favourite alone filters nothing; only setFavoritesOnly(true) does.
    assertEquals(list("1", "3", "4", "6"), ids(favorites));
    favorites.setFavoritesOnly(true);
    assertEquals(list("6"), ids(favorites));
  }

  @Test
  public void extraFieldsMustBePresentAndMatch() throws Exception {
    FilterCriteria pool = withContingent();
    pool.setBooleanValue("Pool", true);
    assertEquals(list("1"), ids(pool));
    pool.setBooleanValue("Pool", false);
    // False keeps only 2, which has Pool set false. Listings without the field fail instead of
    // counting as false.
    assertEquals(list("2"), ids(pool));
    // a missing field fails, whether it is checked before or after a matching one
    pool.setBooleanValue("Pool", true);
    pool.setBooleanValue("Garden", true);
    assertEquals(list(), ids(pool));

    FilterCriteria remodeled = withContingent();
    remodeled.setDateValue("Remodeled", date("2020-01-01"));
    assertEquals(list("1"), ids(remodeled));
    assertEquals(list("1"), ids(range("HOAFee", 100.0, 200.0)));
    assertEquals(list("2"), ids(range("HOAFee", 300.0, null)));
    // ANY needs one listed value, giving 1 and 2. ALL needs every value, so 2, which has Garage
    // but no Fireplace, drops.
    assertEquals(list("1", "2"), ids(options("Features", MatchType.ANY, "Garage")));
    assertEquals(list("1"), ids(options("Features", MatchType.ALL, "Garage", "Fireplace")));
  }

  @Test
  public void metroOptionMatchingCountsAnEmptyValueAsAMatch() {
    // With ALL, an empty value matches any listing that has Features, so the result is set only by
    // Fireplace: 1 and 3. ANY with only an empty value keeps 1, 2 and 3, while 4 and 6 still fail.
    assertEquals(list("1", "3"), ids(options("Features", MatchType.ALL, "Fireplace", "")));
    assertEquals(list("1", "2", "3"), ids(options("Features", MatchType.ANY, "")));
  }

  @Test
  public void metroClosedDateKeepsListingsClosedWithinTheDays() throws Exception {
    FilterCriteria criteria = options(PropertyField.PROPERTY_STATUS.getName(), MatchType.ANY, "Active", "Sold");
    ArrayList<OptionItem> days = new ArrayList<>();
    // The day list is filled after setOptionValues, so the criteria see items added or replaced in
    // that same list.
    criteria.setOptionValues("Date", days);
    days.add(new OptionItem(Long.toString(daysSince("2026-11-20") + 1)));
    // Only the sold listing 3, closed on 2026-11-20, falls within one day more than its age, and
    // the Active listings 1 and 6 drop. For example, if today is 30 days on, 31 keeps 3 and 29
    // drops it.
    assertEquals(list("3"), ids(criteria));
    days.set(0, new OptionItem(Long.toString(daysSince("2026-11-20") - 1)));
    assertEquals(list(), ids(criteria));
    // an empty day count leaves the statuses alone
    days.set(0, new OptionItem(""));
    assertEquals(list("1", "3", "6"), ids(criteria));
  }

  @Test
  public void metroListingDateKeepsListingsListedBeforeIt() throws Exception {
    PropertyDatabaseSearchTask task = PropertyDatabaseSearchTask.getInstance(new PropertyDatabase(RuntimeEnvironment.getApplication()));
    FilterCriteria criteria = defaultRegion();
    // The annotations carry only ListingDate and are checked directly, without a search. With no
    // listing date set, any date passes.
    assertTrue(task.checkAdditionalCriteria(criteria, new HomeAnnotation(new JSONObject("{\"ListingDate\":\"2026-12-01\"}"))));
    criteria.setDateValue(PropertyField.LISTING_DATE.getName(), date("2026-11-20"));
    assertTrue(task.checkAdditionalCriteria(criteria, new HomeAnnotation(new JSONObject("{\"ListingDate\":\"2026-11-15\"}"))));
    // With 2026-11-20 set, 2026-11-15 passes and 2026-12-01 fails, so the set date is an upper
    // bound.
    assertFalse(task.checkAdditionalCriteria(criteria, new HomeAnnotation(new JSONObject("{\"ListingDate\":\"2026-12-01\"}"))));
  }

  @Test
  public void limitsReportTooManyResults() {
    // the default region holds five partial matches, four of which pass the exact checks
    PropertyDatabaseSearchTask task = PropertyDatabaseSearchTask.getInstance(new PropertyDatabase(RuntimeEnvironment.getApplication()));
    task.setMaxPartialResults(5);
    task.setMaxSearchResults(5);
    // Five partial matches and four exact ones are within limits of 5, so a count equal to its
    // limit still completes.
    assertEquals(list("completed"), search(task, defaultRegion()).events);
    task = PropertyDatabaseSearchTask.getInstance(new PropertyDatabase(RuntimeEnvironment.getApplication()));
    task.setMaxPartialResults(4);
    // Five partial matches exceed a limit of 4. A fresh task is needed because each task executes
    // only once.
    assertEquals(list("too many"), search(task, defaultRegion()).events);
    task = PropertyDatabaseSearchTask.getInstance(new PropertyDatabase(RuntimeEnvironment.getApplication()));
    task.setMaxSearchResults(3);
    // Four exact matches exceed a limit of 3, so the exact-result limit is checked after the exact
    // checks.
    assertEquals(list("too many"), search(task, defaultRegion()).events);
  }

  @Test
  public void cancellingASearchReportsItCancelled() {
    final PropertyDatabaseSearchTask task = PropertyDatabaseSearchTask.getInstance(new PropertyDatabase(RuntimeEnvironment.getApplication()));
    Outcome outcome = new Outcome() {
      @Override
      public List<IHomeAnnotation> onProcessPropertySearchResults(FilterCriteria c, List<IHomeAnnotation> list, int count) {
        // Cancelling inside the processing callback, after results exist, makes the task report
        // cancelled instead of completed. cancel(false) does not interrupt the running work.
        task.cancel(false);
        return list;
      }
    };
    task.setQueryListener(outcome);
    task.executeOnExecutor(Runnable::run, defaultRegion());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(list("cancelled"), outcome.events);
  }
}
