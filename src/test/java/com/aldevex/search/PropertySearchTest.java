package com.aldevex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.aldevex.FilterCriteria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PropertySearchTest {

  /** What the listener was told, in order: "completed", "too many", "error: ..." or "cancelled". */
  static class Outcome implements PropertyQueryListener {
    final List<String> events = new ArrayList<>();
    final List<String> ids = new ArrayList<>();

    public List<IHomeAnnotation> onProcessPropertySearchResults(FilterCriteria c, List<IHomeAnnotation> list, int count) {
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
    task.executeOnExecutor(Runnable::run, criteria);
    shadowOf(Looper.getMainLooper()).idle();
    return outcome;
  }

  static Outcome search(FilterCriteria criteria) {
    return search(PropertyDatabaseSearchTask.getInstance(new PropertyDatabase(RuntimeEnvironment.getApplication())), criteria);
  }

  static List<String> ids(FilterCriteria criteria) {
    Outcome outcome = search(criteria);
    assertEquals(Arrays.asList("completed"), outcome.events);
    return outcome.ids;
  }

  @Test
  public void searchOfTheDefaultRegionReportsTheListingsInsideIt() {
    PropertyDatabaseSearchTask task = PropertyDatabaseSearchTask.getInstance(new PropertyDatabase(RuntimeEnvironment.getApplication()));
    assertTrue(task instanceof com.aldevex.metromls.search.PropertyDatabaseSearchTask);
    // 5 lies in a searched block but west of the region, 7 in a block north of it; 2 is contingent
    assertEquals(Arrays.asList("1", "3", "4", "6"), search(task, defaultRegion()).ids);
  }
}
