/*
 * Holds one Destination, decoded once from a fixed 299-byte array when the class is first
 * initialized.
 */
package unnamed;

import java.nio.ByteBuffer;

final class EncodedParamsHolder
{
	static final Destination parameters;
	
	private EncodedParamsHolder()
	{
	}
	
	static
	{
		// encoded public key data (placeholder)
		parameters = Destination.decode(ByteBuffer.wrap(new byte[299]));
	}
}
