/*
 * Encrypts and decrypts byte arrays with raw RSA block operations from Bouncy Castle, and keeps a
 * table of public keys indexed by an integer type. The three synchronized methods fill and read
 * that shared table. encryptWithPublicKey Base64-encodes the input, cuts it into chunks of half
 * the key's byte length and encrypts each chunk. decryptWithPrivateKey cuts the input at the full
 * key byte length, decrypts each block, joins the results and Base64-decodes them, so it reverses
 * encryptWithPublicKey only when both calls use the same cipherStrength.
 */
package com.renletro.foundation.net;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import jodd.util.Base64;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

public class CryptUtil
{
	/**
	 * Values may be null for a known type. Every read and write goes through the synchronized
	 * static methods, which guard this shared map.
	 */
	private static Map<Integer, RSAKeyParameters> pubKeys;

	static
	{
		pubKeys = new HashMap<Integer, RSAKeyParameters>();
	}

	/**
	 * Stores an external public key built from modulus and exponent; an empty
	 * modulus or exponent stores null for the type.
	 * 
	 * @param type
	 * @param module
	 * @param expont
	 */
	public static synchronized void saveExternalPubKey(int type, byte[] module, byte[] expont)
	{
		// A null stored here makes getExternalPubKey return null, and encryptWithPublicKey then
		// returns its input bytes as they are.
		if (module.length == 0 || expont.length == 0)
		{
			pubKeys.put(type, null);
			return;
		}

		// BigInteger(byte[]) reads the bytes as a signed big-endian two's-complement number, so a
		// first byte of 0x80 or above gives a negative value.
		RSAKeyParameters pubKey = new RSAKeyParameters(false, new BigInteger(module), new BigInteger(expont));
		pubKeys.put(type, pubKey);
	}

	/**
	 * Stores an external public key.
	 * 
	 * @param type
	 * @param pubKey
	 */
	public static synchronized void saveExternalPubKey(int type, RSAKeyParameters pubKey)
	{
		pubKeys.put(type, pubKey);
	}

	/**
	 * Returns the external public key stored for the type.
	 * 
	 * @param type
	 */
	public static synchronized RSAKeyParameters getExternalPubKey(int type)
	{
		return pubKeys.get(type);
	}

	public static byte[] encryptWithPublicKey(byte[] srcBytes, RSAKeyParameters publicKey, int cipherStrength)
			throws Exception
	{
		// A missing key returns the caller's bytes unchanged and not Base64-encoded. The decrypt
		// side has no matching pass-through.
		if (publicKey == null)
		{
			return srcBytes;
		}
		
		byte[] tmp = null;
		// The Base64 text is what gets encrypted. decryptWithPrivateKey decodes it again after
		// decryption.
		String encodeStr = Base64.encodeToString(srcBytes);
		srcBytes = encodeStr.getBytes();
		byte[] rv = (byte[]) null;
		AsymmetricBlockCipher eng = new RSAEngine();
		eng.init(true, publicKey);
		tmp = (byte[])null;
		// Each plaintext chunk is half the key size in bytes, for example 1024 bits gives 1024 / 8
		// / 2 = 64 bytes.
		int length = cipherStrength / 8 / 2;
		if (srcBytes.length > length)
		{
			// Number of chunks, rounded up, times one full key-size block. With 1024 bits and 150
			// encoded bytes: chunks of 64, 64 and 22 give 3 × 128 = 384 bytes.
			int resultLength = (srcBytes.length % length == 0 ? srcBytes.length / length : (srcBytes.length / length) + 1)
					* (cipherStrength / 8);
			rv = new byte[resultLength];

			int leftBytes = srcBytes.length;
			int idx = 0;
			while (leftBytes >= length)
			{
				// srcBytes.length - leftBytes is the offset of the first byte not yet encrypted.
				tmp = eng.processBlock(srcBytes, srcBytes.length - leftBytes, length);
				leftBytes -= length;
				System.arraycopy(tmp, 0, rv, idx, tmp.length);
				idx += tmp.length;
			}
			if (leftBytes > 0)
			{
				// The last, shorter chunk is encrypted on its own.
				tmp = eng.processBlock(srcBytes, srcBytes.length - leftBytes, leftBytes);
				System.arraycopy(tmp, 0, rv, idx, tmp.length);
			}
		} else
		{
			// Input no longer than one chunk is encrypted as a single block.
			rv = eng.processBlock(srcBytes, 0, srcBytes.length);
		}
		return rv;
	}

	public static byte[] decryptWithPrivateKey(byte[] srcBytes, RSAPrivateCrtKeyParameters privateKey,
			int cipherStrength) throws Exception
	{
		// Unlike encryption, a missing key is an error here.
		if (privateKey == null)
		{
			throw new Exception("没有找到私钥，无法进行加密");
		}

		byte[] rv = (byte[])null;
		AsymmetricBlockCipher eng = new RSAEngine();
		eng.init(false, privateKey);
		// Ciphertext blocks are read at the full key byte length, for example 128 bytes for 1024
		// bits, which matches the block size encryptWithPublicKey allots.
		int length = cipherStrength / 8;
		// Input of exactly one block goes to the single-block branch.
		if (srcBytes.length > length)
		{
			int leftBytes = srcBytes.length;
			byte[] tmp = (byte[])null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (leftBytes >= length)
			{
				tmp = eng.processBlock(srcBytes, srcBytes.length - leftBytes, length);
				leftBytes -= length;
				out.write(tmp);
			}
			if (leftBytes > 0)
			{
				tmp = eng.processBlock(srcBytes, srcBytes.length - leftBytes, leftBytes);
				out.write(tmp);
			}
			rv = out.toByteArray();
			out.close();
		} else
		{
			rv = eng.processBlock(srcBytes, 0, srcBytes.length);
		}
		// The joined plaintext is the Base64 text made by encryption, so decoding it gives back
		// the original bytes.
		return Base64.decode(new String(rv));
	}

	public static void main(String[] args) throws Exception
	{
		// Encrypts a short array with the keys and strength from CryptManager, then decrypts it
		// again as a round trip.
		byte[] src = new byte[] { 0, 1, 3, 2, 3, 3 };
		byte[] crypt = CryptUtil.encryptWithPublicKey(src, CryptManager.getPublickey(),
				CryptManager.DEFAULT_CIPHER_STRENGTH);
		byte[] resrc = CryptUtil.decryptWithPrivateKey(crypt, CryptManager.getPrivatekey(),
				CryptManager.DEFAULT_CIPHER_STRENGTH);
		int a = 0;
	}
}
