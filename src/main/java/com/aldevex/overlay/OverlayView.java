package com.aldevex.overlay;

/**
 * The views of a map balloon, each by the id name of its view in the balloon layouts.
 */
public enum OverlayView
{
    STATUS("status"),
    PRICE("price"),
    MLS_NUMBER("mls_number"),
    ADDRESS("address"),
    CITY("city"),
    STATE("state"),
    FINISHED_SQUARE_FEET("finished_square_feet"),
    YEAR_BUILT("year_built"),
    BEDROOMS("bedrooms"),
    BATHROOMS("bathrooms"),
    REALTOR("realtor"),
    BROKER_RECIPROCITY("broker_reciprocity");

    private final String resourceName;

    OverlayView(String resourceName)
    {
        this.resourceName = resourceName;
    }

    public String getResourceName()
    {
        return this.resourceName;
    }
}
