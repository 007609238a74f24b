/*
 * Encrypts and decrypts text with raw RSA through Bouncy Castle, using keys read from classpath
 * resources in a length-prefixed BigInteger format. Each direction is a chain of overloads: the
 * string form resolves and loads a key resource, converts text to bytes, and the byte form splits
 * the data into blocks for RSAEngine. Encryption Base64-encodes the plaintext before RSA and the
 * ciphertext after, and decryption undoes these steps in reverse order, so both sides must use the
 * same cipher strength. Keys are written by save methods in the same layout the loaders read.
 */
package com.renletro.foundation.crypt;

import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.encoders.Base64;

public class RSAUtil {

	private static Log log = LogFactory.getLog(RSAUtil.class);

	/**
	 * Key size in bits; it is public and not final, and generateKeyPair and the resource-based
	 * overloads read it on every call, so it must equal the size of the keys stored in the
	 * resources.
	 */
	public static int DEFAULT_CIPHER_STRENGTH = 128;

	/**
	 * 线程安全的生成公私密钥对
	 * 
	 * @return
	 */
	public static synchronized AsymmetricCipherKeyPair generateKeyPair() {
		// The method is synchronized on the class, so concurrent calls run one at a time; any
		// failure is logged and null is returned, so callers must check for null.
		try {
			SecureRandom sr = new SecureRandom();
			BigInteger pubExp = new BigInteger("11111", 16);
			// Arguments are public exponent, random source, key size in bits and prime certainty.
			RSAKeyGenerationParameters RSAKeyGenPara = new RSAKeyGenerationParameters(pubExp, sr, DEFAULT_CIPHER_STRENGTH, 80);
			RSAKeyPairGenerator RSAKeyPairGen = new RSAKeyPairGenerator();
			RSAKeyPairGen.init( RSAKeyGenPara );
			AsymmetricCipherKeyPair keyPair = RSAKeyPairGen.generateKeyPair();
			return keyPair;
		}catch(Exception ex){
			log.error("生成密钥对失败", ex);
		}
		return null;
	}

	/**
	 * 使用默认的公钥加密字符串
	 * @param str 需要加密的文本
	 * @return 加密后的结果
	 * @throws Exception
	 */
	public static String encryptWithPubKey(String str) throws Exception {
		return encryptWithPubKey(str, "public.bin");
	}
	
	/**
	 * 使用指定的公钥加密字符串
	 * @param str 需要加密的文本
	 * @param pubRes 公钥路径
	 * @return 加密后的结果
	 * @throws Exception
	 */
	public static String encryptWithPubKey(String str, String pubRes) throws Exception {
		// A leading slash is added so the name resolves from the classpath root rather than this
		// class's package, e.g. "public.bin" becomes "/public.bin".
		InputStream in = RSAUtil.class.getResourceAsStream(pubRes.startsWith("/") ? pubRes : "/" + pubRes);
		try {
			RSAKeyParameters pubKey = loadPublicKey(in);
			return encryptWithPubKey(str, pubKey, DEFAULT_CIPHER_STRENGTH);
		}finally{
			// The stream is closed even when loading or encryption throws.
			in.close();
		}
	}

	/**
	 * 使用指定的公钥加密字符串，指定密钥的加密强度
	 * @param str 需要加密的文本
	 * @param pubKey 公钥
	 * @param cipherStrength 加密强度
	 * @return 加密后的结果
	 * @throws Exception
	 */
	public static String encryptWithPubKey(String str, RSAKeyParameters pubKey, int cipherStrength) throws Exception{
		byte[] bytes = str.getBytes("UTF-8");
		bytes = encryptWithPubKey(bytes, pubKey, cipherStrength);
		// The RSA output is binary, so it is Base64-encoded again to give printable text.
		return new String(Base64.encode(bytes), "UTF-8");
	}
	
	/**
	 * Warning:有了cipher strength，bytes/输出字节的长度是一个固定的倍数关系！
	 * @param srcBytes 源数据
	 * @param publicKey 公钥
	 * @param cipherStrength 密钥的加密强度
	 */
	public static byte[] encryptWithPubKey(byte[] srcBytes, RSAKeyParameters publicKey, int cipherStrength) throws Exception {
		// 没有公钥则不进行加密
		if(publicKey == null) return srcBytes;
		// The plaintext is Base64-encoded before RSA, so decryption must Base64-decode after RSA.
		srcBytes = Base64.encode(srcBytes);
		byte[] rv = null;
		AsymmetricBlockCipher eng = new RSAEngine();
		eng.init(true, publicKey);//公钥负责加密
		byte[] tmp = null;
		// Each input block is half the key length in bytes, 8 for 128 bits, which keeps its value
		// below the modulus, while each output block is the full key length, 16 bytes.
		int length = cipherStrength / 8 / 2;
		if(srcBytes.length > length){
			//分块数向上取整，乘以每块加密后的长度
			int resultLength = (srcBytes.length % length == 0 ? 
									srcBytes.length/length : 
									srcBytes.length/length + 1 ) * ( cipherStrength/8 );
			rv = new byte[resultLength];
			int leftBytes = srcBytes.length;
			int idx = 0;
			// Full blocks start at offset srcBytes.length minus leftBytes, then a shorter tail
			// block follows if any; idx tracks where the next output block lands in rv.
			while(leftBytes >= length) {
				tmp = eng.processBlock(srcBytes, srcBytes.length - leftBytes, length);
				leftBytes -= length;
				System.arraycopy(tmp, 0, rv, idx, tmp.length);
				idx += tmp.length;
			}
			if(leftBytes > 0) {
				tmp = eng.processBlock(srcBytes, srcBytes.length - leftBytes, leftBytes);
				System.arraycopy(tmp, 0, rv, idx, tmp.length);
			}
		} else {
			// Input no longer than one block is encrypted as a single block.
			rv = eng.processBlock(srcBytes, 0, srcBytes.length);
		}
		return rv;
	}
	
	public static String decryptWithPriKey(String str) throws Exception {
		// Uses the classpath resource private.bin, resolved with the same leading-slash rule as
		// the public key.
		return decryptWithPriKey(str, "private.bin");
	}
	
	public static String decryptWithPriKey(String str, String priRes) throws Exception {
		InputStream in = RSAUtil.class.getResourceAsStream(priRes.startsWith("/") ? priRes : "/"+priRes);
		try {
			RSAPrivateCrtKeyParameters priKey = loadPrivateKey(in);
			return decryptWithPriKey(str, priKey, DEFAULT_CIPHER_STRENGTH);
		}finally{
			// The stream is closed even when loading or decryption throws.
			in.close();
		}
	}
	
	public static String decryptWithPriKey(String str, RSAPrivateCrtKeyParameters priKey, int cipherStrength) throws Exception{
		// Reverses the string encryptor: the outer Base64 is decoded here, RSA and the inner
		// decode happen in the byte overload, then the bytes are read as UTF-8.
		byte[] bytes = Base64.decode(str);
		bytes = decryptWithPriKey(bytes, priKey, cipherStrength);
		return new String(bytes, "UTF-8");
	}
	
	public static byte[] decryptWithPriKey(byte[] srcBytes, RSAPrivateCrtKeyParameters privateKey, int cipherStrength) throws Exception {
		// Unlike encryption, where a null key passes the data through unchanged, a missing key
		// here is an error.
		if(privateKey == null) throw new Exception("没有找到私钥，无法进行加密");
		byte[] rv = null;
		AsymmetricBlockCipher eng = new RSAEngine();
		eng.init(false, privateKey);//私钥负责解密
		// Ciphertext is read in blocks of the full key length, 16 bytes for 128 bits, matching the
		// encryptor's output block size.
		int length = cipherStrength/8;
		if(srcBytes.length > length){
			int leftBytes = srcBytes.length;
			byte[] tmp = null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Decrypted blocks are appended in order, and a trailing partial block is decrypted on
			// its own.
			while(leftBytes >= length) {
				tmp = eng.processBlock(srcBytes, srcBytes.length - leftBytes, length);
				leftBytes -= length;
				out.write(tmp);
			}
			if(leftBytes > 0) {
				tmp = eng.processBlock(srcBytes, srcBytes.length - leftBytes, leftBytes);
				out.write(tmp);
			}
			rv = out.toByteArray();
			out.close();
		} else {
			rv = eng.processBlock(srcBytes, 0, srcBytes.length);
		}
		// The joined plaintext is the Base64 text made before encryption, so it is decoded here;
		// new String uses the platform charset, which is enough for Base64 characters.
		return Base64.decode(new String(rv));
	}
	
	/*
	 * The format of the private key file is:
	 *    modulus				(BigInteger)	
	 *    privateExponent		(BigInteger)	
	 *    publicExponent		(BigInteger)
	 *    prime1				(BigInteger)	
	 *    prime2				(BigInteger)	
	 *    exponent1				(BigInteger)	
	 *    exponent2				(BigInteger)	
	 *    inverse of q mod p	(BigInteger)
	 * 
	 * 		(Integer)
	 * 	an integer containing the bytelength of the bytecode that follows.
	 * 		(Variable number of bytes)
	 * 	the actual bytecode. This can be used in a call to the BigInteger.BigInteger(byte[] bytes) constructor as soon as it is read.
	 */
	private static RSAPrivateCrtKeyParameters loadPrivateKey(InputStream in) throws Exception {
		// Fields are read in the order savePrivateKey writes them; the constructor takes the
		// public exponent before the private one, unlike the file order.
		DataInputStream din = new DataInputStream(in);
		BigInteger modulus 			= readBigInteger(din);
		BigInteger exponent			= readBigInteger(din);
		BigInteger publicExponent 	= readBigInteger(din);
		BigInteger p 				= readBigInteger(din);
		BigInteger q 				= readBigInteger(din);
		BigInteger dp 				= readBigInteger(din);
		BigInteger dq 				= readBigInteger(din);
		BigInteger qInv 			= readBigInteger(din);
		return new RSAPrivateCrtKeyParameters(modulus, publicExponent, exponent, p, q, dp, dq, qInv);
	}
	
	/*
	 * The format of the public key file is:
	 *    modulus				(BigInteger)	
	 *    publicExponent		(BigInteger)	
	 * 
	 * 		(Integer)
	 * 	an integer containing the bytelength of the bytecode that follows.
	 * 		(Variable number of bytes)
	 * 	the actual bytecode. This can be used in a call to the BigInteger.BigInteger(byte[] bytes) constructor as soon as it is read.
	 */
	private static RSAKeyParameters loadPublicKey(InputStream in) throws Exception {
		DataInputStream din = new DataInputStream(in);
		BigInteger modulus = readBigInteger(din);
		BigInteger exponent = readBigInteger(din);
		// The false flag marks these parameters as a public key.
		return new RSAKeyParameters(false, modulus, exponent);
	}
	
	private static BigInteger readBigInteger(DataInputStream in) throws Exception {
		// A 4-byte big-endian length precedes each value; readFully throws EOFException if the
		// stream ends early.
		int length = in.readInt();
		byte[] tmp = new byte[length];
		in.readFully(tmp);
		// The bytes are read as big-endian two's complement, the form toByteArray writes.
		return new BigInteger(tmp);
	}
	
	private static void savePrivateKey(RSAPrivateCrtKeyParameters privateKey, String file) throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		// Write order must match the reads in loadPrivateKey.
		writeBigInteger(out, privateKey.getModulus());
		writeBigInteger(out, privateKey.getExponent());
		writeBigInteger(out, privateKey.getPublicExponent());
		writeBigInteger(out, privateKey.getP());
		writeBigInteger(out, privateKey.getQ());
		writeBigInteger(out, privateKey.getDP());
		writeBigInteger(out, privateKey.getDQ());
		writeBigInteger(out, privateKey.getQInv());
		out.flush();
		out.close();
	}
	
	private static void savePublicKey(RSAKeyParameters publicKey, String file) throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		writeBigInteger(out, publicKey.getModulus());
		writeBigInteger(out, publicKey.getExponent());
		out.flush();
		out.close();
	}
	
	private static void writeBigInteger(DataOutputStream out, BigInteger b) throws Exception {
		// toByteArray may add a sign byte: 255 becomes 00 FF, written as length 2 followed by
		// those two bytes.
		byte[] tmp = b.toByteArray();
		out.writeInt(tmp.length);
		out.write(tmp);
	}
	
	public static void main(String[] args) throws Exception {
		String str = "112345中文abc";
		// Round-trips a sample string through a key pair stored as classpath resources.
		String crypt = encryptWithPubKey(str, "public_rwcard_20131228.bin");
		String txt = decryptWithPriKey(crypt, "private_rwcard_20131228.bin");
		
		PrintWriter out = new PrintWriter(System.out);
		// root supplies the template variables: enc holds the ciphertext and dec the original
		// plaintext.
		Map root = new HashMap();
		root.put("enc", crypt);
		root.put("dec", str);
		
		System.out.println(str);
		System.out.println("加密后：" + crypt);
		System.out.println("解密后：" + txt);
		// The templates call encrypt and decrypt functions with a key-type name and a resource
		// name, writing through the PrintWriter over System.out.
		FreeMarkerUtil.process("加密后：${encrypt(dec,'RSA_PUB','public_rwcard_20131228.bin')}", root, out);
		FreeMarkerUtil.process("解密后：${decrypt(enc,'RSA_PRI','private_rwcard_20131228.bin')}", root, out);
	}
}
