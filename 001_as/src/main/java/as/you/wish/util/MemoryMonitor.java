/*
 * Tracks heap use between calls and estimates whether a cache capacity fits in the heap.
 * logMemoryGrowth prints the growth since the previous call and stores current usage in the shared
 * static lastUsedMemory. hasEnoughMemory credits back the current capacity's estimated cost, then
 * subtracts the requested capacity's cost.
 */
package as.you.wish.util;

public class MemoryMonitor {

	static long lastUsedMemory = 0;

	public static void logMemoryGrowth() {

		long currentMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		if (currentMemory - lastUsedMemory > 0) {
			System.out.println("Memory step : " + (currentMemory - lastUsedMemory));
		}

		lastUsedMemory = currentMemory;
	}

	public static boolean hasEnoughMemory(int requestedCapacity, int currentCapacity, long gaugeByteCapacity) {
		final long currentMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		final long availableMemory = Runtime.getRuntime().maxMemory() - currentMemory;

		// Each unit costs the gauge plus 20%: with gauge 1024, 1228.8 bytes, so 1000 units need
		// 1,228,800 bytes; a result of exactly zero returns false.
		final double currentCapacityConso = currentCapacity * (gaugeByteCapacity * 1.2);
		final double requestCapacityConso = requestedCapacity * (gaugeByteCapacity * 1.2);

		final long futureCapacity = availableMemory + (long) currentCapacityConso;
		final double futureCapacityLeft = futureCapacity - requestCapacityConso;

		if (futureCapacityLeft > 0) {
			return true;
		} else {
			return false;
		}
	}
}
