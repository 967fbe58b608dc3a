/*
 * Contract for in-place converters: convert returns how many bytes of the range it processed.
 */
package app.codec;

public interface Converter
{
	int convert(int offset, int length, byte[] array);
}
