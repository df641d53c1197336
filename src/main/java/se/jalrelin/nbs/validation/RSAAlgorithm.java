/*
 * Performs RSA modular exponentiation, either directly or via the Chinese Remainder Theorem when
 * prime factors are given, and converts positive results to fixed-length big-endian bytes.
 */
package se.jalrelin.nbs.validation;

import java.math.BigInteger;

final class RSAAlgorithm {

	static private final BigInteger one = BigInteger.valueOf(1);

	private RSAAlgorithm() {
		// to avoid instantiation
	}

	public static BigInteger rsa(BigInteger message, BigInteger modulus, BigInteger exponent, BigInteger p, BigInteger q, BigInteger crtCoefficient) {
		if (p == null) {
			return rsa(message, modulus, exponent);
		}
		// Per-prime exponents are the exponent reduced mod p−1 and q−1, by Fermat's little
		// theorem.
		BigInteger dp = exponent.mod(p.subtract(one));
		BigInteger dq = exponent.mod(q.subtract(one));
		return rsa(message, modulus, exponent, p, q, dp, dq, crtCoefficient);
	}

	public static BigInteger rsa(BigInteger message, BigInteger modulus, BigInteger exponent, BigInteger p, BigInteger q, BigInteger dp, BigInteger dq, BigInteger crtCoefficient) {
		// Recombination needs the coefficient to equal q's inverse mod p; otherwise primes and
		// exponents swap, treating it as p's inverse mod q.
		if (!crtCoefficient.equals(q.modInverse(p))) {
			BigInteger temp = p;
			p = q;
			q = temp;
			BigInteger tempexponent = dp;
			dp = dq;
			dq = tempexponent;
		}
		BigInteger mP = message.mod(p).modPow(dp, p);
		BigInteger mQ = message.mod(q).modPow(dq, q);
		if (mP.equals(mQ)) {
			return mQ;
		}
		// Garner: mQ + q·((mP−mQ)·coefficient mod p); e.g. p=5, q=3, mP=2, mQ=1, coefficient 2
		// gives 3·2+1 = 7.
		return q.multiply(mP.subtract(mQ).mod(p).multiply(crtCoefficient).mod(p)).add(mQ);
	}

	public static BigInteger rsa(BigInteger message, BigInteger modulus, BigInteger exponent) {
		return message.modPow(exponent, modulus);
	}

	public static byte[] toFixedLenByteArray(BigInteger bi, int expectedSize) {
		if (bi.signum() != 1) {
			throw new IllegalArgumentException("BigInteger not positive.");
		}
		byte[] bigEndianArray = bi.toByteArray();
		int bigEndianArrayLength = bigEndianArray.length;
		if (bigEndianArrayLength <= 0) {
			throw new IllegalArgumentException("BigInteger too small.");
		}

		// A leading zero is only a sign byte: 255 yields 00 FF, so expectedSize 3 gives 00 00 FF.
		int unneededByteCount = bigEndianArray[0] == 0 ? 1 : 0;
		int significantByteCount = bigEndianArrayLength - unneededByteCount;
		if (significantByteCount > expectedSize) {
			throw new IllegalArgumentException("BigInteger too large.");
		}
		byte[] result = new byte[expectedSize];
		int padding = expectedSize - significantByteCount;
		System.arraycopy(bigEndianArray, unneededByteCount, result, padding, significantByteCount);

		return result;
	}
}
