/*
 * Keeps priorities and their elements in two parallel arrays laid out as a binary max-heap: index
 * 0 holds the largest key, and the children of i are 2i+1 and 2i+2. offer appends and sifts up,
 * removeMax moves the last entry to the root and sifts down, and replaceMax overwrites the root
 * and sifts down. Both arrays start at 16 slots and double together when full.
 */
package net.ixvovel.rednaxela.kdtree;

import java.util.Arrays;

/**
 * A MaxHeap kept as a binary heap in arrays.
 */
public class BinaryMaxHeap<T> implements MaxHeap<T>
{
	private double[] keys = new double[16];
	private Object[] elements = new Object[16];
	private int size;

	@Override
	public void offer(double priority, T element)
	{
		if(size == keys.length)
		{
			keys = Arrays.copyOf(keys, size * 2);
			elements = Arrays.copyOf(elements, size * 2);
		}
		keys[size] = priority;
		elements[size] = element;
		siftUp(size++);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T getMax()
	{
		return (T) elements[0];
	}

	@Override
	public double getMaxKey()
	{
		return keys[0];
	}

	@Override
	public void removeMax()
	{
		// Requires a non-empty heap; the vacated last slot is nulled so the element is not held.
		size--;
		keys[0] = keys[size];
		elements[0] = elements[size];
		elements[size] = null;
		siftDown(0);
	}

	@Override
	public void replaceMax(double key, T element)
	{
		keys[0] = key;
		elements[0] = element;
		siftDown(0);
	}

	@Override
	public int size()
	{
		return size;
	}

	private void siftUp(int i)
	{
		while(i > 0 && keys[(i - 1) / 2] < keys[i])
		{
			swap(i, (i - 1) / 2);
			i = (i - 1) / 2;
		}
	}

	private void siftDown(int i)
	{
		while(true)
		{
			int largest = i;
			// Example: for i=1 this checks children 3 and 4, but only those below size.
			for(int child = 2 * i + 1; child <= 2 * i + 2 && child < size; child++)
			{
				if(keys[child] > keys[largest])
					largest = child;
			}
			if(largest == i)
				return;
			swap(i, largest);
			i = largest;
		}
	}

	private void swap(int a, int b)
	{
		double key = keys[a];
		keys[a] = keys[b];
		keys[b] = key;
		Object element = elements[a];
		elements[a] = elements[b];
		elements[b] = element;
	}
}
