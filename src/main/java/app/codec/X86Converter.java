/*
 * Subtracts the stream position from the 32-bit operand after each 0xE8 or 0xE9 byte, but only
 * when the operand's top byte is 0x00 or 0xFF. prevMask records, as bits, which of the last three
 * bytes were candidates that were skipped. It carries over between calls, so history survives
 * chunk boundaries. position starts five bytes past startPos.
 */
package app.codec;

/**
 * Branch converter for x86 CALL and JMP instructions (opcodes 0xE8 and 0xE9).
 */
public final class X86Converter implements Converter
{
	public static final boolean[] validMask =
	{
		true, true, true, false, true, false, false, false
	};
	public static final int[] maskShift =
	{
		0, 1, 2, 2, 3, 3, 3, 3
	};
	public int prevMask = 0;
	public int position;

	public X86Converter(int startPos)
	{
		position = startPos + 5;
	}

	@Override
	public final int convert(int offset, int length, byte[] array)
	{
		int prevPos = offset - 1, end = offset + length - 5, i = offset;
		for(; i <= end; i++)
		{
			if ((array[i] & 0xFE) != 0xE8)
				continue;

			int positionDelta = i - prevPos;
			// A gap of four or more bytes drops the history; otherwise the bits shift by gap-1, so
			// mask 1 with a gap of 2 becomes 2.
			if ((positionDelta & ~3) != 0)
				prevMask = 0;
			else
			{
				prevMask = prevMask << positionDelta - 1 & 7;
				if (prevMask != 0)
				{
					int b = array[i + 4 - maskShift[prevMask]] & 0xFF;
					if (!validMask[prevMask] || b == 0 || b == 0xFF)
					{
						prevMask = prevMask << 1 | 1;
						prevPos = i;
						continue;
					}
				}
			}

			if ((array[i + 4] & 0xFF) == 0 || (array[i + 4] & 0xFF) == 0xFF)
			{
				int v = array[i + 1] & 0xFF | (array[i + 2] & 0xFF) << 8 | (array[i + 3] & 0xFF) << 16
						| (array[i + 4] & 0xFF) << 24;
				int dest;
				while(true)
				{
					dest = v - (position + (i - offset));
					if (prevMask == 0)
						break;
					int shift = maskShift[prevMask] * 8;
					int b = (byte)(dest >>> 24 - shift) & 0xFF;
					if (b != 0 && b != 0xFF)
						break;
					// The low 32-shift bits are flipped and the conversion is retried until that
					// byte is neither 0x00 nor 0xFF.
					v = dest ^ (1 << 32 - shift) - 1;
				}

				array[i + 1] = (byte)dest;
				array[i + 2] = (byte)(dest >>> 8);
				array[i + 3] = (byte)(dest >>> 16);
				array[i + 4] = (byte)~((dest >>> 24 & 1) - 1); // bit 24 clear -> 0x00, set -> 0xFF

				prevPos = i;
				i += 4;
			}
			else
			{
				prevMask = prevMask << 1 | 1;
				prevPos = i;
			}
		}

		int positionDelta = i - prevPos;
		prevMask = (positionDelta & ~3) == 0 ? prevMask << positionDelta - 1 : 0;
		int converted = i - offset;
		position += converted;
		return converted;
	}
}
