package unnamed;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CoderResult;

/**
 * Class to read and write values from/into buffers.
 * <p>
 * Some consistency checks are guarded by assertions.
 */
public class BufferSerializer
{
	/**
	 * The UTF-8 Charset instance to use in this class.
	 */
	private final static Charset utf8Charset = Charset.forName("UTF-8");
	
	/**
	 * Put a single byte.
	 */
	public static void putByte(byte value, ByteBuffer out)
	{
		out.put(value);
	}
	
	/**
	 * Put an integer.
	 */
	public static void putInt(int value, ByteBuffer out)
	{
		out.putInt(value);
	}
	
	/**
	 * Get an integer
	 */
	public static int getInt(ByteBuffer in)
	{
		return in.getInt();
	}
	
	/**
	 * Get a string, incoming nulls are preserved.
	 */
	public static String getString(ByteBuffer in)
	{
		try
		{
			int length = in.getInt();
			if (length == -1) // This is a null string
				return null;
			// Limit the buffer to the string's bytes while decoding.
			int originalLimit = in.limit();
			in.limit(in.position() + length);
			String result = utf8Charset.newDecoder().decode(in).toString();
			in.limit(originalLimit);
			return result;
		}
		catch (CharacterCodingException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Put a string, nulls are preserved.
	 */
	public static void putString(String value, ByteBuffer out)
	{
		if (value == null)
		{
			out.putInt(-1);
			return;
		}
		int sizeIndex = out.position();
		out.putInt(0);
		CoderResult result = utf8Charset.newEncoder().encode(CharBuffer.wrap(value), out, true);
		if (result.isOverflow())
		{
			try
			{
				result.throwException();
			}
			catch (CharacterCodingException e)
			{
				throw new RuntimeException(e);
			}
		}
		int length = out.position() - sizeIndex - 4;
		out.putInt(sizeIndex, length);
	}
	
	/**
	 * Get a string from the buffer by processing the buffer as a character array.
	 */
	public static String getStringChars(ByteBuffer in)
	{
		int size = in.getInt();
		if (size == -1) // null string
			return null;
		if (size < 0 || size > in.remaining() / 2)
			throw new BufferUnderflowException();
		
		char[] chars = new char[size];
		for (int i = 0; i < size; i++)
		{
			chars[i] = in.getChar();
		}
		return new String(chars);
	}
	
	/**
	 * Put a string by processing it as a character array.
	 */
	public static void putStringChars(String value, ByteBuffer out)
	{
		if (value == null)
		{
			out.putInt(-1); // null string
			return;
		}
		// We're going to test that this works.
		ByteBuffer test = ByteBuffer.allocate(4 + value.length() * 2);
		
		char[] chars = value.toCharArray();
		int size = chars.length;
		out.putInt(size);
		test.putInt(size);
		for (int i = 0; i < chars.length; i++)
		{
			out.putChar(chars[i]);
			test.putChar(chars[i]);
		}
		assert test.remaining() == 0;
		test.flip();
		assert getStringChars(test).equals(value) : "Converter failed with " + value;
	}
	
	/**
	 * Put a boolean as a byte.
	 */
	public static void putBoolean(boolean b, ByteBuffer out)
	{
		out.put((byte) (b ? 1 : 0));
	}
	
	/**
	 * Get a boolean from a byte.
	 */
	public static boolean getBoolean(ByteBuffer in)
	{
		byte value = in.get();
		assert value == 1 || value == 0 : value;
		return value == 1;
	}
	
	/**
	 * Get a byte.
	 */
	public static byte getByte(ByteBuffer in)
	{
		return in.get();
	}
	
	/**
	 * Get a packed integer.
	 */
	public static int getPackedInt(ByteBuffer in)
	{
		return readPacked(in);
	}
	
	/**
	 * Write a packed integer.
	 */
	public static void putPackedInt(int value, ByteBuffer out)
	{
		writePacked(out, value);
	}
	
	/**
	 * Encode a number compactly; small values take a single byte.
	 */
	public static void writePacked(ByteBuffer out, int data)
	{
		byte firstByte;
		if (data >= 0)
			firstByte = (byte) (data & 0x3f);
		else
		{
			data = -data - 1;
			firstByte = (byte) ((data & 0x3f) | 0x40);
		}
		data >>= 6;
		if (data > 0)
		{
			out.put(firstByte);
			while (data > 0x7f)
			{
				byte b = (byte) (data & 0x7f);
				data >>= 7;
				out.put(b);
			}
			out.put((byte) (-data - 1));
		}
		else
		{
			out.put((byte) (-firstByte - 1));
		}
	}
	
	/**
	 * Decode a number compactly encoded with writePacked.
	 */
	public static int readPacked(ByteBuffer in)
	{
		byte firstByte = in.get();
		if (firstByte < 0)
		{
			firstByte = (byte) (-firstByte - 1);
			if ((firstByte & 0x40) == 0)
				return firstByte;
			return -(firstByte ^ 0x40) - 1;
		}
		int data = (byte) (firstByte & 0xbf), shift = 6;
		if (data >= 0)
		{
			byte b = in.get();
			while (b >= 0)
			{
				data |= b << shift;
				shift += 7;
				b = in.get();
			}
			data += -(b + 1) << shift;
		}
		else
			data = -data - 1;
		if ((firstByte & 0x40) == 0)
			return data;
		return -data - 1;
	}
	
	/**
	 * Convert a String of Hex digits to a byte array.
	 * @param hex A hex encoded string
	 * @return A byte array whose size is half the length of the hex string
	 */
	public static byte[] hexToBytes(String hex)
	{
		byte[] resultBytes = new byte[hex.length() / 2];
		for (int index = 0; index < resultBytes.length; ++index)
		{
			char high = hex.charAt(index * 2);
			char low = hex.charAt(index * 2 + 1);
			resultBytes[index] = (byte) ((Character.digit(high, 16) << 4)
					+ Character.digit(low, 16));
		}
		return resultBytes;
	}
	
	/**
	 * Describe the buffer and dump its backing bytes as hex.
	 */
	public static String dump(ByteBuffer buffer)
	{
		return dumpLimited(buffer, 10_000);
	}
	
	/**
	 * Describe the buffer and dump its backing bytes as hex.
	 * @param limit The maximum number of bytes to dump.
	 */
	public static String dumpLimited(ByteBuffer buffer, int limit)
	{
		String desc = buffer.toString();
		try
		{
			return desc + ": " + toHex(buffer.array(), limit);
		}
		catch (UnsupportedOperationException e)
		{
			// Fallback for buffers without an accessible backing array.
			ByteBuffer dupe = buffer.duplicate();
			dupe.clear();
			byte[] bytes = new byte[dupe.remaining()];
			dupe.get(bytes);
			return desc + ": " + toHex(bytes, limit);
		}
	}
	
	/**
	 * Dump a byte array into a hex encoded string.
	 */
	private static String toHex(byte[] byteArray, int limit)
	{
		if (byteArray == null)
			return "null";
		
		int count = Math.min(limit, byteArray.length);
		char[] hexChars = new char[count * 2];
		for (int position = 0; position < count; position++)
		{
			int byteToTranslate = byteArray[position];
			// Shift right as an unsigned byte.
			int upper = (byteToTranslate >> 4) & 0x0f;
			int lower = byteToTranslate & 0x0f;
			hexChars[position * 2] = (char) (upper > 9 ? 'A' + upper - 10 : '0' + upper);
			hexChars[position * 2 + 1] = (char) (lower > 9 ? 'A' + lower - 10 : '0' + lower);
		}
		return new String(hexChars);
	}
}
