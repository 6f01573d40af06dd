/*
 * Funnels analytics events, screen views, custom dimensions and session start, stop and dispatch
 * through one shared instance to a GATracking tracker, logging each call first. The Activity given
 * to init is kept and used to build that tracker.
 */
package com.pelreren.fw;

import android.app.Activity;

import jp.co.calvotor.hanahuda.google.monthly.GATracking;

/**
 * Singleton wrapper that forwards analytics calls to GATracking; init must run before any tracking
 * call, since gaTracking stays null until then.
 */
public class AnalyticsManager {

	/*--------------------------------------
	 * 
	 * unique instance
	 * 
	 --------------------------------------*/
	private static AnalyticsManager instance = new AnalyticsManager();
	public static AnalyticsManager getInstance() {
		return instance;
	}

	///////////////////////////////////////////
	//
	// system
	//
	///////////////////////////////////////////
	
	protected Activity context = null;

	protected AnalyticsManager(){
	}
	
	
	/**
	 * Each call builds a new GATracking, so calling init again replaces the tracker that every
	 * forwarding method below uses. The method always returns true.
	 */
	public boolean init(Activity context){
		Log.v("[AnalyticsManager::init]");
		this.context = context;
		gaTracking = new GATracking(context);
		return true;
	}
	
	private GATracking gaTracking = null;
	
	public void trackEvent(String event){
		Log.v("[AnalyticsManager::trackEvent]" + event);
		gaTracking.trackEvent(event);
	}
	public void trackView(String view){
		Log.v("[AnalyticsManager::trackView]" + view);
		gaTracking.trackView(view);
	}
	public void setCustomDimension(int dimension, String key){
		Log.v("[AnalyticsManager::setCustomDimension]" + key);
		gaTracking.setCustomDimension(dimension, key);
	}
	public void start(){
		Log.v("[AnalyticsManager::start]");
		gaTracking.start();
	}
	public void stop(){
		Log.v("[AnalyticsManager::stop]");
		gaTracking.stop();
	}
	public void dispatch(){
		Log.v("[AnalyticsManager::stop]");
		gaTracking.dispach();
	}
}
