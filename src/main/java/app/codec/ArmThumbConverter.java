/*
 * Finds two-halfword pairs marked by 0xF0 and 0xF8 in their high five bits, doubles their 22-bit
 * target, subtracts the stream position and writes the halved result back in the same layout.
 * position starts four bytes past startPos.
 */
package app.codec;

public final class ArmThumbConverter implements Converter
{
	public int position;


	public ArmThumbConverter(int startPos)
	{
		position = startPos + 4;
	}

	@Override
	public final int convert(int offset, int length, byte[] data)
	{
		int i = offset, end = offset + length - 4;
		while(i <= end)
		{
			if((data[i + 1] & 0xF8) == 0xF0 && (data[i + 3] & 0xF8) == 0xF8)
			{
				int src = ((data[i + 1] & 7) << 19 |
				(data[i] & 0xFF) << 11 | (data[i + 3] & 7) << 8 | data[i + 2] & 0xFF) << 1,
				dest = (src - (position + (i - offset))) >>> 1;
				data[i + 1] = (byte)(0xF0 | dest >>> 19 & 7);
				data[i] = (byte)(dest >>> 11);
				data[i + 3] = (byte)(0xF8 | dest >>> 8 & 7);
				data[i + 2] = (byte)dest;
				// A matched pair spans four bytes, so this step and the one below skip it whole.
				i += 2;
			}
			i += 2;
		}
		int converted = i - offset;
		position += converted;
		return converted;
	}
}
