/*
 * Finds big-endian 4-byte words whose first byte masks to 0x48 and whose last two bits are 01. It
 * subtracts the stream position from their 26-bit target and writes the result back, keeping the
 * opcode and low bits.
 */
package app.codec;

public final class PowerPcConverter implements Converter
{
	public int position;


	public PowerPcConverter(int position)
	{
		this.position = position;
	}

	@Override
	public final int convert(int offset, int length, byte[] data)
	{
		int i = offset, end = offset + length - 4;
		while(i <= end)
		{
			if((data[i] & 0xFC) == 0x48 && (data[i + 3] & 3) == 1)
			{
				int src = (data[i] & 3) << 24 | (data[i + 1] & 0xFF) << 16 |
						(data[i + 2] & 0xFF) << 8 | data[i + 3] & 0xFC;
				int dest = src - (position + (i - offset));
				data[i] = (byte)(0x48 | dest >>> 24 & 3);
				data[i + 1] = (byte)(dest >>> 16);
				data[i + 2] = (byte)(dest >>> 8);
				data[i + 3] = (byte)(dest | data[i + 3] & 3);
			}
			i += 4;
		}
		int converted = i - offset;
		position += converted;
		return converted;
	}
}
