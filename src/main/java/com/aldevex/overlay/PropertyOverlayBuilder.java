/*
 * Builds the map balloon view for a property annotation by filling one of three pre-inflated
 * layouts (single, grouped, summary). The constructor reads the role preference and AppConfig,
 * inflates the layouts and fills a table from view id to FieldFormatList, first from configured
 * brand layouts (with optional status and type rules) and then with built-in defaults for ids not
 * yet covered. buildPropertyView picks the layout and runs the text, image, button and photo steps
 * against it. Each call rewrites the same view instance, so a returned view reflects only the most
 * recent build. Tinted, labelled ribbon bitmaps are made on demand and cached for the builder's
 * lifetime.
 */
package com.aldevex.overlay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.activities.WebPropertyActivity;
import com.aldevex.config.AppConfig;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;
import com.aldevex.util.MlsManager;
import com.aldevex.widgets.WebImage;
import com.aldevex.widgets.WebImagePager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropertyOverlayBuilder
{
    /**
     * Stored as the second element of each image entry in imageResourceNames; buildImageViews
     * reads only the first element.
     */
    protected static final String placeholderKey = null;

    protected Context context;
    protected Resources resources;

    protected View overlayView;
    protected View groupOverlayView;
    protected View summaryOverlayView;
    /**
     * Conditional formats per view id, tried in list order before the unconditional format in
     * fieldFormats; stays null until a brand layout with a status or type filter is read.
     */
    protected Map<Integer, List<FieldFormatRule>> ruleLists;
    protected Map<String, Bitmap> ribbonBitmapCache;
    /**
     * View id to its unconditional format. buildTextViews only visits ids present here, so a view
     * that has rules but no entry here is never filled.
     */
    protected SparseArray<FieldFormatList> fieldFormats;
    /**
     * Image view roles mapped to an array whose first element is the view's resource id name,
     * resolved at build time.
     */
    protected Map<OverlayView, String[]> imageResourceNames;
    /**
     * 0 means not configured, and buildImageViews then falls through to the next icon choice.
     */
    protected int reciprocityIconId = 0;
    protected int featuredIconId = 0;
    /**
     * Only the value 2 enables the tinted home icon on the summary layout.
     */
    protected int appInterfaceVersion = 0;
    protected ThemeList themeList;
    /**
     * Status string to drawable resource id, used for ribbons only when no theme list is
     * configured.
     */
    protected Bundle ribbonImages;
    protected boolean isAgentRole = false;
    protected boolean hasImageBaseUrl = false;
    protected boolean showRequestShowing = false;

    public PropertyOverlayBuilder(Context context)
    {
        this(context, null);
    }

    /**
     * fieldsKey selects which AppConfig bundle list supplies brand layouts; a null key or one with
     * no value falls back to "mraMapOverlayFieldList".
     */
    public PropertyOverlayBuilder(Context context, String fieldsKey)
    {
        this.context = context;
        this.resources = context.getResources();
        this.ribbonBitmapCache = new HashMap<String, Bitmap>();
        this.fieldFormats = new SparseArray<FieldFormatList>();

        // A missing role reads as "", so only an exact "agent" value sets isAgentRole.
        SharedPreferences settings =
                context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        if (settings != null)
        {
            String role = settings.getString("role", "");
            this.isAgentRole = "agent".equals(role);
        }
        AppConfig appConfig = AppConfig.getInstance();
        this.themeList = appConfig.getThemeList("mraPropertyThemeList");
        this.ribbonImages = appConfig.getBundle("mraMapBalloonRibbonImages");
        this.appInterfaceVersion = appConfig.getInt("mraAppInterfaceVersion");

        // Each layout is inflated once here and reused for every annotation built afterwards.
        this.setOverlayViewResourceId(R.layout.balloon_map_property);
        this.setGroupOverlayViewResourceId(R.layout.balloon_map_property_grouped);
        this.setSummaryOverlayViewResourceId(R.layout.balloon_map_property_summary);

        if (appConfig.hasValue("mraPropertyImageBaseUrl"))
        {
            this.hasImageBaseUrl = true;
        }

        if (fieldsKey == null || !appConfig.hasValue(fieldsKey))
        {
            fieldsKey = "mraMapOverlayFieldList";
        }

        this.showRequestShowing = appConfig.getBoolean("mraShowRequestShowing");

        ArrayList<Bundle> listOptions = appConfig.getBundleList(fieldsKey);
        if (listOptions != null)
        {
            // Must run before initDefaultTextViews: defaults are written only for view ids with no
            // format yet, so this order lets brand layouts override the built-in fields.
            initBrandTextViews(appConfig, listOptions);
        }
        initDefaultTextViews(appConfig);
        initImageViews(appConfig);
    }

    /**
     * Replaces the inflated view; a view returned by an earlier build is no longer the one that
     * later builds update.
     */
    public void setOverlayViewResourceId(int resourceId)
    {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.overlayView = inflater.inflate(resourceId, null);
    }

    public void setGroupOverlayViewResourceId(int resourceId)
    {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.groupOverlayView = inflater.inflate(resourceId, null);
    }

    public void setSummaryOverlayViewResourceId(int resourceId)
    {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.summaryOverlayView = inflater.inflate(resourceId, null);
    }

    /**
     * Each bundle names a view id ("layoutName") and a format list. A bundle without either filter
     * list becomes that id's unconditional format; a bundle with filters becomes a FieldFormatRule
     * appended to the id's rule list. Bundles with a zero id or no format list are ignored.
     */
    protected void initBrandTextViews(AppConfig appConfig, List<Bundle> layoutList)
    {
        OptionList propertyTypes = appConfig.getOptionList("mraPropertyTypeList");
        for (Bundle layoutOptions : layoutList)
        {
            int layoutId = layoutOptions.getInt("layoutName", 0);
            FieldFormatList fieldFormatList = layoutOptions.getParcelable("fieldFormatList");
            if (layoutId != 0 && fieldFormatList != null)
            {
                List<String> statusFilters = layoutOptions.getStringArrayList("propertyStatusList");
                List<String> typeFilters = layoutOptions.getStringArrayList("propertyTypeList");
                if (statusFilters != null || typeFilters != null)
                {
                    FieldFormatRule fieldFormatRule = new FieldFormatRule(fieldFormatList);
                    if (statusFilters != null)
                    {
                        for (String status : statusFilters)
                        {
                            fieldFormatRule.addStatus(status);
                        }
                    }
                    if (typeFilters != null)
                    {
                        for (String type : typeFilters)
                        {
                            // Type names are resolved to option numbers through the property type
                            // list, and names it does not know are dropped without notice.
                            OptionItem option = propertyTypes.getOptionItemByValue(type);
                            if (option != null)
                            {
                                fieldFormatRule.addType(option.getNumber());
                            }
                        }
                    }
                    // If every type name failed to resolve and no status list was given, the rule
                    // carries no filters and is discarded instead of being stored as a rule that
                    // matches everything.
                    if (fieldFormatRule.statusFilters != null
                            || fieldFormatRule.typeFilters != null)
                    {
                        if (this.ruleLists == null)
                        {
                            this.ruleLists = new HashMap<Integer, List<FieldFormatRule>>();
                        }
                        List<FieldFormatRule> ruleList = this.ruleLists.get(layoutId);
                        if (ruleList == null)
                        {
                            ruleList = new ArrayList<FieldFormatRule>(1);
                            this.ruleLists.put(layoutId, ruleList);
                        }
                        ruleList.add(fieldFormatRule);
                    }
                }
                else
                {
                    // put replaces, so with two unfiltered bundles for the same id the later one
                    // wins.
                    this.fieldFormats.put(layoutId, fieldFormatList);
                }
            }
        }
    }

    /**
     * Registers the standard balloon fields; because setOverlayTextView skips ids that already
     * have a format, each call here only fills gaps left by the brand layouts. The four numeric
     * fields get a prefix and a default value, the rest neither.
     */
    protected void initDefaultTextViews(AppConfig appConfig)
    {
        this.addOverlayTextView(OverlayView.STATUS.getResourceName(),
                PropertyField.PROPERTY_STATUS.getName());
        this.addOverlayTextView(OverlayView.PRICE.getResourceName(),
                PropertyField.PRICE.getName());
        this.addOverlayTextView(OverlayView.MLS_NUMBER.getResourceName(),
                PropertyField.MLS.getName());
        this.addOverlayTextView(OverlayView.ADDRESS.getResourceName(),
                PropertyField.ADDRESS.getName());
        this.addOverlayTextView(OverlayView.CITY.getResourceName(), PropertyField.CITY.getName());
        this.addOverlayTextView(OverlayView.STATE.getResourceName(), PropertyField.STATE.getName());
        this.setOverlayTextView(OverlayView.FINISHED_SQUARE_FEET.getResourceName(),
                PropertyField.SQR_FOOTAGE.getName(), "SF: #", "SF: 0");
        this.setOverlayTextView(OverlayView.YEAR_BUILT.getResourceName(),
                PropertyField.YEAR_BUILT.getName(), "YB: #", "YB: 0");
        this.setOverlayTextView(OverlayView.BEDROOMS.getResourceName(),
                PropertyField.BEDROOMS.getName(), "BR: #", "BR: 0");
        this.setOverlayTextView(OverlayView.BATHROOMS.getResourceName(),
                PropertyField.BATHROOMS.getName(), "BA: #.#", "BA: 0");
        // The broker line has three mutually exclusive forms: the broker name alone, the
        // "AgencyName" field with a fixed label, or the broker name after a configurable label.
        if (appConfig.getBoolean("mraShowBroker"))
        {
            if (appConfig.getBoolean("mraBrokerNameOnly"))
            {
                this.setOverlayTextView(OverlayView.REALTOR.getResourceName(),
                        PropertyField.BROKER.getName(), "%s", null);
            }
            else if (appConfig.getBoolean("mraBrokerAgencyOnly"))
            {
                this.setOverlayTextView(OverlayView.REALTOR.getResourceName(), "AgencyName",
                        "Shown by %s", null);
            }
            else
            {
                // A configured label gets " %s" appended, so "Listed by" becomes "Listed by %s"; a
                // missing or empty label gives "Courtesy of %s".
                String brokerReciprocityLabel = appConfig.getString("mraBrokerReciprocityLabel");
                if (brokerReciprocityLabel == null || brokerReciprocityLabel.length() <= 0)
                {
                    brokerReciprocityLabel = "Courtesy of %s";
                }
                else
                {
                    brokerReciprocityLabel = brokerReciprocityLabel + " %s";
                }
                this.setOverlayTextView(OverlayView.REALTOR.getResourceName(),
                        PropertyField.BROKER.getName(), brokerReciprocityLabel, null);
            }
        }
    }

    protected void initImageViews(AppConfig appConfig)
    {
        // The map is recreated here and stays empty unless broker display is enabled, in which
        // case it holds exactly one entry.
        this.imageResourceNames = new HashMap<OverlayView, String[]>();
        if (appConfig.getBoolean("mraShowBroker"))
        {
            this.imageResourceNames.put(OverlayView.BROKER_RECIPROCITY, new String[]
                {
                    "broker_reciprocity", placeholderKey
                });
            this.reciprocityIconId = appConfig.getResourceId("mraBrokerReciprocityIcon");
            this.featuredIconId = appConfig.getResourceId("mraBrokerFeaturedIcon");
        }
    }

    protected void addOverlayTextView(String viewResourceName, String fieldName)
    {
        setOverlayTextView(viewResourceName, fieldName, null, null);
    }

    /**
     * Resolves the view name to an id at runtime and stores a single-field format for it, but does
     * nothing when the id already has a format, which is what keeps brand layouts ahead of the
     * defaults.
     */
    protected void setOverlayTextView(String viewResourceName, String fieldName, String prefix,
            String defValue)
    {
        int viewId = this.resources.getIdentifier(viewResourceName, "id",
                this.context.getPackageName());
        FieldFormatList fieldFormatList = this.fieldFormats.get(viewId, null);
        if (fieldFormatList == null)
        {
            fieldFormatList = new FieldFormatList();
            fieldFormatList.addFieldFormat(fieldName, prefix, defValue, null);
            this.fieldFormats.put(viewId, fieldFormatList);
        }
    }

    public View buildPropertyView(IHomeAnnotation annotation)
    {
        return this.buildPropertyView(annotation, false);
    }

    /**
     * Grouped annotations always use the grouped layout and skip image and button views whatever
     * isSummary says; summary builds skip the button and the photo. The returned view is the
     * shared field instance, not a new view.
     */
    public View buildPropertyView(IHomeAnnotation annotation, boolean isSummary)
    {
        View propertyView;
        if (annotation.isGrouped())
        {
            propertyView = this.groupOverlayView;
            buildGroupedTextViews(propertyView, annotation);
        }
        else
        {
            if (isSummary)
            {
                propertyView = this.summaryOverlayView;
            }
            else
            {
                propertyView = this.overlayView;
            }
            buildTextViews(propertyView, annotation);
            buildImageViews(propertyView, annotation);
            if (!isSummary)
            {
                buildButtonViews(propertyView, annotation);
            }
        }
        if (!isSummary)
        {
            buildPropertyPhotoView(propertyView, annotation);
        }
        return propertyView;
    }

    public void buildTextViews(View propertyView, IHomeAnnotation annotation)
    {
        this.buildTextViews(propertyView, annotation, 0);
    }

    /**
     * A textColor of 0 means keep each view's existing colour, because formatting then goes
     * through the overload that sets no colour.
     */
    public void buildTextViews(View propertyView, IHomeAnnotation annotation, int textColor)
    {
        String status = annotation.getStatus();
        OptionItem propertyType = annotation.getPropertyType();
        int propertyTypeNumber = propertyType != null ? propertyType.getNumber() : 0;
        int statusColor = textColor;
        // For each configured id found as a TextView in this layout, pick the format (first
        // matching rule, else the unconditional one), pick a colour, then render. Ids missing from
        // the layout are skipped, so one table serves all three layouts.
        for (int i = 0; i < this.fieldFormats.size(); i++)
        {
            int viewId = this.fieldFormats.keyAt(i);
            View fieldView = propertyView.findViewById(viewId);
            if (fieldView != null && fieldView instanceof TextView)
            {
                FieldFormatList fieldFormatList = this.fieldFormats.get(viewId);
                if (this.ruleLists != null)
                {
                    List<FieldFormatRule> ruleList = this.ruleLists.get(viewId);
                    if (ruleList != null)
                    {
                        for (FieldFormatRule rule : ruleList)
                        {
                            // A null status matches every status filter, and an annotation without
                            // a property type is tested as type number 0.
                            if (rule.matchesStatus(status) && rule.matchesType(propertyTypeNumber))
                            {
                                fieldFormatList = rule.getFieldFormatList();
                                break;
                            }
                        }
                    }
                }
                // Example: a display status with no theme text colour gives -1, so the "Default"
                // entry is tried, then textColor. A resolved colour equal to 0 is later treated
                // like no colour.
                if (viewId == R.id.status && this.themeList != null)
                {
                    // -1 means no theme color is defined for the status
                    statusColor =
                            this.themeList.getColor(annotation.getDisplayStatus(),
                                    ThemeItem.ColorType.TEXT);
                    if (statusColor == -1)
                    {
                        statusColor =
                                this.themeList.getColor("Default", ThemeItem.ColorType.TEXT);
                    }
                    if (statusColor == -1)
                    {
                        statusColor = textColor;
                    }
                }
                else
                {
                    // Non-status views reset to textColor on each pass so the status colour does
                    // not carry over into later views.
                    statusColor = textColor;
                }
                if (statusColor != 0)
                {
                    formatPropertyTextField(fieldFormatList, (TextView) fieldView, annotation,
                            statusColor);
                }
                else
                {
                    formatPropertyTextField(fieldFormatList, (TextView) fieldView, annotation);
                }
            }
        }
    }

    /**
     * The formatted string is parsed as HTML, so markup in formats or field values is rendered
     * rather than shown literally; the view is made visible even when the text comes out empty.
     */
    protected void formatPropertyTextField(FieldFormatList fieldFormatList, TextView fieldView,
            IHomeAnnotation annotation)
    {
        fieldView.setText(Html.fromHtml(fieldFormatList.format(annotation)));
        fieldView.setVisibility(View.VISIBLE);
    }

    protected void formatPropertyTextField(FieldFormatList fieldFormatList, TextView fieldView,
            IHomeAnnotation annotation, int textColor)
    {
        formatPropertyTextField(fieldFormatList, fieldView, annotation);
        // The price view keeps its layout colour regardless of the status theme.
        if (fieldView.getId() != R.id.price)
        {
            fieldView.setTextColor(textColor);
        }
    }

    /**
     * Reads annotation fields directly instead of using fieldFormats, hiding each view whose text
     * is null or empty. Only the price view is used without a null check, so the grouped layout
     * must contain R.id.price.
     */
    protected void buildGroupedTextViews(View propertyView, IHomeAnnotation annotation)
    {
        TextView valueView = (TextView) propertyView.findViewById(R.id.price);
        String text = annotation.getListingPriceAsString();
        valueView.setText(text);
        valueView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

        valueView = (TextView) propertyView.findViewById(R.id.address_line);
        if (valueView != null)
        {
            text = annotation.getAddress();
            valueView.setText(text);
            valueView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }

        valueView = (TextView) propertyView.findViewById(R.id.status);
        if (valueView != null)
        {
            text = annotation.getDisplayStatus();
            valueView.setText(text);
            valueView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }

        valueView = (TextView) propertyView.findViewById(R.id.city);
        if (valueView != null)
        {
            text = annotation.getCity();
            valueView.setText(text);
            valueView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }

        valueView = (TextView) propertyView.findViewById(R.id.neighborhood);
        if (valueView != null)
        {
            text = annotation.getNeighborhood();
            valueView.setText(text);
            valueView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }

        valueView = (TextView) propertyView.findViewById(R.id.details);
        if (valueView != null)
        {
            text = annotation.getDetails();
            valueView.setText(text);
            valueView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    public void buildImageViews(View propertyView, IHomeAnnotation annotation)
    {
        Set<OverlayView> imageIds = this.imageResourceNames.keySet();
        for (OverlayView imageId : imageIds)
        {
            String[] imageFields = this.imageResourceNames.get(imageId);
            int viewId = resources.getIdentifier(imageFields[0], "id",
                    this.context.getPackageName());
            ImageView imageView = (ImageView) propertyView.findViewById(viewId);
            if (imageView != null)
            {
                // First matching case wins: with MLS switching and a WebImage the icon loads from
                // a URL; for the agent role it is hidden but keeps its space; otherwise the
                // featured icon for featured listings, then the configured reciprocity icon, then
                // the built-in drawable.
                if (imageId == OverlayView.BROKER_RECIPROCITY)
                {
                    if (AppConfig.getInstance().getBoolean("mraMlsSwitchingEnabled")
                            && imageView instanceof WebImage)
                    {
                        WebImage reciprocityImage = (WebImage) imageView;
                        reciprocityImage.setImageUrl(
                                MlsManager.getInstance().getBrokerReciprocityImageUrl());
                        imageView.setVisibility(View.VISIBLE);
                    }
                    else if (this.isAgentRole)
                    {
                        imageView.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        if (this.featuredIconId != 0 && annotation.isFeatured())
                        {
                            imageView.setImageResource(this.featuredIconId);
                        }
                        else if (this.reciprocityIconId != 0)
                        {
                            imageView.setImageResource(this.reciprocityIconId);
                        }
                        else
                        {
                            imageView.setImageResource(R.drawable.br);
                        }
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Called for every entry even when the layout lacks the view, so overriding hooks can
            // receive a null imageView.
            handleImageSpecialCases(imageId, imageView, annotation);
        }
        // The identity comparison with summaryOverlayView limits the home icon to builds of the
        // summary layout.
        if (propertyView != null && this.appInterfaceVersion == 2
                && propertyView == this.summaryOverlayView)
        {
            ImageView icon = (ImageView) propertyView.findViewById(R.id.home_icon);
            if (icon != null)
            {
                if (this.themeList != null)
                {
                    int color = annotation.getMarkerBackgroundColor(ThemeItem.ColorType.RIBBON);
                    // A transparent ribbon colour leaves the icon unchanged, so on this reused
                    // view it keeps whatever image the previous build set.
                    if (color != Color.TRANSPARENT)
                    {
                        Bitmap bm =
                                createRibbonBitmap(R.drawable.ribbon_small_empty,
                                        annotation.getLabelText(), color);
                        icon.setImageBitmap(bm);
                    }
                }
                else if (this.ribbonImages != null)
                {
                    // Bundle.getInt returns 0 for a missing key, so a status without a mapped
                    // drawable leaves the icon unchanged.
                    int imageId = this.ribbonImages.getInt(annotation.getStatus());
                    if (imageId != 0)
                    {
                        icon.setImageResource(imageId);
                    }
                }
            }
        }
    }

    /**
     * Same selection as the summary home icon but with the full-size ribbon art and the view with
     * id ribbon; theme colours take priority over the status-to-drawable bundle.
     */
    public void buildRibbonViews(View propertyView, IHomeAnnotation annotation)
    {
        ImageView ribbon = (ImageView) propertyView.findViewById(R.id.ribbon);
        if (ribbon != null)
        {
            String status = annotation.getStatus();
            if (this.themeList != null)
            {
                int color = annotation.getMarkerBackgroundColor(ThemeItem.ColorType.RIBBON);
                if (color != Color.TRANSPARENT)
                {
                    Bitmap bm =
                            createRibbonBitmap(R.drawable.ribbon_empty, annotation.getLabelText(),
                                    color);
                    ribbon.setImageBitmap(bm);
                }
            }
            else if (this.ribbonImages != null)
            {
                int ribbonImage = this.ribbonImages.getInt(status);
                if (ribbonImage != 0)
                {
                    ribbon.setImageResource(ribbonImage);
                }
            }
        }
    }

    /**
     * The thumbnail id may hold either a single WebImage or a WebImagePager; any other view type
     * is left untouched.
     */
    protected void buildPropertyPhotoView(View propertyView, IHomeAnnotation annotation)
    {
        View photoView = propertyView.findViewById(R.id.property_thumb);
        if (photoView instanceof WebImage)
        {
            String photoUrl = annotation.getImageUrl();
            if (photoUrl != null && photoUrl.length() > 0)
            {
                ((WebImage) photoView).setImageUrl(photoUrl);
            }
            else
            {
                ((WebImage) photoView).setImageResource(R.drawable.no_photo);
            }
        }
        else if (photoView instanceof WebImagePager)
        {
            ((WebImagePager) photoView).clearImages();
            // The pager was cleared just above because it belongs to a reused layout and would
            // otherwise keep the previous annotation's photos; with a count of 0 it shows only the
            // placeholder.
            int imageCount = annotation.getImageCount();
            if (imageCount == 0)
            {
                ((WebImagePager) photoView).setImageResource(R.drawable.no_photo);
            }
            else
            {
                // Without an image base URL only the annotation's single image URL is loaded and
                // the count overlay is turned off, even when imageCount is above 1.
                if (!this.hasImageBaseUrl)
                {
                    ((WebImagePager) photoView).addImageUrl(annotation.getImageUrl());
                    ((WebImagePager) photoView).setImageCountOverlayEnabled(false);
                }
                else
                {
                    for (int i = 0; i < imageCount; i++)
                    {
                        // URLs are requested for the pager's current size in pixels; null URLs are
                        // skipped, so the pager can end up with fewer images than imageCount.
                        String photoUrl =
                                annotation.getImageUrl(photoView.getWidth(), photoView.getHeight(),
                                        i, false);
                        if (photoUrl != null)
                        {
                            ((WebImagePager) photoView).addImageUrl(photoUrl);
                        }
                    }
                    ((WebImagePager) photoView).setImageCountOverlayEnabled(true);
                }
            }
        }
    }

    protected void buildButtonViews(View propertyView, final IHomeAnnotation annotation)
    {
        final String showingUrl = annotation.getRequestAShowingUrl();
        ImageView buttonView = (ImageView) propertyView.findViewById(R.id.request_showing);
        if (buttonView != null)
        {
            // Hidden when the feature flag is off or the URL is null or empty; otherwise a fresh
            // listener replaces the one left by the previous annotation.
            if (!this.showRequestShowing || showingUrl == null || showingUrl.length() <= 0)
            {
                buttonView.setVisibility(View.GONE);
            }
            else
            {
                buttonView.setVisibility(View.VISIBLE);
                buttonView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(context, WebPropertyActivity.class);
                        intent.putExtra("com.aldevex.URL", showingUrl);
                        // The annotation is cast to Parcelable only when clicked, so an
                        // IHomeAnnotation implementation that is not Parcelable throws
                        // ClassCastException at that point.
                        intent.putExtra("com.aldevex.ANNOTATION", (Parcelable) annotation);
                        context.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Runs once per image entry after the built-in handling in buildImageViews, so an override can
     * replace what was set there.
     */
    protected void handleImageSpecialCases(OverlayView imageId, View imageView,
            IHomeAnnotation annotation)
    {
        // Hook for subclasses to handle special image views.
    }

    /**
     * Tints the ribbon art with the colour and writes the label in bold white, rotated so it runs
     * along the ribbon's height.
     */
    private Bitmap createRibbonBitmap(int ribbonBase, String label, int color)
    {
        if (label == null)
        {
            label = "";
        }
        else
        {
            label = label.toUpperCase();
        }
        // Cached bitmaps are keyed by the ribbon art, the upper-cased label and the tint colour, so
        // "sold" and "SOLD" in the same colour share one bitmap. The same Bitmap instance is handed
        // to every caller. Entries are only ever added, never removed.
        String key = ribbonBase + "|" + label + "|" + color;
        Bitmap bitmap = ribbonBitmapCache.get(key);
        if (bitmap == null)
        {
            Resources resources = context.getResources();
            float scale = resources.getDisplayMetrics().density;
            bitmap = BitmapFactory.decodeResource(resources, ribbonBase);
            android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
            // set default bitmap config if none
            if (bitmapConfig == null)
            {
                bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
            }
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one
            bitmap = bitmap.copy(bitmapConfig, true);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Drawing the bitmap onto its own canvas through a MULTIPLY filter tints it in place:
            // white areas take on the colour and dark areas stay dark.
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            canvas.save();
            paint.setColorFilter(null);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setColor(Color.rgb(255, 255, 255));

            // text size in pixels
            Rect textBounds =
                    setTextSizeForWidth(paint, bitmap.getHeight() - (18.0f * scale), label);
            // x and y centre the text in unrotated coordinates; rotating 270 degrees about the
            // canvas centre then keeps it centred while turning it to read bottom to top.
            int x = (bitmap.getWidth() - textBounds.width()) / 2;
            int y = (bitmap.getHeight() + textBounds.height()) / 2;
            canvas.save();
            // The full-size ribbon's label is moved up by 4 dp before rotating; the small ribbon's
            // label is not moved.
            canvas.translate(0, ribbonBase == R.drawable.ribbon_small_empty ? 0 : -(4.0f * scale));
            canvas.rotate(270.0f, canvas.getWidth() / 2, canvas.getHeight() / 2);
            canvas.drawText(label, x, y, paint);
            canvas.restore();
            canvas.restore();

            ribbonBitmapCache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Sets the paint size so the text fits desiredWidth but never grows past 24. Example: a label
     * measuring 200 px at size 24 with a 164 px budget gives 24 * 164 / 200 = 19.68; one measuring
     * 100 px gives 39.36, above 24, so 24 is kept. A non-empty label measuring zero width gives an
     * infinite float and also keeps 24.
     */
    private static Rect setTextSizeForWidth(Paint paint, float desiredWidth, String text)
    {
        // Measure the text at a fixed test size first.
        paint.setTextSize(24.0f);

        Rect textBounds = new Rect();
        if (!TextUtils.isEmpty(text))
        {
            paint.getTextBounds(text, 0, text.length(), textBounds);

            // Calculate the desired size as a proportion of our testTextSize.
            float desiredTextSize = 24.0f * desiredWidth / textBounds.width();
            if (desiredTextSize < 24.0f)
            {
                paint.setTextSize(desiredTextSize);
            }
        }
        else
        {
            paint.setTextSize(24.0f);
        }

        // Re-measures at the final size for the caller's centring; text must not be null because
        // length() is called here unconditionally, which is why the caller turns a null label into
        // "".
        paint.getTextBounds(text, 0, text.length(), textBounds);

        return textBounds;
    }

    /**
     * A format list with optional status and type constraints; a null constraint list matches
     * everything, and both constraints must match for the rule to apply.
     */
    protected static class FieldFormatRule
    {
        private FieldFormatList fieldFormatList;
        private List<String> statusFilters = null;
        private List<Integer> typeFilters = null;

        public FieldFormatRule(FieldFormatList fieldFormatList)
        {
            this.fieldFormatList = fieldFormatList;
        }

        public void addStatus(String statusValue)
        {
            if (this.statusFilters == null)
            {
                this.statusFilters = new ArrayList<String>(1);
            }
            // Stored lower-cased so matchesStatus can compare against the lower-cased annotation
            // status, making matching case-insensitive.
            this.statusFilters.add(statusValue.toLowerCase());
        }

        public boolean matchesStatus(String propertyStatus)
        {
            return (this.statusFilters == null || propertyStatus == null) ? true
                    : this.statusFilters.contains(propertyStatus.toLowerCase());
        }

        public void addType(int typeValue)
        {
            if (this.typeFilters == null)
            {
                this.typeFilters = new ArrayList<Integer>(1);
            }
            this.typeFilters.add(Integer.valueOf(typeValue));
        }

        /**
         * Exact comparison of the option number; an annotation without a type arrives as 0 and
         * matches only rules without type filters or ones that contain 0.
         */
        public boolean matchesType(int propertyTypeNumber)
        {
            return (this.typeFilters == null) ? true : this.typeFilters.contains(Integer
                    .valueOf(propertyTypeNumber));
        }

        public FieldFormatList getFieldFormatList()
        {
            return this.fieldFormatList;
        }
    }
}
