/*
 * Tests that KdTree's nearest-neighbour search agrees with a brute-force scan, and that it handles
 * an empty tree and a request for more points than are stored. It also tests that the squared
 * Euclidean distanceToRect is zero inside the box and adds up the squared gaps outside it.
 */
package net.ixvovel.rednaxela.kdtree;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class KdTreeTest
{
	private static final DistanceFunction DISTANCE = new SquareEuclideanDistanceFunction();

	/** The heap drained farthest first, then reversed: nearest first */
	private static List<Integer> drain(MaxHeap<Integer> heap)
	{
		List<Integer> values = new ArrayList<Integer>();
		while(heap.size() > 0)
		{
			values.add(heap.getMax());
			heap.removeMax();
		}
		Collections.reverse(values);
		return values;
	}

	@Test
	public void nearestNeighborsMatchABruteForceScan()
	{
		// A fixed seed keeps the points and targets the same on every run.
		Random random = new Random(7);
		double[][] points = new double[2000][];
		KdTree<Integer> tree = new KdTree<Integer>(2);
		for(int i = 0; i < points.length; i++)
		{
			// many share a latitude, and one point stands a hundred times
			points[i] = (i % 20 == 19) ? points[0] : new double[] {50.75 + random.nextInt(300) * 0.01, 3.4 + random.nextDouble() * 3.8};
			tree.addPoint(points[i], i);
		}
		assertEquals(points.length, tree.size());

		for(int search = 0; search < 200; search++)
		{
			// The targets cover a wider box than the points, so some lie outside the data.
			final double[] target = {50 + random.nextDouble() * 4, 3 + random.nextDouble() * 5};
			Integer[] byDistance = new Integer[points.length];
			for(int i = 0; i < points.length; i++)
				byDistance[i] = i;
			Arrays.sort(byDistance, (a, b) -> Double.compare(DISTANCE.distance(points[a], target), DISTANCE.distance(points[b], target)));

			List<Integer> found = drain(tree.findNearestNeighbors(target, 10, DISTANCE));
			assertEquals(10, found.size());
			for(int i = 0; i < 10; i++)
				assertEquals(DISTANCE.distance(points[byDistance[i]], target), DISTANCE.distance(points[found.get(i)], target), 0);
		}
	}

	@Test
	public void emptyTreeAndFewerPointsThanAskedFor()
	{
		KdTree<Integer> tree = new KdTree<Integer>(2);
		assertEquals(0, tree.findNearestNeighbors(new double[] {52, 5}, 10, DISTANCE).size());

		tree.addPoint(new double[] {52.0, 5.0}, 1);
		tree.addPoint(new double[] {53.0, 6.0}, 2);
		tree.addPoint(new double[] {51.0, 4.0}, 3);
		// For the target (52.9, 5.9), the squared distances are 0.02 to point 2, 1.62 to point 1
		// and 7.22 to point 3. All three points are returned, nearest first, even though 10 were
		// asked for.
		assertEquals(Arrays.asList(2, 1, 3), drain(tree.findNearestNeighbors(new double[] {52.9, 5.9}, 10, DISTANCE)));
	}

	@Test
	public void distanceToRectIsZeroInsideAndSquaredGapOutside()
	{
		double[] min = {1, 1}, max = {3, 2};
		assertEquals(0, DISTANCE.distanceToRect(new double[] {2, 1.5}, min, max), 0);
		// (0, 4) is 1 left of the box and 2 above it, giving 1 + 4. The point (5, 1.5) lies inside
		// the y range, so only its x gap of 2 counts, giving 4.
		assertEquals(1 + 4, DISTANCE.distanceToRect(new double[] {0, 4}, min, max), 0);
		assertEquals(4, DISTANCE.distanceToRect(new double[] {5, 1.5}, min, max), 0);
	}
}
