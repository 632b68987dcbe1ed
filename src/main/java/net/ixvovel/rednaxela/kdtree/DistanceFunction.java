package net.ixvovel.rednaxela.kdtree;

/**
 * An interface for the methods needed for a distance function for the k-d tree.
 */

public interface DistanceFunction
{
	public double distance(double[] p1, double[] p2);

	/**
	 * Distance from the point to the box bounded per dimension by min and max.
	 */
	public double distanceToRect(double[] point, double[] min, double[] max);
}
