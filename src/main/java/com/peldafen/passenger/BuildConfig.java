package com.peldafen.passenger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.peldafen.passenger.intaxi";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "intaxi";
	public static final int VERSION_CODE = 99;
	public static final String VERSION_NAME = "1.0.29";
	// Custom fields from build.gradle:
	public static final String API_KEY = "YOUR_API_KEY";
	public static final String API_ENDPOINT = "https://api.service.example/v2/api";
	public static final String API_ENDPOINT_DEBUG = "https://staging.service.example/v2/api";
	public static final String SHARE_LINK = "%s https://trace.service.example/%s/";
	public static final String SHARE_LINK_DEBUG = "%s https://staging-trace.service.example/%s/";
	public static final String COMPANY_ID = "YOUR_COMPANY_ID";
	public static final String TIME_ZONE = "Europe/Belgrade";
	public static final String PRICE_FORMULA = "%s+(%s*%s)+(%s*%s)";
	public static final boolean NO_FACEBOOK = false;
	public static final boolean FLIGHT_MODULE = true;
	public static final boolean USE_PRICING_ZONES = false;
	public static final boolean ALLOW_COUPON = false;
	public static final boolean ALLOW_INSTANT_ORDERING = true;
	public static final boolean ALLOW_ETA_CALCULATION = true;
	public static final boolean ALLOW_SKIP_VEHICLE_SELECTION = false;
	public static final boolean ALLOW_SPLASH_VIDEO = false;
	public static final String PAYMENT_TRIGGER = "pickupTime";
	public static final boolean ADVANCED_SEARCH = false;
	public static final boolean NO_PAYMENT_SETTINGS = true;
	public static final boolean REQUIRED_DEP_FLIGHTNR = false;
	public static final boolean REQUIRED_DEST_FLIGHTNR = false;
}
