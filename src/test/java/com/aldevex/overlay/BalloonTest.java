/*
 * Robolectric tests of the map balloon views that OverlayViewFactory builds from listings in
 * stubs/listings.jsonl. Each test loads a listing by partial id, asks a builder for a view, and
 * reads its texts, colours, visibilities and drawables back by resource id. Several tests call
 * buildPropertyView more than once on one builder but keep reading the first view it returned.
 * Those tests therefore rely on the builder reusing one balloon and rewriting every field on each
 * call. The last test clicks the request-showing button and follows the started intent into
 * WebPropertyActivity.
 */
package com.aldevex.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.activities.WebPropertyActivity;
import com.aldevex.metromls.overlay.OverlayViewFactory;
import com.aldevex.search.HomeAnnotation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class BalloonTest {

  /**
   * Reads the file relative to the working directory and returns the first line whose PartialId
   * equals the argument. An id found on no line fails the test with an AssertionError instead of
   * returning null.
   */
  static JSONObject json(int partialId) throws Exception {
    for (String line : Files.readAllLines(Paths.get("stubs/listings.jsonl"))) {
      JSONObject json = new JSONObject(line);
      if (json.getInt("PartialId") == partialId) {
        return json;
      }
    }
    throw new AssertionError("no listing " + partialId);
  }

  static HomeAnnotation listing(int partialId) throws Exception {
    return new HomeAnnotation(json(partialId));
  }

  /**
   * Each call makes a fresh factory, so a test that needs the reused balloon keeps one builder in
   * a local variable.
   */
  static PropertyOverlayBuilder builder() {
    return new OverlayViewFactory(RuntimeEnvironment.getApplication());
  }

  static TextView text(View balloon, int id) {
    return (TextView) balloon.findViewById(id);
  }

  static String s(View balloon, int id) {
    return text(balloon, id).getText().toString();
  }

  /**
   * The count label is taken as the second child of the property_thumb group, so reordering that
   * group's children breaks every assertion that uses this helper.
   */
  static TextView countLabel(View balloon) {
    return (TextView) ((ViewGroup) balloon.findViewById(R.id.property_thumb)).getChildAt(1);
  }

  @Test
  public void balloonShowsTheListing() throws Exception {
    View b = builder().buildPropertyView(listing(1));
    assertEquals("Active", s(b, R.id.status));
    // Color.parseColor gives the ARGB int, so the status text colour for an Active listing must
    // equal this exact value.
    assertEquals(Color.parseColor("#1B5E20"), text(b, R.id.status).getCurrentTextColor());
    assertEquals("$450,000", s(b, R.id.price));
    assertEquals("METRO1234567", s(b, R.id.mls_number));
    assertEquals("1420 Larimer St", s(b, R.id.address));
    assertEquals("Denver", s(b, R.id.city));
    assertEquals("CO", s(b, R.id.state));
    assertEquals("SF: 2100", s(b, R.id.finished_square_feet));
    assertEquals("YB: 1998", s(b, R.id.year_built));
    assertEquals("BR: 4", s(b, R.id.bedrooms));
    assertEquals("BA: 2.5", s(b, R.id.bathrooms));
    assertEquals("Listed by Summit Realty", s(b, R.id.realtor));
    assertEquals(View.VISIBLE, b.findViewById(R.id.broker_reciprocity).getVisibility());
    assertEquals(View.VISIBLE, b.findViewById(R.id.request_showing).getVisibility());
    assertEquals("1 / 3", countLabel(b).getText().toString());
    assertEquals(View.VISIBLE, countLabel(b).getVisibility());
  }

  @Test
  public void missingValuesShowDefaultsOnTheReusedBalloon() throws Exception {
    PropertyOverlayBuilder builder = builder();
    // The first build fills every field from listing 1. The checks below show that the fields
    // listing 5 lacks are reset to zero or GONE on the same view, not left holding listing 1's
    // values.
    builder.buildPropertyView(listing(1));
    View b = builder.buildPropertyView(listing(5));
    assertEquals("SF: 0", s(b, R.id.finished_square_feet));
    assertEquals("YB: 0", s(b, R.id.year_built));
    assertEquals("BR: 0", s(b, R.id.bedrooms));
    assertEquals("BA: 0", s(b, R.id.bathrooms));
    assertEquals(View.GONE, b.findViewById(R.id.request_showing).getVisibility());
    assertEquals(View.GONE, countLabel(b).getVisibility());
  }

  @Test
  public void statusAndTypeChooseFormatsAndColours() throws Exception {
    PropertyOverlayBuilder builder = builder();
    View b = builder.buildPropertyView(listing(3));
    assertEquals("Sold on 2026-11-20", s(b, R.id.status));
    assertEquals("$615,000", s(b, R.id.price));
    // The returned view is ignored and b, from the first call, is read again, so these checks pass
    // only because each call rewrites that same view.
    builder.buildPropertyView(listing(6));
    assertEquals("$2,400 a month", s(b, R.id.price));
    assertEquals("Active", s(b, R.id.status));
    builder.buildPropertyView(listing(4));
    assertEquals(Color.parseColor("#37474F"), text(b, R.id.status).getCurrentTextColor());
    builder.buildPropertyView(listing(2));
    // The status is shown as written here, without the spaces of the search option "Active W/
    // Offer".
    assertEquals("ActiveW/Offer", s(b, R.id.status));
    assertEquals(Color.parseColor("#E65100"), text(b, R.id.status).getCurrentTextColor());
    assertEquals("SCW2345678", s(b, R.id.mls_number));
  }

  @Test
  public void agentsDoNotSeeTheReciprocityIcon() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The role is committed to APP_PREFS before the builder is made. Robolectric gives each test a
    // fresh application, so the role does not reach the other tests.
    app.getSharedPreferences("APP_PREFS", 0).edit().putString("role", "agent").commit();
    View b = builder().buildPropertyView(listing(1));
    // INVISIBLE rather than GONE keeps the icon's space in the layout.
    assertEquals(View.INVISIBLE, b.findViewById(R.id.broker_reciprocity).getVisibility());
  }

  @Test
  public void groupedSummaryAndRibbonViews() throws Exception {
    PropertyOverlayBuilder builder = builder();
    // Setting Grouped on listing 1's JSON yields a view with address_line and neighborhood fields,
    // which the plain balloon checks do not use.
    View g = builder.buildPropertyView(new HomeAnnotation(json(1).put("Grouped", true)));
    assertEquals("$450,000", s(g, R.id.price));
    assertEquals("1420 Larimer St", s(g, R.id.address_line));
    assertEquals("LoDo", s(g, R.id.neighborhood));

    ImageView icon = (ImageView) builder.summaryOverlayView.findViewById(R.id.home_icon);
    // The drawable is captured first so the checks below can show that the two-argument build
    // replaced it rather than leaving it.
    Drawable before = icon.getDrawable();
    View summary = builder.buildPropertyView(listing(1), true);
    // Passing true returns the builder's own summaryOverlayView, not a new view.
    assertSame(builder.summaryOverlayView, summary);
    assertTrue(icon.getDrawable() instanceof BitmapDrawable);
    assertNotSame(before, icon.getDrawable());

    View b = builder.buildPropertyView(listing(1));
    ImageView ribbon = (ImageView) b.findViewById(R.id.ribbon);
    Drawable plain = ribbon.getDrawable();
    // buildRibbonViews changes the given balloon in place; the ribbon ImageView found before the
    // call is the one checked after it.
    builder.buildRibbonViews(b, listing(1));
    assertTrue(ribbon.getDrawable() instanceof BitmapDrawable);
    assertNotSame(plain, ribbon.getDrawable());
  }

  @Test
  public void requestShowingOpensTheShowingPage() throws Exception {
    // the app makes its builder in the launcher activity, which starts the page
    Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
    new OverlayViewFactory(launcher).buildPropertyView(listing(1))
        .findViewById(R.id.request_showing).performClick();
    // Robolectric records activities started from any context on the application shadow, so the
    // intent is read there.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(WebPropertyActivity.class.getName(), intent.getComponent().getClassName());
    // The page address carries the MLS number without the METRO prefix.
    assertEquals("http://localhost:8765/showing/1234567", intent.getStringExtra("com.aldevex.URL"));
    // Starting the page with the captured intent shows that it takes its title from the listing's
    // address.
    Activity page = Robolectric.buildActivity(WebPropertyActivity.class, intent).setup().get();
    assertEquals("1420 Larimer St", page.getTitle().toString());
  }
}
