/*
 * Turns a UTF-8 text stream into an array of StaticEnforcement objects, one line at a time.
 * parseLine builds an object only for lines with exactly eight comma-separated columns; it returns
 * null otherwise, and the loop drops those lines. The parse count and elapsed time are logged.
 */
package com.prirevio.flitsers.csvlists;

import android.location.Location;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a comma separated list of static enforcements. Each line holds:
 * 
 * 'country,area,name,shortdescription,lat,long,maxspeed,category'
 * 
 * Lines with a different number of columns are skipped.
 */
public final class StaticEnforcementListParser {
	public static StaticEnforcement[] parseInputStream(InputStream in){
		long startTime = System.currentTimeMillis();
		List<StaticEnforcement> out = new ArrayList<StaticEnforcement>(2048);
		
		// An IOException ends reading early and prints its stack trace. The enforcements parsed
		// before it are still returned.
		try{
			BufferedReader bin = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			StaticEnforcement tmp;
			while((line = bin.readLine()) != null){
				tmp = parseLine(line);
				if(tmp != null) out.add(tmp);
			}
			bin.close();
		}catch(IOException ioe){ioe.printStackTrace();}
		
		Log.d("/Parser", "Parsed "+out.size()+" static enforcements from list in "+(System.currentTimeMillis()-startTime)+" ms");
		return out.toArray(new StaticEnforcement[out.size()]);
	}
	
	private static StaticEnforcement parseLine(String line){
		StaticEnforcement out = null;
		
		// String.split drops trailing empty strings, so a line whose last field is empty yields
		// seven columns and is skipped.
		String[] cols = line.split(",");
		if(cols.length == 8){
			int maxSpeed = -1;
			Location pos = new Location(StaticEnforcementListParser.class.getName());
			// If either coordinate fails to parse, the whole location becomes null, but the row is
			// still kept.
			try{
				pos.setLatitude(Double.parseDouble(cols[4]));
				pos.setLongitude(Double.parseDouble(cols[5]));
			}catch(NumberFormatException e){
				pos = null;
			}
			// An unreadable speed leaves maxSpeed at -1.
			try{
				maxSpeed = Integer.parseInt(cols[6]);
			}catch (NumberFormatException e){}
			
			// Only the exact value "stoplicht" maps to TRAFFIC_LIGHTS; any other text maps to
			// SPEEDING.
			out = new StaticEnforcement(cols[0], cols[1], cols[2], cols[3], pos,
										maxSpeed,
										cols[7].equals("stoplicht") ? StaticEnforcement.Category.TRAFFIC_LIGHTS : StaticEnforcement.Category.SPEEDING);
		}
		
		return out;
	}
	
	private StaticEnforcementListParser(){}
}
