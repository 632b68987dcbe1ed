/*
 * Represents one fixed enforcement point from a parsed list. Null text fields become defaults and
 * a null category becomes SPEEDING, while the limit is kept in km/h and converted to m/s only when
 * read through the SpeedEnforcement contract.
 */
package com.prirevio.flitsers.csvlists;

import android.location.Location;

import com.prirevio.flitsers.nlib.Enforcement;
import com.prirevio.flitsers.nlib.SpeedEnforcement;

public final class StaticEnforcement implements Enforcement, SpeedEnforcement {
	public static enum Category{SPEEDING, TRAFFIC_LIGHTS}
	private String country,
				   area,
				   name,
				   shortDescription;
	private Location location;
	private int maxSpeedKmh;
	private Category category;
	
	StaticEnforcement(String countryCode, String area, String name, String shortDesc,
							 Location pos,
							 int maxSpd,
							 Category categ){
		// A null country becomes "NL" and other null text becomes an empty string. The location is
		// stored as given and may be null.
		this.country = countryCode != null ? countryCode : "NL";
		this.area = area != null ? area : "";
		this.name = name != null ? name : "";
		this.shortDescription = shortDesc != null ? shortDesc : "";
		this.location = pos;
		this.maxSpeedKmh = maxSpd;
		this.category = categ != null ? categ : Category.SPEEDING;
	}
	
	@Override
	public String getName(){
		return this.name;
	}
	
	@Override
	public String getShortDescription(){
		return this.shortDescription;
	}
	
	@Override
	public Location getLocation(){
		return this.location;
	}
	
	@Override
	public float getMaxSpeed(){
		// 1 m/s equals 3.6 km/h, so 50 km/h gives about 13.89 m/s. The parser's -1 for an
		// unreadable speed gives about -0.28.
		return (float) (maxSpeedKmh / 3.6);
	}
	
	public String getCountryCode(){
		return this.country;
	}
	
	public String getArea(){
		return this.area;
	}
	
	public Category getCategory(){
		return this.category;
	}
}
