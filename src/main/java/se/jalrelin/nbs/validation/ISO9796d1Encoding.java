package se.jalrelin.nbs.validation;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.Properties;

/**
 * ISO/IEC 9796-1 message recovery on a block that is already RSA-opened (see
 * SignatureVerifier.iso9796RsaVerify, which also takes modulus - s when s is not 6 mod 16).
 * BouncyCastle's ISO9796d1Encoding does the recovery; it runs here over a cipher that passes the
 * block through unchanged.
 */
final class ISO9796d1Encoding
{
	private static final String ALLOW_UNSAFE_MOD = "org.bouncycastle.rsa.allow_unsafe_mod";

	private ISO9796d1Encoding()
	{
	}

	/**
	 * Recovers the message from an opened signature block.
	 *
	 * @param in      The opened block, s or modulus - s, whichever is 6 mod 16
	 * @param inOff   Offset of the block in in
	 * @param inLen   Length of the block
	 * @param bitSize The bit length of the RSA modulus
	 * @return The recovered message
	 * @exception InvalidCipherTextException If the block is not a valid ISO 9796-1 block
	 */
	public static byte[] decodeBlock(byte[] in, int inOff, int inLen, int bitSize)
		throws InvalidCipherTextException
	{
		// The block is already reduced, so its last nibble must be 6. Checking it here keeps
		// BouncyCastle from trying "modulus - block", as the modulus below is only a stand-in
		// with the right bit length.
		if (inLen < 2 || (in[inOff + inLen - 1] & 0x0f) != 6)
		{
			throw new InvalidCipherTextException("block is not congruent to 6 mod 16");
		}

		org.bouncycastle.crypto.encodings.ISO9796d1Encoding recovery =
			new org.bouncycastle.crypto.encodings.ISO9796d1Encoding(new OpenedBlock());

		// BouncyCastle takes the bit size from the key's modulus. 2^bitSize - 1 has that bit
		// length but is no RSA modulus, so its check is switched off for this thread meanwhile.
		BigInteger modulus = BigInteger.ONE.shiftLeft(bitSize).subtract(BigInteger.ONE);
		Properties.setThreadOverride(ALLOW_UNSAFE_MOD, true);
		try
		{
			recovery.init(false, new RSAKeyParameters(false, modulus, BigInteger.ONE));
		}
		finally
		{
			Properties.removeThreadOverride(ALLOW_UNSAFE_MOD);
		}

		return recovery.processBlock(in, inOff, inLen);
	}

	/**
	 * A block cipher that returns its input: the RSA operation has already been done.
	 */
	private static class OpenedBlock implements AsymmetricBlockCipher
	{
		private int myBlockSize = 0;

		public void init(boolean forEncryption, CipherParameters param)
		{
			myBlockSize = (((RSAKeyParameters)param).getModulus().bitLength() + 7) / 8;
		}

		public int getInputBlockSize()
		{
			return myBlockSize;
		}

		public int getOutputBlockSize()
		{
			return myBlockSize;
		}

		public byte[] processBlock(byte[] in, int inOff, int inLen)
		{
			byte[] out = new byte[inLen];
			System.arraycopy(in, inOff, out, 0, inLen);
			return out;
		}
	}
}
