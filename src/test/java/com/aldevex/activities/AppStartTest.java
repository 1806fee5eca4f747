/*
 * Robolectric tests that start the property search and agent login activities and drive them
 * through their views. The helpers launch the search activity and poll the main looper until its
 * background search fills the list. They also read rows by their toString text, tap a row to open
 * its dialog, and sample ribbon colours in the latest dialog. The login tests seed or check the
 * shared preferences file that the login screen uses.
 */
package com.aldevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.OptionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  /** Starts the launcher and waits for its background search to fill the list. */
  static ListView launch(Intent intent) throws Exception {
    // setup takes the activity through create, start and resume, so its views exist; the list is
    // the first child of the content view.
    Activity activity = Robolectric.buildActivity(PropertySearchActivity.class, intent).setup().get();
    ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Polls at most 400 times, 25 ms apart, which is about ten seconds. The sleep gives the search
    // thread time, and idling runs the results it posted to the main looper.
    for (int i = 0; i < 400 && list.getAdapter().getCount() == 0; i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return list;
  }

  static List<String> rows(ListView list) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      rows.add(list.getAdapter().getItem(i).toString());
    }
    return rows;
  }

  static String tap(ListView list, String row) {
    // Finds the position from the exact row text; idling then runs the click handler, which shows
    // the dialog.
    list.performItemClick(null, rows(list).indexOf(row), 0);
    shadowOf(Looper.getMainLooper()).idle();
    TextView address = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.address);
    return address.getText().toString();
  }

  /** Asserts the colour at the top of the ribbon image with this id in the dialog shown last. */
  static Bitmap assertTinted(String colour, int id) {
    ImageView view = (ImageView) ShadowDialog.getLatestDialog().findViewById(id);
    Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
    // Samples the middle column two pixels below the top of the image.
    int pixel = bitmap.getPixel(bitmap.getWidth() / 2, 2);
    int expected = Color.parseColor(colour);
    // Checks blue, green and red (shifts 0, 8 and 16), each within 12 of the expected value, and
    // ignores alpha; for #C62828, red must lie in 186 to 210.
    for (int shift = 0; shift <= 16; shift += 8) {
      assertEquals(expected >> shift & 0xFF, pixel >> shift & 0xFF, 12);
    }
    return bitmap;
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void launcherListsTheDefaultRegionAndShowsBalloons() throws Exception {
    ListView list = launch(null);
    List<String> rows = rows(list);
    // The adapter's order is not asserted; natural String order puts "77 Cherry Creek Dr" last
    // because '7' sorts after '3'.
    rows.sort(null);
    assertEquals(Arrays.asList("1420 Larimer St  $450,000", "1601 Wewatta St #910  $2,400",
        "3020 W Alameda Ave  $180,000", "77 Cherry Creek Dr  $615,000"), rows);
    assertEquals("77 Cherry Creek Dr", tap(list, "77 Cherry Creek Dr  $615,000"));
    assertTinted("#C62828", R.id.ribbon);
    assertEquals("1420 Larimer St", tap(list, "1420 Larimer St  $450,000"));
    assertTinted("#2E7D32", R.id.ribbon);

    // a long press shows the summary balloon, its home icon in the status's ribbon colour
    list.getChildAt(rows(list).indexOf("77 Cherry Creek Dr  $615,000")).performLongClick();
    shadowOf(Looper.getMainLooper()).idle();
    Bitmap icon = assertTinted("#C62828", R.id.home_icon);
    // the small ribbon art, not the tapped balloon's ribbon of the same status and colour
    assertEquals(BitmapFactory.decodeResource(list.getResources(), R.drawable.ribbon_small_empty)
        .getWidth(), icon.getWidth());
  }

  @Test
  public void criteriaExtraFiltersTheSearch() throws Exception {
    FilterCriteria criteria = new FilterCriteria();
    criteria.setLocationSearchRegion(new CoordinateRegionMinMax(39.5, -105.1, 39.9, -104.7));
    // Only the "Sold" status option is allowed, so a single listing is expected.
    criteria.setOptionValues("PropertyStatus", new ArrayList<>(Arrays.asList(new OptionItem("Sold"))));
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PropertySearchActivity.class);
    intent.putExtra("com.aldevex.CRITERIA", criteria);
    assertEquals(Arrays.asList("77 Cherry Creek Dr  $615,000"), rows(launch(intent)));
  }

  /**
   * The preferences file the login screen uses; mode 0 is private.
   */
  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFS", 0);
  }

  static Activity login(String saved) {
    if (saved != null) {
      // commit writes synchronously, so the name is stored before setup starts the activity.
      prefs().edit().putString("username", saved).commit();
    }
    return Robolectric.buildActivity(com.aldevex.metromls.activities.AgentLoginActivity.class).setup().get();
  }

  static TextView username(Activity activity) {
    return (TextView) activity.findViewById(com.aldevex.metromls.R.id.username);
  }

  @Test
  public void agentLoginDropsTheBoardPrefix() {
    // A leading letter prefix of any length is removed, leaving only the digits.
    assertEquals("12345", username(login("METRO12345")).getText().toString());
    assertEquals("678", username(login("SCW678")).getText().toString());
  }

  @Test
  public void agentLoginSavesTheAgentOrAsksForAName() {
    Activity empty = login(null);
    // An empty name sets an error on the field, saves no role or username, and keeps the activity
    // open.
    empty.findViewById(R.id.login).performClick();
    assertNotNull(username(empty).getError());
    assertFalse(prefs().contains("role") || prefs().contains("username"));
    assertFalse(empty.isFinishing());

    Activity activity = login(null);
    // A filled name is saved with the role "agent", and the activity finishes.
    username(activity).setText("jdoe");
    activity.findViewById(R.id.login).performClick();
    assertEquals("jdoe", prefs().getString("username", null));
    assertEquals("agent", prefs().getString("role", null));
    assertTrue(activity.isFinishing());
  }
}
