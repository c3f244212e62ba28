/*
 * Estimates how much more heap the JVM could still supply by adding never-allocated space to the
 * free part of allocated space, after requesting garbage collection.
 */
package app.fileutil;

public final class MemoryInfo
{
    public static long availableMemory()
    {
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        long allocatedMemory = runtime.totalMemory();
        long maxMemory = runtime.maxMemory();

        long unallocatedMemory = maxMemory - allocatedMemory;
        long freeAllocatedMemory = runtime.freeMemory();

        // Example: max 512 MB, total 200 MB, free 50 MB gives 312 + 50 = 362 MB.
        return unallocatedMemory + freeAllocatedMemory;
    }
}
