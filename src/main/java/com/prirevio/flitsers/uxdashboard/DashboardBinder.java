package com.prirevio.flitsers.uxdashboard;

import android.location.Location;
import android.os.Binder;

import com.prirevio.flitsers.nlib.Enforcement;

import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * Wraps a broadcast of sensor updates for the current dashboard session.
 * 
 * This class is an extension of a base Binder implementation to allow
 * more than one view/notifier/callback to send listener requests when
 * there is a sensor update present.
 * 
 */
public class DashboardBinder extends Binder {
	private Location latestLocation;
	private Enforcement nearestEnforcement;
	
	/**
	 * Keys are held weakly, so a listener with no other strong reference drops out without
	 * removeListener. The Integer value is a placeholder, and registering the same listener twice
	 * keeps one entry.
	 */
	private WeakHashMap<DashboardEventsListener, Integer> listeners;
	
	public DashboardBinder(){
		this.listeners = new WeakHashMap<DashboardEventsListener, Integer>();
	}
	
	/**
	 * Registers a listener to retrieve updates that come in
	 * of the background sensor service.
	 * 
	 * @param listener callback to be notified on specific
	 * 			location or enforcement event
	 */
	public void registerListener(DashboardEventsListener listener){
		// The last known location and enforcement are replayed at once, so a new listener need not
		// wait for the next update.
		this.listeners.put(listener, 0);
		if(this.latestLocation != null)
			listener.onLocationChanged(this.latestLocation);
		if(this.nearestEnforcement != null)
			listener.onNearestChanged(this.nearestEnforcement);
	}
	
	public void removeListener(DashboardEventsListener listener){
		this.listeners.remove(listener);
	}
	
	/**
	 * This method broadcasts the new location by iterating
	 * over all registered listeners.
	 * 
	 * @param latestLocation the up to date location
	 */
	void publishLocationChange(Location latestLocation){
		// Stored before broadcasting, so that listeners registered later receive it on
		// registration.
		this.latestLocation = latestLocation;
		// Callbacks must not register or remove listeners. The map would change during iteration
		// and the iterator would throw ConcurrentModificationException.
		Iterator<DashboardEventsListener> listenerIterator = this.listeners.keySet().iterator();
		while(listenerIterator.hasNext()) listenerIterator.next().onLocationChanged(latestLocation);
	}
	
	/**
	 * This method broadcasts the nearest relevant enforcement by
	 * iterating over all registered listeners.
	 * 
	 * @param latestEnforcement the enforcement that is nearby and relevant
	 */
	void publishNearestEnforcementChange(Enforcement latestEnforcement){
		// A null enforcement is still broadcast to current listeners, but registerListener does
		// not replay it to new ones.
		this.nearestEnforcement = latestEnforcement;
		Iterator<DashboardEventsListener> listenerIterator = this.listeners.keySet().iterator();
		while(listenerIterator.hasNext()) listenerIterator.next().onNearestChanged(latestEnforcement);
	}
	
	
	/**
	 * This class defines the listener and it's callback event functions
	 * for all fragments interested in sensor events on the UX dashboard.
	 * 
	 */
	public static class DashboardEventsListener {
		/**
		 * Receives a new location from the background service
		 * when the location could be obtained.
		 * 
		 * @param location latest gps fix
		 */
		public void onLocationChanged(Location location){}
		
		/**
		 * Receives updates on the nearest enforcements.
		 * Possibly relevant enforcements include speed limitations.
		 * Speed differences will determine relevant enforcements.
		 * 
		 * @param enforcement the nearest and relevant enforcement
		 */
		public void onNearestChanged(Enforcement enforcement){}
	}
}
