/*
 * Subtracts the running stream position from 21-bit branch targets inside 16-byte bundles.
 * maskTable, indexed by the low five bits of a bundle's first byte, picks which of three 41-bit
 * slots to check. position grows by the bytes consumed, so consecutive chunks stay aligned.
 */
package app.codec;

public final class Arm64Converter implements Converter
{
	public int position;


	public Arm64Converter(int position)
	{
		this.position = position;
	}

	public static final int[] maskTable =
	{
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		4, 4, 6, 6, 0, 0, 7, 7, 4, 4, 0, 0, 4, 4, 0, 0
	};

	@Override
	public final int convert(int offset, int length, byte[] data)
	{
		int i = offset, end = offset + length - 16;
		while(i <= end)
		{
			// Slot k starts at bit 5 + 41k; for example, slot 2 starts at bit 87, which is byte
			// 10, bit 7.
			for(int shift = 5, k = 0, mask = maskTable[data[i] & 31]; k < 3; k++, shift += 41)
			{
				if ((mask >>> k & 1) == 0)
					continue;
				final int byteOff = shift >>> 3, bitOff = shift & 7;

				// Six little-endian bytes give 48 bits, which covers a 41-bit slot plus up to 7
				// leading offset bits.
				long raw = 0;
				for (int j = 0; j < 6; j++)
					raw |= (data[i + byteOff + j] & 0xFFL) << (8 * j);
				long en = raw >>> bitOff;

				if((en >>> 37 & 0xF) == 0x5 && (en >>> 9 & 7) == 0x0)
				{
					int src = (((((int)(en >>> 36)) & 1) << 20) | ((int)(en >>> 13) & 0xFFFFF)) << 4;
					long dest = (src - (position + (i - offset))) >>> 4;

					// replace the 21-bit target, keep the bits below the slot
					en = (en & ~0x11FFFFE000L | (dest & 0xFFFFFL) << 13
							| (dest & 0x100000L) << 16) << bitOff
							| (1 << bitOff) - 1 & raw;

					for (int j = 0; j < 6; j++)
						data[i + byteOff + j] = (byte)(en >>> (8 * j));
				}
			}
			i += 16;
		}
		// A tail shorter than 16 bytes is neither converted nor counted.
		int converted = i - offset;
		position += converted;
		return converted;
	}
}
