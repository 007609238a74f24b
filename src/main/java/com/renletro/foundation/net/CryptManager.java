/*
 * Holds one process-wide RSA key pair in static fields, loaded from two key files or generated
 * with BouncyCastle. When both files exist, init loads them; otherwise it generates a pair and
 * writes both files. Each file is a run of numbers, each stored as a 4-byte length followed by
 * BigInteger bytes: eight numbers in the private file and two in the public one. Load and save
 * must keep the same order.
 */
package com.renletro.foundation.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

public class CryptManager {

	private static Log log = LogFactory.getLog(CryptManager.class);
	
	public static int DEFAULT_CIPHER_STRENGTH = 2048;

	private static final int RSA_KEY_STRENGTH = 2048;

	private static RSAKeyParameters publicKey = null;
	private static RSAPrivateCrtKeyParameters privateKey = null;

	public static void init(String pubKeyFile, String priKeyFile) {

		File pubKf = new File(pubKeyFile);
		File priKf = new File(priKeyFile);
		
		// Loading needs both files; if only one exists, a new pair is generated and both files are
		// overwritten, so the single existing file is lost.
		if (pubKf.exists() && priKf.exists()) {
			// 加密密钥已经存在 直接加载
			try {
				if (pubKf.exists()) {
					loadPublicKey(pubKeyFile);
				}
				if (priKf.exists()) {
					loadPrivateKey(priKeyFile);
				}
			} catch (Exception e) {
				log.error("加载密钥出错.", e);
				throw new IllegalStateException("加载密钥出错.", e);
			}
			
		} else {
			log.debug("密钥文件均不存在,重新成密钥.");
			// 密钥文件不全 需要重新生成密钥
			generateKeyPair();
			// 保存
			try {
				// A save failure is only logged: the new keys stay in memory for this run, but the
				// files may be missing or partial.
				savePrivateKey(privateKey, priKeyFile);
				savePublicKey(publicKey, pubKeyFile);
			} catch (Exception e) {
				log.error("保存密钥出错.");
			}
		}
	}

	private synchronized static void generateKeyPair() {
		try {
			SecureRandom sr = new SecureRandom();
			BigInteger pubExp = new BigInteger("11111", 16);

			// Key size is the larger of DEFAULT_CIPHER_STRENGTH and 2048, so setting the public
			// field to 1024 still gives 2048-bit keys, while 4096 gives 4096-bit keys.
			RSAKeyGenerationParameters RSAKeyGenPara = new RSAKeyGenerationParameters(pubExp, sr,
					Math.max(CryptManager.DEFAULT_CIPHER_STRENGTH, RSA_KEY_STRENGTH), 80);
			RSAKeyPairGenerator RSAKeyPairGen = new RSAKeyPairGenerator();
			RSAKeyPairGen.init(RSAKeyGenPara);

			AsymmetricCipherKeyPair keyPair = RSAKeyPairGen.generateKeyPair();

			CryptManager.publicKey = (RSAKeyParameters) (keyPair.getPublic());
			CryptManager.privateKey = (RSAPrivateCrtKeyParameters) (keyPair.getPrivate());
		} catch (Exception ex) {
			// On failure the fields keep their previous values, which may still be null, and the
			// getters then return null.
			ex.printStackTrace();
		}
	}
	
	public synchronized static RSAKeyParameters getPublickey() {
		if (CryptManager.publicKey == null) {
			// Generating replaces both fields, so a lazy call here also replaces any private key
			// already held.
			generateKeyPair();
		}
		return CryptManager.publicKey;
	}

	public synchronized static RSAPrivateCrtKeyParameters getPrivatekey() {
		if (CryptManager.privateKey == null) {
			generateKeyPair();
		}
		return CryptManager.privateKey;
	}

	public synchronized static void loadPrivateKey(String file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			loadPrivateKey(in);
		} finally {
			in.close();
		}
	}

	public synchronized static void loadPrivateKey(InputStream in) throws Exception {

		BigInteger modulus = readBigInteger(in);
		BigInteger exponent = readBigInteger(in);
		BigInteger publicExponent = readBigInteger(in);
		BigInteger p = readBigInteger(in);
		BigInteger q = readBigInteger(in);
		BigInteger dp = readBigInteger(in);
		BigInteger dq = readBigInteger(in);
		BigInteger qInv = readBigInteger(in);

		in.close();
		
		// The constructor takes the public exponent before the private one, the reverse of the
		// file order, which stores the private exponent second.
		CryptManager.privateKey = new RSAPrivateCrtKeyParameters(modulus, publicExponent, exponent, p, q, dp, dq, qInv);
	}

	public synchronized static void loadPublicKey(String file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			loadPublicKey(in);
		} finally {
			in.close();
		}
	}

	public synchronized static void loadPublicKey(InputStream in) throws Exception {

		BigInteger modulus = readBigInteger(in);
		BigInteger exponent = readBigInteger(in);

		in.close();
		
		CryptManager.publicKey = new RSAKeyParameters(false, modulus, exponent);
	}

	private static BigInteger readBigInteger(InputStream in) throws Exception {
		// A fresh DataInputStream per call works because it adds no buffering, so each read
		// resumes exactly where the previous number ended.
		DataInputStream dataIn = new DataInputStream(in);
		int length = dataIn.readInt();
		byte[] tmp = new byte[length];
		dataIn.readFully(tmp);
		return new BigInteger(tmp);
	}
	

	private static void savePrivateKey(RSAPrivateCrtKeyParameters privateKey, String file) throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try {
			writeBigInteger(out, privateKey.getModulus());
			writeBigInteger(out, privateKey.getExponent());
			writeBigInteger(out, privateKey.getPublicExponent());
			writeBigInteger(out, privateKey.getP());
			writeBigInteger(out, privateKey.getQ());
			writeBigInteger(out, privateKey.getDP());
			writeBigInteger(out, privateKey.getDQ());
			writeBigInteger(out, privateKey.getQInv());
			out.flush();
		} finally {
			out.close();
		}
	}

	private static void savePublicKey(RSAKeyParameters publicKey, String file) throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try {
			writeBigInteger(out, publicKey.getModulus());
			writeBigInteger(out, publicKey.getExponent());
			out.flush();
		} finally {
			out.close();
		}
	}

	private static void writeBigInteger(DataOutputStream out, BigInteger b) throws Exception {
		// toByteArray adds a sign byte when needed: 255 becomes 00 FF, so it is written as the
		// length 00 00 00 02 followed by 00 FF, six bytes in all.
		byte[] tmp = b.toByteArray();
		out.writeInt(tmp.length);
		out.write(tmp);
	}

}
