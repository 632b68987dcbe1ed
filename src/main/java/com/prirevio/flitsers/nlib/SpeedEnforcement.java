package com.prirevio.flitsers.nlib;

/**
 * This class models an enforcement of speed.
 * It includes the speed that initiates the enforcement procedure.
 * This speed can be anything from regular speed limitations to
 * absolute speed limitations in case of traffic lights light up red.
 *
 */
public interface SpeedEnforcement {
	/**
	 * This method gives you the max allowed speed at this enforcement.
	 * The speed is in meters per second.
	 * 
	 * @return Max allowed speed at this enforcement
	 */
	public float getMaxSpeed();
}
