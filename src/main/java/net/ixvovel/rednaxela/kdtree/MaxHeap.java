package net.ixvovel.rednaxela.kdtree;

/**
 * Interface for a simple MaxHeap
 */
public interface MaxHeap<T>
{
	/**
	 * Adds an element to the heap with specified priority.
	 * @param priority The priority
	 * @param element The element
	 */
	void offer(double priority, T element);

	/**
	 * @return The element with largest "key"
	 */
	T getMax();

	/**
	 * @return The largest key
	 */
	double getMaxKey();

	/**
	 * Removes the largest element
	 */
	void removeMax();

	/**
	 * Replaces the largest key and its element, better than remove+add
	 * @param key the new key
	 * @param element the new element
	 */
	void replaceMax(double key, T element);
	
	/**
	 * Get the number of items on the heap
	 * @return the number of items on the heap
	 */
	int size();
}
