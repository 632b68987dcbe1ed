package net.ixvovel.rednaxela.kdtree;

import java.util.Arrays;

/**
 * A k-d tree: points are kept in buckets; a full bucket is split in two along
 * the dimension in which its points lie widest apart. Every node knows the
 * bounds of its points, so a search skips the nodes that cannot hold a nearer one.
 */
public class KdTree<T>
{
	private static final int BUCKET_CAPACITY = 24;

	private final int dimensions;
	private int size;

	// Bounds of all points below this node
	private double[] minBound, maxBound;

	// Leaf: the bucket of points and their values
	private double[][] points;
	private Object[] values;

	// Branch: points above splitValue in splitDimension go right
	private KdTree<T> left, right;
	private int splitDimension;
	private double splitValue;

	public KdTree(int dimensions)
	{
		this.dimensions = dimensions;
		this.points = new double[BUCKET_CAPACITY][];
		this.values = new Object[BUCKET_CAPACITY];
	}

	public int size()
	{
		return size;
	}

	public void addPoint(double[] point, T value)
	{
		KdTree<T> node = this;
		while(node.points == null)
		{
			node.extendBounds(point);
			node.size++;
			node = point[node.splitDimension] > node.splitValue ? node.right : node.left;
		}
		node.addToBucket(point, value);
	}

	private void addToBucket(double[] point, Object value)
	{
		extendBounds(point);
		if(size == points.length)
		{
			points = Arrays.copyOf(points, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		points[size] = point;
		values[size] = value;
		size++;
		if(size >= BUCKET_CAPACITY)
			split();
	}

	private void extendBounds(double[] point)
	{
		if(minBound == null)
		{
			minBound = point.clone();
			maxBound = point.clone();
			return;
		}
		for(int i = 0; i < dimensions; i++)
		{
			minBound[i] = Math.min(minBound[i], point[i]);
			maxBound[i] = Math.max(maxBound[i], point[i]);
		}
	}

	private void split()
	{
		int widest = 0;
		for(int i = 1; i < dimensions; i++)
		{
			if(maxBound[i] - minBound[i] > maxBound[widest] - minBound[widest])
				widest = i;
		}
		if(maxBound[widest] == minBound[widest])
			return; // all points are the same: the bucket just grows

		splitDimension = widest;
		splitValue = (minBound[widest] + maxBound[widest]) / 2;
		if(splitValue == maxBound[widest])
			splitValue = minBound[widest];

		left = new KdTree<T>(dimensions);
		right = new KdTree<T>(dimensions);
		for(int i = 0; i < size; i++)
		{
			KdTree<T> child = points[i][splitDimension] > splitValue ? right : left;
			child.addToBucket(points[i], values[i]);
		}
		points = null;
		values = null;
	}

	/**
	 * @return a heap of the count nearest values, the farthest of them on top
	 */
	public MaxHeap<T> findNearestNeighbors(double[] searchPoint, int count, DistanceFunction distance)
	{
		BinaryMaxHeap<T> results = new BinaryMaxHeap<T>();
		if(count > 0 && size > 0)
			search(searchPoint, count, distance, results);
		return results;
	}

	@SuppressWarnings("unchecked")
	private void search(double[] searchPoint, int count, DistanceFunction distance, BinaryMaxHeap<T> results)
	{
		if(points != null)
		{
			for(int i = 0; i < size; i++)
			{
				double d = distance.distance(points[i], searchPoint);
				if(results.size() < count)
					results.offer(d, (T) values[i]);
				else if(d < results.getMaxKey())
					results.replaceMax(d, (T) values[i]);
			}
			return;
		}

		KdTree<T> near = searchPoint[splitDimension] > splitValue ? right : left;
		KdTree<T> far = (near == right) ? left : right;
		near.search(searchPoint, count, distance, results);
		if(results.size() < count || distance.distanceToRect(searchPoint, far.minBound, far.maxBound) < results.getMaxKey())
			far.search(searchPoint, count, distance, results);
	}
}
