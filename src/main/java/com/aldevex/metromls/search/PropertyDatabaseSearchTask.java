package com.aldevex.metromls.search;

import android.text.TextUtils;

import com.aldevex.FilterCriteria;
import com.aldevex.config.AppConfig;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PropertyDatabaseSearchTask extends com.aldevex.search.PropertyDatabaseSearchTask {

    /**
     * Custom search implementation for comparing two OptionList object values.
     * An empty element in needleList counts as a match.
     * @param needleList - The list containing elements to find
     * @param haystackList - The list to search for matches in
     * @param matchAll - True if every element of needleList must match, false if one match is enough
     * @return The result for the element that ended the search (false if needleList is empty)
     */
    @Override
    protected boolean matchValuesLists(List<String> needleList, List<String> haystackList, boolean matchAll) {
    	// With haystack ["A"] and needles ["A", "B"], matchAll true stops at "B" and returns
    	// false, while false stops at "A" and returns true.
    	boolean matchCondition = false;
    	
    	for (String needle : needleList) {
    		if (!needle.equals("") && !haystackList.contains(needle))
    			matchCondition = false;
    		else
    			matchCondition = true;
    		
    		// Stop at the first result that decides the outcome
    		if (matchAll ? !matchCondition : matchCondition)
    			break;
    	}
    	
    	return matchCondition;
    }
    
    /**
     * Custom search implementation for searching on closed date & listing date.
     */
    @Override
    protected boolean checkAdditionalCriteria(FilterCriteria criteria, IHomeAnnotation annotation)
    {
		// First check if any of the selected status values are for closed properties.
		// If so, then check if home's date is within the filter's date range.
    	OptionList statusList = AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
    	ArrayList<OptionItem> selectedStatusOptions = criteria.getOptionValues(PropertyField.PROPERTY_STATUS);
    	OptionItem closeDateItem = criteria.getFirstOptionValue("Date");
    	
		// The closed-date rule applies only when the status list, the selected statuses and a
		// "Date" option are all present.
		if (statusList != null && selectedStatusOptions != null && closeDateItem != null) {
	    	for (OptionItem option : selectedStatusOptions) {
	    		
	    		OptionItem parentOption = statusList.getOptionItemByValue(option.getValue());
	    		if ("Closed".equalsIgnoreCase(parentOption.getType())) {
	    			// check that the listing's date is not before the
	    			// date the given number of days back
	    			Date propertyClosedDate = annotation.getDate();
	    			String backDaysStr = closeDateItem.getValue();
	    			// An empty day count skips this option, and the listing-date check may still
	    			// decide.
	    			if (!TextUtils.isEmpty(backDaysStr)) {
	    				// A value of "30" gives the date 30 days back. A listing with no date
	    				// fails, and the listing-date check below is never reached.
	    				Date filterDate = AppConfig.parseRelativeDate("-" + backDaysStr + " days");
	    				return propertyClosedDate != null && !propertyClosedDate.before(filterDate);
	    			}
	    		}
	    	}
		}

		// listing date search criteria
		Date listingDateCutoff = criteria.getDateValue("ListingDate");
		// Only listings dated strictly before this date pass; with no ListingDate set, every
		// listing passes.
		if (listingDateCutoff != null && annotation != null)
			return annotation.getListDate().before(listingDateCutoff);
		
    	return true;
    }
}
