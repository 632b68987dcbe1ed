package com.prirevio.flitsers.nlib;

import android.location.Location;

/**
 * Implementations may return null from getLocation. StaticEnforcement does so when its coordinates
 * could not be parsed.
 */
public interface Enforcement {
	/**
	 * Gets the enforcements name.
	 * 
	 * @return the name of the enforcement.
	 */
	public String getName();
	
	/**
	 * Gets a short description of the enforcement.
	 * 
	 * @return a short description.
	 */
	public String getShortDescription();
	
	/**
	 * Gets the location of the enforcement.
	 * 
	 * @return the position of the enforcement.
	 */
	public Location getLocation();
}
