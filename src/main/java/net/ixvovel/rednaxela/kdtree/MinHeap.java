package net.ixvovel.rednaxela.kdtree;

/**
 * Interface for a simple MinHeap
 */
public interface MinHeap<T>
{
	/**
	 * Adds an element to the heap with specified priority.
	 * @param priority The priority
	 * @param element The element
	 */
	public void offer(double priority, T element);

	/**
	 * @return The element with smallest "key"
	 */
	public T getMin();

	/**
	 * @return The smallest key
	 */
	public double getMinKey();

	/**
	 * Removes the smallest element
	 */
	public void removeMin();

	/**
	 * Replace the smallest key and its element, better than removal+addition
	 * @param key The new key.
	 * @param element The new element.
	 */
	public void replaceMin(double key, T element);
	
	/**
	 * Get the number of items on the heap
	 * @return the number of items on the heap
	 */
	public int size();
}
