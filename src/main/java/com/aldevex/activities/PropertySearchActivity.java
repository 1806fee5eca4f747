/*
 * Runs one property search when created and lists each listing found as an address-and-price row.
 * The criteria come from the "com.aldevex.CRITERIA" extra or, without it, from a rectangle built
 * from the settings' "mraDefaultSearchRegion" bundle. A PropertyDatabaseSearchTask runs them and
 * reports back through the PropertyQueryListener callbacks. The completion callback keeps the
 * listings in results in the same order as the adapter rows, so a row's position picks its listing
 * on a tap or long press, and the overlay builder turns that listing into a balloon shown in a
 * dialog.
 */
package com.aldevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.overlay.PropertyOverlayBuilder;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.PropertyDatabase;
import com.aldevex.search.PropertyDatabaseSearchTask;
import com.aldevex.search.PropertyQueryListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: searches the "com.aldevex.CRITERIA" extra, or the settings' default region, lists
 * the listings found, and shows a listing's balloon on a tap, its summary balloon on a long press.
 */
public class PropertySearchActivity extends Activity
        implements PropertyQueryListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener
{
    /**
     * Kept index-for-index with the adapter's rows; both are rebuilt together in
     * onPropertySearchCompleted.
     */
    private final List<IHomeAnnotation> results = new ArrayList<IHomeAnnotation>();
    private ArrayAdapter<String> adapter;
    private PropertyOverlayBuilder overlayBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(this);
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        setContentView(listView);
        this.overlayBuilder = createOverlayBuilder();

        FilterCriteria criteria =
                (FilterCriteria) getIntent().getSerializableExtra("com.aldevex.CRITERIA");
        if (criteria == null)
        {
            // Bundle.getDouble gives 0.0 for any corner key the bundle lacks.
            Bundle region = AppConfig.getInstance().getBundle("mraDefaultSearchRegion");
            criteria = new FilterCriteria();
            criteria.setLocationSearchRegion(new CoordinateRegionMinMax(
                    region.getDouble("minLatitude"), region.getDouble("minLongitude"),
                    region.getDouble("maxLatitude"), region.getDouble("maxLongitude")));
        }
        PropertyDatabaseSearchTask task =
                PropertyDatabaseSearchTask.getInstance(new PropertyDatabase(this));
        // The listener is set before execute, so every callback of this search reaches this
        // activity.
        task.setQueryListener(this);
        task.execute(criteria);
    }

    /**
     * The app's own builder, "(app package).overlay.OverlayViewFactory", else the framework's.
     */
    private PropertyOverlayBuilder createOverlayBuilder()
    {
        try
        {
            // The class name is built from the app package; for example, package "com.example.mls"
            // gives "com.example.mls.overlay.OverlayViewFactory". The class needs a public
            // constructor taking a Context. Any failure, whether the class is missing, the
            // constructor is missing or the cast fails, falls back to the framework builder.
            Class<?> clazz = Class.forName(AppConfig.getInstance().getPackageName()
                    + ".overlay.OverlayViewFactory");
            return (PropertyOverlayBuilder) clazz.getConstructor(Context.class).newInstance(this);
        }
        catch (Exception e)
        {
            return new PropertyOverlayBuilder(this);
        }
    }

    @Override
    public List<IHomeAnnotation> onProcessPropertySearchResults(FilterCriteria criteria,
            List<IHomeAnnotation> list, int count)
    {
        // Returns the list unchanged, so every result found reaches onPropertySearchCompleted.
        return list;
    }

    @Override
    public void onPropertySearchCompleted(FilterCriteria criteria, List<IHomeAnnotation> list,
            int count)
    {
        // Both lists are cleared and refilled in the same loop order so that row positions keep
        // matching listings.
        this.results.clear();
        this.results.addAll(list);
        this.adapter.clear();
        for (IHomeAnnotation annotation : list)
        {
            this.adapter.add(annotation.getAddress() + "  " + annotation.getListingPriceAsString());
        }
    }

    @Override
    public void onTooManyPropertySearchResults(FilterCriteria criteria)
    {
        Toast.makeText(this, R.string.too_many_results, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPropertySearchError(FilterCriteria criteria, Exception error)
    {
        // The error's message is put into the search_error string's format argument.
        Toast.makeText(this, getString(R.string.search_error, error.getMessage()),
                Toast.LENGTH_LONG).show();
    }

    /**
     * A cancelled search leaves the rows of the previous search in place.
     */
    @Override
    public void onPropertySearchCancelled(FilterCriteria criteria)
    {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        IHomeAnnotation annotation = this.results.get(position);
        // A tap builds the full balloon and then adds its ribbons to that same view.
        View balloon = this.overlayBuilder.buildPropertyView(annotation);
        this.overlayBuilder.buildRibbonViews(balloon, annotation);
        showBalloon(balloon);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        showBalloon(this.overlayBuilder.buildPropertyView(this.results.get(position), true));
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    private void showBalloon(View balloon)
    {
        // The builder reuses its balloon views, so the one shown before is taken out of its dialog.
        if (balloon.getParent() != null)
        {
            ((ViewGroup) balloon.getParent()).removeView(balloon);
        }
        // Each tap or long press opens a new dialog; nothing keeps a reference to it.
        new AlertDialog.Builder(this).setView(balloon).show();
    }
}
