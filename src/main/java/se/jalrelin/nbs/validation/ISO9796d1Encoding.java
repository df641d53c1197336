package se.jalrelin.nbs.validation;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.Properties;

/**
 * ISO/IEC 9796-1 message recovery on a block that SignatureVerifier.iso9796RsaVerify has already
 * RSA-opened. BouncyCastle's ISO9796d1Encoding does the recovery, over a cipher that passes the
 * block through unchanged.
 */
class ISO9796d1Encoding
{
	private static final String ALLOW_UNSAFE_MOD = "org.bouncycastle.rsa.allow_unsafe_mod";

	/**
	 * Returns the message recovered from the opened block; bitSize is that of the RSA modulus.
	 */
	public static byte[] decodeBlock(byte[] in, int inOff, int inLen, int bitSize)
		throws InvalidCipherTextException
	{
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
