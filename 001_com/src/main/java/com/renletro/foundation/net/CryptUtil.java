/*
 * Provides RSA helpers over the Bouncy Castle low-level engine: one lazily created key pair shared
 * by the whole process, plus chunked public-key encryption and private-key decryption of byte
 * arrays. getKeyPair, getPrivateKey and getPublicKey all go through the same synchronized lazy
 * check. The pair is therefore generated on first use and reused afterwards, until generateKeyPair
 * is called again to replace it. Encryption reads input blocks of cipherStrength/16 bytes and
 * decryption reads blocks of cipherStrength/8 bytes, so both sides must pass the same
 * cipherStrength, and the block arithmetic assumes it matches the key size.
 */
package com.renletro.foundation.net;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

public class CryptUtil {

	/**
	 * 默认的秘钥长度
	 */
	public static int DEFAULT_CIPHER_STRENGTH=128;
	
	/**
	 * 秘钥对
	 */
	private static AsymmetricCipherKeyPair KEY_PAIR = null;

	/**
	 * 获取秘钥对
	 * @return
	 */
	public static synchronized AsymmetricCipherKeyPair getKeyPair() {
		if (KEY_PAIR == null)
			generateKeyPair();
		return KEY_PAIR;
	}
	
	/**
	 * 获取私钥
	 * @return
	 */
	public static synchronized RSAPrivateCrtKeyParameters getPrivateKey(){
		return (RSAPrivateCrtKeyParameters) getKeyPair().getPrivate();
	}
	
	/**
	 * 获取公钥
	 * @return
	 */
	public static synchronized RSAKeyParameters getPublicKey(){
		return (RSAKeyParameters) getKeyPair().getPublic();
	}
	
	/**
	 * 生成秘钥对
	 */
	public static synchronized void generateKeyPair(){
		try {
			// The key size is fixed at 128 bits with a prime-test certainty of 80, whatever value
			// DEFAULT_CIPHER_STRENGTH or a caller's cipherStrength holds.
			SecureRandom sr = new SecureRandom(); 
			/*1.设置RSA的公钥指数*/
			BigInteger pubExp = new BigInteger("11111", 16);
			/*2.创建RSAKeyGenerationParameters对象*/
			RSAKeyGenerationParameters RSAKeyGenPara = new RSAKeyGenerationParameters(
			            pubExp, sr, 128, 80);
			/*3.创建RSAKeyPairGenerator*/
			RSAKeyPairGenerator RSAKeyPairGen = new RSAKeyPairGenerator();
			/*4.初始化*/
			RSAKeyPairGen.init(RSAKeyGenPara);
			/*5.生成密钥对*/
			KEY_PAIR = RSAKeyPairGen.generateKeyPair();
		} catch (Exception ex) {
			// Failures are only printed, and KEY_PAIR keeps its previous value. On a first call
			// that value is null, so getPrivateKey and getPublicKey would then fail on the null
			// pair.
			ex.printStackTrace();
		}
	}
	
	/**
	 * 通过公钥加密字节数据
	 * @param srcBytes		待加密的字节数据
	 * @param publicKey		公钥
	 * @param cipherStrength	秘钥长度
	 * @return
	 * @throws Exception
	 */
	public static byte[] encryptWithPublicKey(byte[] srcBytes, RSAKeyParameters publicKey, int cipherStrength) throws Exception {
		if (publicKey == null)
			throw new Exception("请先装载公钥，否则无法进行加密操作");
		byte[] rv = null;	
		AsymmetricBlockCipher eng = new RSAEngine();
		eng.init(true, publicKey);
		byte[] tmp = null;
		
		// Each plain-text chunk is half the key byte length, so cipherStrength 128 gives 16/2 = 8
		// bytes per block. A cipherStrength below 16 makes this 0, and the modulo below then
		// throws ArithmeticException for non-empty input.
		int length = (cipherStrength / 8) / 2;
		if (srcBytes.length > length) {
			// Output is preallocated as one cipherStrength/8 slot per input chunk, counting a
			// short last chunk. For example, 20 bytes give 2 full chunks plus 1 partial, so 3 * 16
			// = 48 bytes.
			int resultLength = ((srcBytes.length % length == 0 ? (srcBytes.length / length)
					: (srcBytes.length / length + 1)) * (cipherStrength / 8));
			rv = new byte[resultLength];
			int leftBytes = srcBytes.length;
			int idx = 0;
			// The offset is derived from the remaining count, so each pass starts where the
			// previous chunk ended. idx advances by the length of the block actually returned.
			while (leftBytes >= length) {
				tmp = eng.processBlock(srcBytes, srcBytes.length - leftBytes, length);
				leftBytes -= length;
				System.arraycopy(tmp, 0, rv, idx, tmp.length);
				idx += tmp.length;
			}
			// A trailing partial chunk is encrypted on its own into the last slot.
			if (leftBytes > 0) {
				tmp = eng.processBlock(srcBytes, srcBytes.length - leftBytes, leftBytes);
				System.arraycopy(tmp, 0, rv, idx, tmp.length);
			}
		} else {
			// Input no longer than one chunk is encrypted as a single block, with no
			// preallocation.
			rv = eng.processBlock(srcBytes, 0, srcBytes.length);
		}
		return rv;
	}
	
	/**
	 * 通过私钥解密缓冲区数据
	 * @param srcBytes	待解密的数据 
	 * @param privateKey 私钥
	 * @param cipherStrength 秘钥长度
	 * @return
	 * @throws Exception
	 */
	public static byte[] decryptWithPrivateKey(byte[] srcBytes, RSAPrivateCrtKeyParameters privateKey, int cipherStrength) throws Exception {
		if (privateKey == null)
			throw new Exception("没有找到私钥，无法进行加密");

		byte[] rv = null;
		AsymmetricBlockCipher eng = new RSAEngine();
		eng.init(false, privateKey);
		// Each cipher block is the full key byte length, which matches the slot size that
		// encryption writes, for example 16 bytes for 128. Decrypted pieces are gathered in a
		// stream rather than a preallocated array.
		int length = cipherStrength / 8;
		if (srcBytes.length > length) {
			int leftBytes = srcBytes.length;
			byte[] tmp = null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (leftBytes >= length) {
				tmp = eng.processBlock(srcBytes, srcBytes.length - leftBytes, length);
				leftBytes -= length;
				out.write(tmp);
			}
			if (leftBytes > 0) {
				tmp = eng.processBlock(srcBytes, srcBytes.length - leftBytes, leftBytes);
				out.write(tmp);
			}
			rv = out.toByteArray();
			out.close();
		} else {
			// Input no longer than one block is decrypted directly.
			rv = eng.processBlock(srcBytes, 0, srcBytes.length);
		}
		return rv;
	}
}
