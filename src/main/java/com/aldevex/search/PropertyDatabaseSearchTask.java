package com.aldevex.search;

import android.os.AsyncTask;
import android.util.Log;

import com.aldevex.FilterCriteria;
import com.aldevex.config.AppConfig;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.favorites.FavoritesSettings;
import com.aldevex.http.PartialIdQuery;
import com.aldevex.util.PartialIdList;
import com.aldevex.util.SearchListener;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of property search in the background by querying the internal property database.
 * If additional information is necessary to filter by, retrieve the remaining info from the
 * server and associate it with the home annotation and filter by that info.
 * 
 */
public class PropertyDatabaseSearchTask extends AsyncTask<FilterCriteria, Void, List<IHomeAnnotation>> implements SearchListener {

  private static final String TAG = PropertyDatabaseSearchTask.class.getSimpleName();

  private PropertyQueryListener queryListener;
  private Exception  searchError;
  /**
   * Set by either search stage when its limit is reached, and read in onPostExecute.
   */
  private boolean    tooManyResults;

  protected PropertyDatabase database;
  protected FilterCriteria   criteria;

  // the search region details
  protected CoordinateRegion locationSearchRegion;
  protected double minLatitude;
  protected double minLongitude;
  protected double maxLatitude;
  protected double maxLongitude;

  // filter criteria details from the database
  private SimpleDateFormat dateFormat           = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
  /**
   * The limit on partial matches in the block scan; one more match than this sets tooManyResults.
   */
  private int              maxPartialResults    = 400;
  private int              maxSearchResults     = SearchDefaults.getMaxSearchResults();
  protected ArrayList<Integer> propertyStatuses;
  protected ArrayList<Integer> propertyTypes;
  /**
   * Bucket indexes for the block scan; -1 means that bound is open.
   */
  protected int            minPriceIndex        = -1;
  protected int            maxPriceIndex        = -1;
  protected int            minSqFootageIndex    = -1;
  protected int            maxSqFootageIndex    = -1;
  protected int            minYearBuiltIndex    = -1;
  protected int            maxYearBuiltIndex    = -1;
  protected int            bedroomsIndex        = -1;
  protected int            bathroomsIndex       = -1;
  /**
   * Exact bounds for the annotation checks; MIN_VALUE and MAX_VALUE mean no bound.
   */
  protected int            minPrice             = Integer.MIN_VALUE;
  protected int            maxPrice             = Integer.MAX_VALUE;
  protected int            minSqFootage         = Integer.MIN_VALUE;
  protected int            maxSqFootage         = Integer.MAX_VALUE;
  protected int            minYearBuilt         = Integer.MIN_VALUE;
  protected int            maxYearBuilt         = Integer.MAX_VALUE;
  protected int            minBedrooms          = Integer.MIN_VALUE;
  protected int            minBathrooms         = Integer.MIN_VALUE;
  protected boolean        includeContingency   = false;
  /**
   * A value of -1 means no filter; 1 requires the flag bit to be set.
   */
  protected int            foreclosedFilter     = -1;
  protected int            featuredOnlyFilter   = -1;
  protected int            openHouseFilter      = -1;
  /**
   * The cutoff for listing dates; a negative value means no listing date filter.
   */
  protected long           listingDateMillis    = -1;
  protected int[]          mlsIds;
  protected long           openHouseBeginMillis = -1;
  protected long           openHouseEndMillis   = -1;
  protected HomeOptions.OpenHouseType openHouseType = HomeOptions.OpenHouseType.BOTH;
  protected Set<String> extraBooleanFieldNames;
  protected Set<String> extraDateFieldNames;
  protected Set<String> extraRangeFieldNames;
  protected Map<String, Map<String, List<String>>> extraOptionValues;

  protected PropertyDatabaseSearchTask() {
    super();
  }

  /**
   * Looks up a class named after the app package plus ".search.PropertyDatabaseSearchTask", so an
   * app can supply its own subclass. That subclass needs a public no-argument constructor, because
   * getConstructor() finds only public ones. Any failure, including a missing class or a failed
   * cast, falls back to this base class.
   */
  public static PropertyDatabaseSearchTask getInstance(PropertyDatabase database) {
    AppConfig config = AppConfig.getInstance();
    PropertyDatabaseSearchTask task;
    try {
      StringBuilder builder = new StringBuilder(256);
      builder.append(config.getPackageName());
      builder.append(".search.PropertyDatabaseSearchTask");
      Class<?> clazz = Class.forName(builder.toString());
      task = (PropertyDatabaseSearchTask) clazz.getConstructor().newInstance();
    }
    catch (Exception e) {
      task = new PropertyDatabaseSearchTask();
    }
    task.database = database;

    if (config.isEnabled("mraEnableZoomLevelEnhancements")) {
      // With zoom level enhancements on, the detailed limit equals the partial limit (400 by
      // default).
      task.maxSearchResults = task.maxPartialResults;
    }

    return task;
  }

  public void setQueryListener(PropertyQueryListener queryListener) {
    this.queryListener = queryListener;
  }

  public int getMaxSearchResults() {
    return maxSearchResults;
  }

  public void setMaxSearchResults(int maxSearchResults) {
    this.maxSearchResults = maxSearchResults;
  }

  protected int getMaxPartialResults() {
    return maxPartialResults;
  }

  protected void setMaxPartialResults(int maxPartialResults) {
    this.maxPartialResults = maxPartialResults;
  }

  @Override
  protected List<IHomeAnnotation> doInBackground(FilterCriteria... filterCriteria) {
    List<IHomeAnnotation> resultList = null;
    // Only the first criteria object is used.
    criteria = filterCriteria[0];

    try {
      // IMPORTANT NOTE: we're running a background thread here, so obtain a lock on the database,
      // to prevent any issues that may arise related to simultaneous opening and closing of the
      // PropertyDatabase. Underlying methods should have synchronized blocks for this very reason.
      synchronized (database) {
        // The database is opened under the lock, and the lock is held for the whole search,
        // including the server query. Other code synchronizing on the same database waits until
        // the search finishes.
        if (!database.isOpen()) {
          database.open();
        }

        FilterCriteria preFilteredCriteria = preProcessFilterCriteria(criteria);

        // set up basic search locations and filter criteria
        setupSearchParameters(preFilteredCriteria);

        // get the partial information from the database
        PartialIdList partialIdList = searchPartialPropertyData(preFilteredCriteria);
        // When the partial scan hits its limit, resultList stays null, and onPostExecute reports
        // too many results before it would touch the list.
        if (!isCancelled() && !tooManyResults) {
          if (partialIdList != null && partialIdList.size() > 0) {
            resultList = new ArrayList<IHomeAnnotation>(partialIdList.size());
            PartialIdList idListToQueryFromServer = new PartialIdList(partialIdList.size());

            for (int index = 0; index < partialIdList.size() && !isCancelled(); index++) {
              int partialId = partialIdList.get(index);
              IHomeAnnotation annotation = database.getAnnotation(partialId);
              if (annotation != null) {
                resultList.add(annotation);
              }
              else {
                idListToQueryFromServer.add(partialId);
              }
            }

            // Annotations missing from the local store are fetched from the server in one query
            // and appended after the local ones. The result order therefore does not follow the
            // partial id order.
            if (idListToQueryFromServer.size() > 0 && !isCancelled()) {
              List<IHomeAnnotation> queriedList = queryPartialIdsFromServer(idListToQueryFromServer);
              if (queriedList != null) {
                resultList.addAll(queriedList);
              }
            }

            // complete the post-processing of the list using the detailed property information
            if (!isCancelled()) {
              // Every annotation, including the ones just fetched, gets the exact checks, because
              // the partial scan compared only coarse buckets.
              resultList = searchDetailedPropertyData(preFilteredCriteria, resultList);
            }

            if (!isCancelled() && !tooManyResults && queryListener != null) {
              // The listener receives the original criteria, not the pre-processed ones, and may
              // return a replacement list.
              resultList = queryListener.onProcessPropertySearchResults(criteria, resultList, resultList.size());
            }
          }
          else {
            // An empty list is used rather than null, because onPostExecute calls size() on the
            // result when there is no error and no overflow.
            resultList = new ArrayList<IHomeAnnotation>(0);
          }
        }
      }

    } catch (Exception e) {
      Log.e(TAG, "Error in searching for properties", e);
      searchError = e;
      // A null result marks failure; onPostExecute checks searchError before anything else.
      resultList = null;
    }

    return resultList;
  }

  @Override
  protected void onCancelled() {
    // AsyncTask calls this instead of onPostExecute once the task is cancelled. criteria is
    // assigned only in doInBackground, so it is null if the task was cancelled before that
    // started.
    if (queryListener != null) {
      queryListener.onPropertySearchCancelled(criteria);
    }
  }

  @Override
  protected void onPostExecute(List<IHomeAnnotation> completeAnnotationList) {
    if (queryListener != null) {
      // An error takes precedence over too many results, and the list is used only when neither is
      // set.
      if (searchError != null) {
        queryListener.onPropertySearchError(criteria, searchError);
      }
      else if (tooManyResults) {
        queryListener.onTooManyPropertySearchResults(criteria);
      }
      else {
        queryListener.onPropertySearchCompleted(criteria, completeAnnotationList, completeAnnotationList.size());
      }
    }
  }

  protected void setupSearchParameters(FilterCriteria criteria) {
    // retrieve the base location search
    locationSearchRegion = criteria.getLocationSearchRegion();
    minLatitude = locationSearchRegion.getMinLatitude();
    minLongitude = locationSearchRegion.getMinLongitude();
    maxLatitude = locationSearchRegion.getMaxLatitude();
    maxLongitude = locationSearchRegion.getMaxLongitude();

    // intersect the base location search with the region defined by the map polygon list
    List<CoordinateRegionPolygon> mapPolygonRegions = criteria.getMapPolygonRegions();

    if (mapPolygonRegions != null && !mapPolygonRegions.isEmpty()) {
      // construct a LocationSearch from the region defined by the polygon list,
      // then intersect the maximum coordinates of the base locationSearch with that
      // of the polygon search as well, to define the smallest possible intersection

      boolean firstResult = true;
      // The first polygon seeds all four bounds. After that each bound only widens, giving the
      // bounding box of all polygons.
      double minRegionLat = 0.0;
      double maxRegionLat = 0.0;
      double minRegionLon = 0.0;
      double maxRegionLon = 0.0;
      for (CoordinateRegionPolygon region : mapPolygonRegions) {
        if (firstResult || region.getMinLatitude() < minRegionLat) {
          minRegionLat = region.getMinLatitude();
        }

        if (firstResult || region.getMaxLatitude() > maxRegionLat) {
          maxRegionLat = region.getMaxLatitude();
        }

        if (firstResult || region.getMinLongitude() < minRegionLon) {
          minRegionLon = region.getMinLongitude();
        }

        if (firstResult || region.getMaxLongitude() > maxRegionLon) {
          maxRegionLon = region.getMaxLongitude();
        }

        firstResult = false;
      }

      // we now have a bounding region mapping to the polygon list, modify the minimum and maximum
      // search coordinates to find the smallest possible region within the intersection of the two
      minLatitude = Math.max(minLatitude, minRegionLat);
      maxLatitude = Math.min(maxLatitude, maxRegionLat);
      minLongitude = Math.max(minLongitude, minRegionLon);
      maxLongitude = Math.min(maxLongitude, maxRegionLon);

      // The narrowed region replaces the base one for the block lookup. For example, a base
      // latitude range of 40 to 42 with polygons spanning 41 to 43 narrows to 41 to 42. If the two
      // do not overlap, min ends above max, and every annotation fails the later range checks.
      locationSearchRegion = new CoordinateRegionMinMax(minLatitude, minLongitude, maxLatitude, maxLongitude);
    }

    // build the status list using the property statuses that are within the custom list
    propertyStatuses = getPartialDbPropertyStatuses(criteria);

    // build the property type list using only ones that are in both the filter and custom lists
    propertyTypes = getPartialDbPropertyTypes(criteria);

    // determine the foreclosed filter value
    foreclosedFilter = getPartialDbForeclosedValue(criteria);

    // determine the featured filter value
    if (criteria.isFeaturedOnly()) {
      featuredOnlyFilter = 1;
    }

    // determine the contingency filter value
    includeContingency = criteria.getBooleanValue(PropertyField.CONTINGENCY);

    // get the price ranges
    RangeValue range = criteria.getRangeValue(PropertyField.PRICE);
    // Rent ranges are used only when no price range is given. Both go through the same price
    // fields and the same PRICE_INDEX buckets.
    if (range == null) {
      range = criteria.getRangeValue(PropertyField.RENT);
    }
    if (range != null) {
      minPrice = range.getIntMinValue();
      if (minPrice != Integer.MIN_VALUE) {
        // The exact bound is mapped to a bucket index for the block scan and also kept for the
        // exact check on the annotation. The sentinel values mean no bound and leave the index at
        // -1.
        minPriceIndex = PropertyDatabase.PRICE_INDEX.indexOf(minPrice);
      }
      
      maxPrice = range.getIntMaxValue();
      if (maxPrice != Integer.MAX_VALUE) {
        maxPriceIndex = PropertyDatabase.PRICE_INDEX.indexOf(maxPrice);
      }
    }

    // get the square footage ranges
    range = criteria.getRangeValue(PropertyField.SQR_FOOTAGE);
    if (range != null) {
      minSqFootage = range.getIntMinValue();
      if (minSqFootage != Integer.MIN_VALUE) {
        minSqFootageIndex = PropertyDatabase.SQR_FOOTAGE_INDEX.indexOf(minSqFootage);
      }
      
      maxSqFootage = range.getIntMaxValue();
      if (maxSqFootage != Integer.MAX_VALUE) {
        maxSqFootageIndex = PropertyDatabase.SQR_FOOTAGE_INDEX.indexOf(maxSqFootage);
      }
    }

    // get the year built ranges
    range = criteria.getRangeValue(PropertyField.YEAR_BUILT);
    if (range != null) {
      minYearBuilt = range.getIntMinValue();
      if (minYearBuilt != Integer.MIN_VALUE) {
        minYearBuiltIndex = PropertyDatabase.YEAR_BUILT_INDEX.indexOf(minYearBuilt);
      }
      
      maxYearBuilt = range.getIntMaxValue();
      if (maxYearBuilt != Integer.MAX_VALUE) {
        maxYearBuiltIndex = PropertyDatabase.YEAR_BUILT_INDEX.indexOf(maxYearBuilt);
      }
    }

    // get the bedrooms range
    range = criteria.getRangeValue(PropertyField.BEDROOMS);
    if (range != null) {
      minBedrooms = range.getIntMinValue();
      if (minBedrooms != Integer.MIN_VALUE) {
        bedroomsIndex = PropertyDatabase.BEDROOMS_INDEX.indexOf(minBedrooms);
      }
    }

    // get the bathrooms range
    range = criteria.getRangeValue(PropertyField.BATHROOMS);
    if (range != null) {
      minBathrooms = range.getIntMinValue();
      if (minBathrooms != Integer.MIN_VALUE) {
        bathroomsIndex = PropertyDatabase.BATHROOMS_INDEX.indexOf(minBathrooms);
      }
    }

    // get the open house ranges
    if (database.hasOpenHouseData() && criteria.isOpenHousesOnly()) {
      openHouseFilter = 1;
      openHouseBeginMillis = criteria.getDateMilliseconds(PropertyField.OPEN_HOUSE_BEGIN_DATE);
      // One day (86,400,000 ms) is added so the end date covers its whole day. checkOpenHouses
      // uses a strict upper bound, and an open house dated on the end day parses to that day's
      // midnight.
      openHouseEndMillis = criteria.getDateMilliseconds(PropertyField.OPEN_HOUSE_END_DATE) + 86400000L;
      openHouseType = criteria.getOpenHouseType();
    }

    // use the first listing date option (a number of days back) for the date filtering
    OptionItem listingDate = criteria.getFirstOptionValue(PropertyField.LISTING_DATE);
    if (listingDate != null) {
      int days = listingDate.getIntValue();
      // The long literal keeps the multiplication in long arithmetic. For example, 30 days is
      // 2,592,000,000 ms, which is beyond the int range.
      listingDateMillis = System.currentTimeMillis() - days * 86400000L;
    }
    else {
      // Without a days option, an explicit listing date is used. The filter applies only when this
      // value is zero or more.
      listingDateMillis = criteria.getDateMilliseconds(PropertyField.LISTING_DATE);
    }

    // pull out the MLS id values to filter for
    List<OptionItem> mlsIdValues = criteria.getOptionValues(PropertyField.MLS_ID);
    if (mlsIdValues != null && !mlsIdValues.isEmpty()) {
      mlsIds = new int[mlsIdValues.size()];
      for (int index = 0; index < mlsIdValues.size(); index++) {
        try {
          mlsIds[index] = Integer.parseInt(mlsIdValues.get(index).getValue());
        } catch (NumberFormatException e) {
          // An unparseable MLS id becomes -1, which matches only an annotation whose MLS id is -1.
          mlsIds[index] = -1;
        }
      }
    }

    // pull out the extra fields to check for
    extraBooleanFieldNames = criteria.getExtraBooleanFieldNames();
    extraDateFieldNames = criteria.getExtraDateFieldNames();
    extraRangeFieldNames = criteria.getExtraRangeFieldNames();

    // build a hashmap containing all the extra search option values, formatted by field name, then
    // by key, then a list of values underneath that.
    extraOptionValues = getExtraSearchOptionValues(criteria);
  }

  private PartialIdList searchPartialPropertyData(FilterCriteria criteria) throws IOException {
    PartialIdList normalList = new PartialIdList();
    // Floor is used rather than a cast so that negative coordinates land on the cell whose minimum
    // corner holds them. For example, -74.3 becomes -75, which matches a block whose minimum
    // longitude is -75.
    int minLatInt = (int) Math.floor(minLatitude);
    int minLonInt = (int) Math.floor(minLongitude);
    int maxLatInt = (int) Math.floor(maxLatitude);
    int maxLonInt = (int) Math.floor(maxLongitude);
    List<CoordinateRegionPolygon> polygonList = criteria.getMapPolygonRegions();
    int count = 0;

    Integer[] ids = database.getBlockIds(locationSearchRegion);
    for (int index = 0; index < ids.length && !isCancelled(); index++) {
      int blockId = ids[index].intValue();
      byte[] blockData = database.getBlockData(blockId);

      // The low 16 bits of a block id name a one-degree cell. The quotient by 360 is the latitude
      // row and the remainder is the longitude column. For example, 46905 gives 46905 / 360 = 130,
      // so latitude is 130 - 90 = 40; and 46905 % 360 = 105, so longitude is 105 - 180 = -75.
      int blockMinLat = blockId & 0x0000FFFF;
      blockMinLat = blockMinLat / 360;
      blockMinLat -= 90;

      int blockMinLon = (blockId & 0x0000FFFF) % 360;
      blockMinLon -= 180;

      // The block holds its record count as a short at offset 4. One 3-byte record index per
      // record follows, starting at offset 6.
      int recordCount = ByteArrayReader.readShort(blockData, 4);

      // Only blocks on the edge of the search rectangle need an in-block code comparison. A code
      // of -1 leaves that side open, because on that side the whole block lies inside the search.
      int inBlockMinLatCode = -1;
      if (blockMinLat == minLatInt) {
        inBlockMinLatCode = PropertyDatabase.toCoordinateCode(minLatitude);
      }

      int inBlockMaxLatCode = -1;
      if (blockMinLat == maxLatInt) {
        inBlockMaxLatCode = PropertyDatabase.toCoordinateCode(maxLatitude);
      }

      int inBlockMinLonCode = -1;
      if (blockMinLon == minLonInt) {
        inBlockMinLonCode = PropertyDatabase.toCoordinateCode(minLongitude);
      }

      int inBlockMaxLonCode = -1;
      if (blockMinLon == maxLonInt) {
        inBlockMaxLonCode = PropertyDatabase.toCoordinateCode(maxLongitude);
      }

      for (int i = 0; i < recordCount && !isCancelled(); i++) {
        int recordIndex = ByteArrayReader.readInt24(blockData, i * 3 + 6);
        // Records are 14 bytes each and are stored in data chunks of 14000 bytes, so each chunk
        // holds 1000 records. For example, record 2503 starts at byte 35042, which is chunk 2 at
        // offset 7042.
        int recordPositionIndex = recordIndex * 14;
        int dataIndex = recordPositionIndex / 14000;
        int bytePosition = recordPositionIndex % 14000;

        byte[] data = database.getRecordData(dataIndex);

        // Within a 14-byte record, the partial id is the 3 bytes at offset 0. The latitude and
        // longitude codes are shorts at offsets 7 and 9, and the packed filter fields are the 3
        // bytes at offset 11.
        int partialId = ByteArrayReader.readInt24(data, (bytePosition + 0));
        int propertyLatitudeCode = ByteArrayReader.readShort(data, (bytePosition + 7));
        int propertyLongitudeCode = ByteArrayReader.readShort(data, (bytePosition + 9));
        int dataFields = ByteArrayReader.readInt24(data, (bytePosition + 11));

        // check if the property latitude and longitude code fall within the min and max lat/lon
        // codes for the block
        if ((inBlockMinLatCode == -1 || propertyLatitudeCode >= inBlockMinLatCode)
            && (inBlockMaxLatCode == -1 || inBlockMaxLatCode >= propertyLatitudeCode)
            && (inBlockMinLonCode == -1 || propertyLongitudeCode >= inBlockMinLonCode)
            && (inBlockMaxLonCode == -1 || inBlockMaxLonCode >= propertyLongitudeCode)) {

          // normally, check each of the property attributes in the partial dataFields to determine
          // if it should be in the result set. In some cases, however, we're forcing the inclusion
          // of a particular entry in the finished normalList, bypassing everything else here.
          if (forceIncludePartialId(criteria, partialId, dataFields)) {
            // include this item in the normalList!
          }
          else {
            // determine if this property passes through the open house filter
            if (database.hasOpenHouseData()) {
              // check if the open house dates fit within the filter bounds
              int openHouse = (dataFields >> 0) & 0x1;
              // The packed fields are read from the lowest bit up, and each consumed flag is
              // shifted out. These checks must therefore follow the stored order: the open house
              // bit (only when the database has open house data), the foreclosed bit, the status
              // bits, the featured bit (only with featured data), then the fixed layout below.
              if (openHouseFilter == -1 || openHouseFilter == openHouse) {
                dataFields = dataFields >> 1;
              }
              else {
                continue;
              }
            }

            if (foreclosedFilter == -1) {
              // The foreclosed bit is always present, so it is shifted out even when no foreclosed
              // filter applies. Skipping this shift would misread every later field.
              dataFields = dataFields >> 1;
            }
            else {
              int foreclosed = (dataFields >> 0) & 0x1;
              if (foreclosedFilter == foreclosed) {
                dataFields = dataFields >> 1;
              }
              else {
                continue;
              }
            }

            // determine if the property status is in the filter list
            int propertyStatus = dataFields & ((1 << database.getPropertyStatusBits()) - 1);
            // The status width comes from the database, so a change in the number of status bits
            // moves every later field.
            dataFields = dataFields >> database.getPropertyStatusBits();
            if (propertyStatuses == null || propertyStatuses.contains(propertyStatus)) {
              // property status is within the filter list.
            }
            else {
              continue;
            }

            // determine if the featured value fits within the filter list
            if (database.hasFeaturedData()) {
              int featured = (dataFields >> 0) & 0x1;
              if (featuredOnlyFilter == -1 || featuredOnlyFilter == featured) {
                dataFields = dataFields >> 1;
              }
              else {
                continue;
              }
            }

            // determine if the property type fits within the filter list
            int propertyTypeIndex = (dataFields >> 6) & 0x7;
            // After the flags, the remaining bits hold year built at bits 0-2, square footage at
            // 3-5, property type at 6-8, bathrooms at 9-10, bedrooms at 11-12 and price at 13-15.
            // Property type has only 3 bits, so only type numbers 0 to 7 can match.
            if (propertyTypes == null || propertyTypes.contains(propertyTypeIndex)) {
              // property type is within the filter list
            }
            else {
              continue;
            }

            // determine if the price is within the given price filter range
            int priceTypeIndex = (dataFields >> 13) & 0x7;
            // Bucket indexes compare inclusively, and -1 on either bound leaves that bound open.
            // The exact price is checked again against the annotation in
            // searchDetailedPropertyData.
            if ((minPriceIndex == -1 || priceTypeIndex >= minPriceIndex)
                && (maxPriceIndex == -1 || maxPriceIndex >= priceTypeIndex)) {
              // price is within the selected price index range
            }
            else {
              continue;
            }

            // determine if the bedrooms is within the given bedrooms filter range
            int bedroomsTypeIndex = (dataFields >> 11) & 0x3;
            // Bedrooms and bathrooms use 2-bit indexes (0 to 3), and only a minimum is applied
            // here.
            if ((bedroomsIndex == -1 || bedroomsTypeIndex >= bedroomsIndex)) {
              // number of bedrooms is within the selected range
            }
            else {
              continue;
            }

            // determine if the bathrooms is within the given bathrooms filter range
            int bathroomsTypeIndex = (dataFields >> 9) & 0x3;
            if ((bathroomsIndex == -1 || bathroomsTypeIndex >= bathroomsIndex)) {
              // number of bathrooms is within the selected range
            }
            else {
              continue;
            }

            // determine if the square footage is within the given square footage filter range
            int sqFootageTypeIndex = (dataFields >> 3) & 0x7;
            if ((minSqFootageIndex == -1 || sqFootageTypeIndex >= minSqFootageIndex)
                && (maxSqFootageIndex == -1 || maxSqFootageIndex >= sqFootageTypeIndex)) {
              // square footage is within the selected range
            }
            else {
              continue;
            }

            // determine if the year built is within the year built range
            int yearBuiltIndex = (dataFields >> 0) & 0x7;
            if ((minYearBuiltIndex == -1 || yearBuiltIndex >= minYearBuiltIndex)
                && (maxYearBuiltIndex == -1 || maxYearBuiltIndex >= yearBuiltIndex)) {
              // year built is within the selected range
            }
            else {
              continue;
            }

            // check the coordinates against the polygon list if necessary
            if (polygonList != null && !polygonList.isEmpty()) {
              // Full coordinates are rebuilt from the block's minimum corner plus the in-block
              // code. This happens only when polygons are present, since the rectangle test above
              // needs only the codes.
              double propertyLatitude = PropertyDatabase.fromCoordinateCode(blockMinLat, propertyLatitudeCode);
              double propertyLongitude = PropertyDatabase.fromCoordinateCode(blockMinLon, propertyLongitudeCode);
              if (!CoordinateRegionPolygon.isLocationInPolygonList(polygonList, propertyLatitude, propertyLongitude)) {
                continue;
              }
            }

            // check for any additional criteria
            if (!checkAdditionalCriteria(criteria, propertyStatus, propertyTypeIndex)) {
              continue;
            }
          }

          // all's good - include it in the normal list
          normalList.add(partialId);

          // The limit is checked after the add and before the increment. Up to maxPartialResults
          // matches pass, and the next one sets tooManyResults; with 400, the 401st match ends the
          // scan. Returning null drops all partial results.
          if (count >= maxPartialResults) {
            tooManyResults = true;
            return null;
          }
          count++;
        }
      }
    }

    return normalList;
  }

  /**
   * Fetches the missing ids in one query, with this task as the search listener. Each returned
   * annotation is saved, so later searches find it through getAnnotation. A null response returns
   * null, and the caller adds nothing.
   */
  private List<IHomeAnnotation> queryPartialIdsFromServer(PartialIdList idListToQueryFromServer) throws Exception {
    PartialIdQuery partialQuery = new PartialIdQuery(database.getServerConfig());
    partialQuery.setSearchListener(this);
    List<IHomeAnnotation> annotationList = partialQuery.query(idListToQueryFromServer);

    // after a successful query from the server, save the retrieved property information into
    // the database for reference later.
    if (annotationList != null) {
      for (IHomeAnnotation annotation : annotationList) {
        database.saveAnnotation(annotation);
      }
    }

    return annotationList;
  }

  /**
   * Filters the candidates exactly, using the annotations' own values. The favorite flag is set on
   * every annotation before the force-include test, so forced annotations carry it too. Forced
   * annotations skip all checks but still count toward maxSearchResults.
   */
  private List<IHomeAnnotation> searchDetailedPropertyData(FilterCriteria criteria, List<IHomeAnnotation> propertyList) {
    List<IHomeAnnotation> filteredList = new ArrayList<IHomeAnnotation>(propertyList.size());
    FavoritesManager favorites = FavoritesManager.getInstance();
    List<CoordinateRegionPolygon> polygonList = criteria.getMapPolygonRegions();
    int count = 0;

    for (IHomeAnnotation annotation : propertyList) {
      if (isCancelled()) {
        break;
      }
      else {
        // update the favorites flag for the annotation
        boolean isFav = FavoritesSettings.isEnabled() && favorites.isFavorite(annotation.getMlsNumber());
        annotation.setFavorite(isFav);
        
        // check if we're forcing inclusion of this annotation
        if (forceIncludeAnnotation(criteria, annotation)) {
          // it's in!
        }
        else {
          // only include favorites if necessary
          if (criteria.isFavoritesOnly() && !annotation.isFavorite()) {
            continue;
          }

          // do the necessary analyses against the results and the filter criteria provided
          double latitude = annotation.getCoordinate().getLatitude();
          // The rectangle is checked again with exact coordinates, inclusive on both edges.
          if (minLatitude > latitude || maxLatitude < latitude) {
            continue;
          }

          double longitude = annotation.getCoordinate().getLongitude();
          if (minLongitude > longitude || maxLongitude < longitude) {
            continue;
          }

          // check against the map polygon list - only if it's necessary, though.
          // it should be, since this filter here is more specific than the one achieved
          // from the base location criteria
          if (polygonList != null && !polygonList.isEmpty()) {
            if (!CoordinateRegionPolygon.isLocationInPolygonList(polygonList, latitude, longitude)) {
              continue;
            }
          }

          // check that the minimum price and maximum price are within the minimum and maximum values
          // given as part of the criteria
          if (minPrice != Integer.MIN_VALUE) {
            int listingPrice = annotation.getListingPrice();
            if (minPrice > listingPrice) {
              continue;
            }
          }

          if (maxPrice != Integer.MAX_VALUE) {
            int listingPrice = annotation.getListingPrice();
            if (maxPrice < listingPrice) {
              continue;
            }
          }

          if (minSqFootage != Integer.MIN_VALUE) {
            int finishedSqFootage = annotation.getFinishedSquareFeet();
            if (minSqFootage > finishedSqFootage) {
              continue;
            }
          }

          if (maxSqFootage != Integer.MAX_VALUE) {
            int finishedSqFootage = annotation.getFinishedSquareFeet();
            if (maxSqFootage < finishedSqFootage) {
              continue;
            }
          }

          if (minYearBuilt != Integer.MIN_VALUE) {
            int yearBuilt = annotation.getYearBuilt();
            if (minYearBuilt > yearBuilt) {
              continue;
            }
          }

          if (maxYearBuilt != Integer.MAX_VALUE) {
            int yearBuilt = annotation.getYearBuilt();
            if (maxYearBuilt < yearBuilt) {
              continue;
            }
          }

          if (minBedrooms != Integer.MIN_VALUE) {
            int numBedrooms = annotation.getBedrooms();
            if (minBedrooms > numBedrooms) {
              continue;
            }
          }

          if (minBathrooms != Integer.MIN_VALUE) {
            // Bathrooms are truncated before comparing, so 2.5 counts as 2: it passes a minimum of
            // 2 but not a minimum of 3.
            int numBathrooms = (int) annotation.getBathrooms();
            if (minBathrooms > numBathrooms) {
              continue;
            }
          }

          if (listingDateMillis >= 0) {
            Date listingDate = annotation.getListDate();
            // The listing date must be strictly after the cutoff, and an annotation without a date
            // is excluded.
            if (listingDate == null || listingDate.getTime() <= listingDateMillis) {
              continue;
            }
          }

          // Contingent listings are excluded unless the criteria include them. MLS ids are checked
          // only when some were given.
          if ((openHouseFilter == 1 && !checkOpenHouses(openHouseType, openHouseBeginMillis, openHouseEndMillis, annotation))
              || !includeContingency && annotation.isContingency()
              || mlsIds != null && !checkMlsId(mlsIds, annotation.getMlsId())
              || !checkExtraBooleanFields(extraBooleanFieldNames, criteria, annotation)
              || !checkExtraDateFields(extraDateFieldNames, criteria, annotation)
              || !checkExtraRangeFields(extraRangeFieldNames, criteria, annotation)
              || !checkExtraOptionFields(extraOptionValues, annotation)
              || !checkAdditionalCriteria(criteria, annotation)) {
            continue;
          }
        }

        // finished checking - the property is valid. include in the list
        filteredList.add(annotation);
        count++;

        // As in the partial scan, up to maxSearchResults matches pass, and the next one sets
        // tooManyResults; with a limit of 400, the 401st match stops the loop.
        if (count > maxSearchResults) {
          tooManyResults = true;
          break;
        }
      }
    }

    return filteredList;
  }

  /**
   * A linear scan; duplicate ids in mlsIds have no effect on the result.
   */
  protected boolean checkMlsId(int[] mlsIds, int mlsId) {
    boolean found = false;

    for (int id : mlsIds) {
      if (id == mlsId) {
        found = true;
        break;
      }
    }

    return found;
  }

  /**
   * An empty set passes. A missing field, or one whose value differs from the criteria, ends the
   * loop with false.
   */
  protected boolean checkExtraBooleanFields(Set<String> fieldNames, FilterCriteria criteria, IHomeAnnotation annotation) {
    boolean booleansMatch = true;

    for (String fieldName : fieldNames) {
      // check if the annotation has an equal boolean value
      booleansMatch = false;
      if (!annotation.hasExtraBooleanField(fieldName)) {
        break;
      }

      boolean criteriaValue = criteria.getBooleanValue(fieldName);
      boolean annotationValue = annotation.getExtraBooleanField(fieldName);
      if (criteriaValue != annotationValue) {
        break;
      }

      booleansMatch = true;
    }

    return booleansMatch;
  }

  /**
   * Each named field must be present on the annotation and have a criteria date later than the
   * epoch, and the annotation date must be strictly after that date. The first failure ends the
   * loop with false. An empty set passes.
   */
  protected boolean checkExtraDateFields(Set<String> fieldNames, FilterCriteria criteria, IHomeAnnotation annotation) {
    boolean annotationMatches = true;

    for (String fieldName : fieldNames) {
      // check if the annotation has a date after the filter date
      annotationMatches = false;
      if (!annotation.hasExtraDateField(fieldName)) {
        break;
      }

      Date filterDate = criteria.getDateValue(fieldName);
      if (filterDate == null || filterDate.getTime() <= 0) {
        break;
      }

      Date annotationDate = annotation.getExtraDateField(fieldName);
      if (annotationDate == null || !annotationDate.after(filterDate)) {
        break;
      }

      annotationMatches = true;
    }

    return annotationMatches;
  }

  /**
   * Each named field must be present on the annotation. A field without a criteria range passes;
   * otherwise its value must fall in the range. An empty set passes.
   */
  protected boolean checkExtraRangeFields(Set<String> fieldNames, FilterCriteria criteria, IHomeAnnotation annotation) {
    boolean matchesAllRanges = true;

    for (String fieldName : fieldNames) {
      // check if the annotation has a field with the same fieldName
      if (!annotation.hasExtraDoubleField(fieldName)) {
        matchesAllRanges = false;
        break;
      }

      RangeValue annotationRange = criteria.getRangeValue(fieldName);
      if (annotationRange != null) {
        if (!annotationRange.isValueInRange(annotation.getExtraDoubleField(fieldName))) {
          matchesAllRanges = false;
          break;
        }
      }
    }

    return matchesAllRanges;
  }

  /**
   * Groups option values per field under a key of "&" plus the group for match-all items, or "|"
   * plus the group otherwise. The same group used with both match types therefore forms two
   * separate keys. The field name set and each values list must be non-null.
   */
  protected Map<String, Map<String, List<String>>> getExtraSearchOptionValues(FilterCriteria criteria) {
    Map<String, Map<String, List<String>>> extraOptionValues = null;

    Set<String> fieldNames = criteria.getExtraOptionFieldNames();

    if (!fieldNames.isEmpty()) {
      extraOptionValues = new HashMap<String, Map<String, List<String>>>();

      for (String fieldName : fieldNames) {
        ArrayList<OptionItem> valuesList = criteria.getOptionValues(fieldName);

        if (!valuesList.isEmpty()) {
          Map<String, List<String>> valuesMap = new HashMap<String, List<String>>();
          extraOptionValues.put(fieldName, valuesMap);

          for (OptionItem optionItem : valuesList) {
            String group = optionItem.getGroup();
            String keyName;
            if (optionItem.getMatchType() == OptionItem.MatchType.ALL) {
              keyName = "&" + group;
            }
            else {
              keyName = "|" + group;
            }

            List<String> values = valuesMap.get(keyName);
            if (values == null) {
              values = new ArrayList<String>();
              valuesMap.put(keyName, values);
            }
            values.add(optionItem.getValue());
          }
        }
      }
    }

    return extraOptionValues;
  }

  /**
   * Every field and every key group must match. Within a group, the key prefix decides whether all
   * values or any value must match. An annotation that lacks a field, or has no values for it,
   * fails.
   */
  protected boolean checkExtraOptionFields(Map<String, Map<String, List<String>>> extraOptionValues, IHomeAnnotation annotation) {
    if (extraOptionValues != null) {
      for (String fieldName : extraOptionValues.keySet()) {
        Map<String, List<String>> valueGroup = extraOptionValues.get(fieldName);
        List<String> annotationValues = annotation.getExtraStringField(fieldName);

        // check if the current field is among the annotation fields -- if not, then return false
        if (annotationValues == null || annotationValues.isEmpty()) {
          return false;
        }

        // check the entries in the field
        for (String key : valueGroup.keySet()) {
          boolean matchAll = (key.charAt(0) == '&');
          List<String> groupValues = valueGroup.get(key);
          if (!matchValuesLists(groupValues, annotationValues, matchAll)) {
            return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * For example, with values a and b and an annotation holding only a, match-all gives false and
   * match-any gives true. An empty value list gives false in both modes.
   */
  protected boolean matchValuesLists(List<String> groupValues, List<String> annotationValues, boolean matchAll) {
    boolean result = false;

    for (String value : groupValues) {
      result = annotationValues.contains(value);

      // for match all, stop when any one doesn't match
      // for any match, stop when any one does
      if (matchAll) {
        if (!result) {
          break;
        }
      }
      else {
        if (result) {
          break;
        }
      }
    }

    return result;
  }

  /**
   * Maps the selected statuses to their configured numbers for the packed status bits. Null means
   * no status filter: there is no configured list, no status is selected, or none has a
   * non-negative number. Each selected status must exist in the configured list.
   */
  protected ArrayList<Integer> getPartialDbPropertyStatuses(FilterCriteria filterCriteria) {
    ArrayList<Integer> statusList = null;
    AppConfig config = AppConfig.getInstance();
    OptionList optionList = config.getOptionList("mraFilterPropertyStatusList");
    if (optionList != null) {
      int propertyStatusCount = 0;
      ArrayList<OptionItem> criteriaStatusList = filterCriteria.getOptionValues(PropertyField.PROPERTY_STATUS);

      if (criteriaStatusList != null) {
        propertyStatusCount = criteriaStatusList.size();
      }

      if (propertyStatusCount > 0) {
        statusList = new ArrayList<Integer>(propertyStatusCount);

        if (criteriaStatusList != null) {
          for (OptionItem propertyStatus : criteriaStatusList) {
            OptionItem optionItem = optionList.getOptionItemByValue(propertyStatus.getValue());
            int statusNumber = optionItem.getNumber();
            if (statusNumber >= 0) {
              statusList.add(statusNumber);
            }
          }
        }

        if (statusList.size() == 0) {
          statusList = null;
        }
      }
    }

    return statusList;
  }

  /**
   * Works like the status mapping, but types absent from the configured list are skipped. Only
   * numbers 0 to 7 can match the 3-bit type field.
   */
  protected ArrayList<Integer> getPartialDbPropertyTypes(FilterCriteria filterCriteria) {
    ArrayList<Integer> propertyTypes = null;
    AppConfig config = AppConfig.getInstance();
    OptionList propertyTypeList = config.getOptionList("mraPropertyTypeList");
    ArrayList<OptionItem> criteriaTypesList = filterCriteria.getOptionValues(PropertyField.PROPERTY_TYPE);

    if (propertyTypeList != null && criteriaTypesList != null && criteriaTypesList.size() > 0) {
      propertyTypes = new ArrayList<Integer>(criteriaTypesList.size());

      for (OptionItem propertyType : criteriaTypesList) {
        OptionItem optionItem = propertyTypeList.getOptionItemByValue(propertyType.getValue());
        if (optionItem != null) {
          int number = optionItem.getNumber();
          if (number >= 0) {
            propertyTypes.add(number);
          }
        }
      }

      if (propertyTypes.size() == 0) {
        propertyTypes = null;
      }
    }

    return propertyTypes;
  }

  /**
   * Returns only 1 or -1, never 0, so the filter can require foreclosed listings but never exclude
   * them. An explicit false value also gives -1. Without an explicit value, selecting any status
   * of type FORECLOSURE turns the filter on.
   */
  protected int getPartialDbForeclosedValue(FilterCriteria filterCriteria) {
    if (filterCriteria.hasBooleanValue(PropertyField.FORECLOSED)) {
      if (filterCriteria.getBooleanValue(PropertyField.FORECLOSED)) {
        return 1;
      }
    }
    else {
      AppConfig config = AppConfig.getInstance();
      OptionList optionList = config.getOptionList("mraFilterPropertyStatusList");
      ArrayList<OptionItem> criteriaStatusList = filterCriteria.getOptionValues(PropertyField.PROPERTY_STATUS);

      if (optionList != null && criteriaStatusList != null) {
        for (OptionItem propertyStatus : criteriaStatusList) {
          OptionItem optionItem = optionList.getOptionItemByValue(propertyStatus.getValue());
          HomeOptions.PropertyStatus status = HomeOptions.PropertyStatus.fromString(optionItem.getType());

          if (status == HomeOptions.PropertyStatus.FORECLOSURE) {
            return 1;
          }
        }
      }
    }

    return -1;
  }

  /**
   * Dates are parsed as "yyyy-MM-dd" in the default time zone and must fall in the half-open range
   * from start to end. Broker dates are checked only for BROKER or BOTH, and only if no public
   * date matched. Unparseable dates are skipped.
   */
  protected boolean checkOpenHouses(HomeOptions.OpenHouseType ohType, long startRangeMillis, long endRangeMillis, IHomeAnnotation annotation) {
    boolean result = false;

    if (ohType == HomeOptions.OpenHouseType.PUBLIC || ohType == HomeOptions.OpenHouseType.BOTH) {
      ArrayList<String> openHouseStrings = annotation.getOpenHouseDates();
      if (openHouseStrings != null) {
        for (String openHouseString : openHouseStrings) {
          try {
            long openHouseMillis = dateFormat.parse(openHouseString).getTime();
            if (startRangeMillis <= openHouseMillis && openHouseMillis < endRangeMillis) {
              result = true;
              break;
            }
          } catch (ParseException e) {
            // do nothing - it's a parse error.
          }
        }
      }
    }

    if (!result && (ohType == HomeOptions.OpenHouseType.BROKER || ohType == HomeOptions.OpenHouseType.BOTH)) {
      ArrayList<String> openHouseStrings = annotation.getBrokerOpenHouseDates();
      if (openHouseStrings != null) {
        for (String openHouseString : openHouseStrings) {
          try {
            long openHouseMillis = dateFormat.parse(openHouseString).getTime();
            if (startRangeMillis <= openHouseMillis && openHouseMillis < endRangeMillis) {
              result = true;
              break;
            }
          } catch (ParseException e) {
            // do nothing - it's a parse error.
          }
        }
      }
    }

    return result;
  }

  /**
   * Hooks for subclasses. The defaults leave the criteria unchanged, force nothing in and add no
   * criteria.
   */
  protected FilterCriteria preProcessFilterCriteria(FilterCriteria filterCriteria) {
    return filterCriteria;
  }

  /**
   * Called only for records inside the search rectangle. Returning true skips every packed-field,
   * polygon and extra check, but the record still counts toward maxPartialResults.
   */
  protected boolean forceIncludePartialId(FilterCriteria filterCriteria, int partialId, int dataFields) {
    return false;
  }

  protected boolean forceIncludeAnnotation(FilterCriteria filterCriteria, IHomeAnnotation annotation) {
    return false;
  }

  /**
   * Called after all packed-field and polygon checks pass, with the status number and the 3-bit
   * type index.
   */
  protected boolean checkAdditionalCriteria(FilterCriteria filterCriteria, int propertyStatus, int propertyType) {
    return true;
  }

  protected boolean checkAdditionalCriteria(FilterCriteria filterCriteria, IHomeAnnotation annotation) {
    return true;
  }

}
