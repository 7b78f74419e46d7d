/*
 * Keeps one shared database helper for cognitive location data and hands out typed accessors for
 * places, visits, daily visits, operations, operation results, custom rules and custom locations
 * by passing each accessor class to the base class lookup. clearOldData uses three of those
 * accessors to prune records older than the 30-day window.
 */
package com.ibm.mce.sdk.location.cognitive;

import android.content.Context;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.util.db.DatabaseHelper;

public class CognitiveLocationDatabaseHelper extends DatabaseHelper {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Systems\n5725E28, 5725S01, 5725I03\n\u00A9 Copyright Acme Systems 2017, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Systems.\n\n";

    // 30 days in milliseconds
    public static final long EXPIRED_DATA_DURATION = 1000L * 60 * 60 * 24 * 30;
    
	private static CognitiveLocationDatabaseHelper instance = null;
	
	/**
	 * Lazily creates the helper on the first call; every later call returns that same object and
	 * ignores the context it is given.
	 */
	public static CognitiveLocationDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new CognitiveLocationDatabaseHelper(context);
		}
		return instance;
	}

	CognitiveLocationDatabaseHelper(Context context) {
		super(context, CognitiveLocationManager.class);
	}
	
	/**
	 * Left empty, so a schema downgrade changes nothing here.
	 */
	@Override
	public void onDowngrade(SdkDatabase db, int oldVersion, int newVersion) {
	}
	
	@Override
	public void onConfigure(SdkDatabase db) {
	}
	
	public PlaceClassAccess getPlaceAccess() {
		return (PlaceClassAccess)getClassAccess(PlaceClassAccess.class);
	}
	
	public VisitClassAccess getVisitAccess() {
		return (VisitClassAccess)getClassAccess(VisitClassAccess.class);
	}

	public DailyVisitClassAccess getDailyVisitAccess() {
		return (DailyVisitClassAccess)getClassAccess(DailyVisitClassAccess.class);
	}

	public OperationDataAccess getOperationAccess() {
		return (OperationDataAccess)getClassAccess(OperationDataAccess.class);
	}
	
	public OperationResult.Access getOperationResultAccess() {
		return (OperationResult.Access)getResultAccess(OperationResult.Access.class);
	}
	
	public CustomRuleClassAccess getCustomRuleAccess() {
		return (CustomRuleClassAccess)getClassAccess(CustomRuleClassAccess.class);
	}
	
	public CustomLocationClassAccess getCustomLocationAccess() {
		return (CustomLocationClassAccess)getClassAccess(CustomLocationClassAccess.class);
	}
	
	/**
	 * The window is 1000 × 60 × 60 × 24 × 30 = 2,592,000,000 ms, which is more than an int can
	 * hold, hence the long literal. Places are pruned by time since their last update, while
	 * visits and daily visits are pruned by their age.
	 */
	public void clearOldData() {
		getPlaceAccess().clearPlacesNotUpdateFor(EXPIRED_DATA_DURATION);
		getVisitAccess().clearVisitsOlderThan(EXPIRED_DATA_DURATION);
		getDailyVisitAccess().clearVisitsOlderThan(EXPIRED_DATA_DURATION);
	}
}
