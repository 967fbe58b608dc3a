/*
 * Contract for objects that are asked to trim memory, given one int argument.
 */
package app.memory;

public interface MemoryTrimListener {
    void performTrimMemory(int i);
}
