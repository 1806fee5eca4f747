/*
 * Customises how a property overlay shows two fields and passes every other field to the parent
 * builder. An Active W/ Offer status, matched in any case, is shown with its whitespace removed.
 * An MLS field shows METRO as prefix if the number contains METRO and SCW otherwise, followed by
 * the number's text before its first colon.
 */
package com.aldevex.metromls.overlay;

import android.content.Context;
import android.widget.TextView;

import com.aldevex.overlay.FieldFormatList;
import com.aldevex.overlay.PropertyOverlayBuilder;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.PropertyField;

public class OverlayViewFactory extends PropertyOverlayBuilder {
    public OverlayViewFactory(Context context) {
    	super(context);
    }
    
    public OverlayViewFactory(Context context, String fieldsKey) {
    	super(context, fieldsKey);
   }
    
    
    /**
     * Fields to override with custom formatting
     * 		PROPERTY_STATUS -> Format the "Active W/ Offer" status
     * 		MLS -> Apply board branding
     */
    @Override
    protected void formatPropertyTextField(FieldFormatList formatList, TextView view, IHomeAnnotation homeAnnotation) {
    	// Custom "Active W/ Offer" status
    	if (formatList.containsField(PropertyField.PROPERTY_STATUS.getName()) && 
    			homeAnnotation.getStatus().equalsIgnoreCase("Active W/ Offer")) {
    		view.setText(homeAnnotation.getStatus().replaceAll("\\s", ""));     		
    	}
    	// Add custom MLS branding
    	else if (formatList.containsField(PropertyField.MLS.getName())) {
    		String mlsBoardBranding = "SCW";
    		String mlsNumber = homeAnnotation.getMlsNumber();
    		
    		if (mlsNumber.contains("METRO"))
    			mlsBoardBranding = "METRO";
    			
    		StringBuilder mlsFormatBuilder = new StringBuilder();
    		mlsFormatBuilder.append(mlsNumber);
    		// Keeps only the text before the first colon, so 12345:METRO shows as METRO12345; the
    		// number must contain a colon, since indexOf returns -1 otherwise.
    		mlsFormatBuilder.delete(mlsFormatBuilder.indexOf(":"), mlsFormatBuilder.length());
    		view.setText(mlsBoardBranding + mlsFormatBuilder.toString());
    	}
    	else {
    		super.formatPropertyTextField(formatList, view, homeAnnotation);
    	}
    }
}
