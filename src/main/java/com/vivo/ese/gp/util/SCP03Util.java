/*
 * AES-CMAC helpers over hex strings using ByteUtil and Spongy Castle. calKdf builds a counter-mode
 * KDF label and derives bytes with CMAC as the PRF. calAesMac computes a CMAC over the
 * ICV-prefixed data.
 */
package com.vivo.ese.gp.util;

import com.vivo.ese.util.ByteUtil;

import java.util.Arrays;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.KDFCounterBytesGenerator;
import org.spongycastle.crypto.macs.CMac;
import org.spongycastle.crypto.params.KDFCounterParameters;
import org.spongycastle.crypto.params.KeyParameter;

public class SCP03Util {


	public static String calKdf(String key, String constant, String input, int byteSize) {

		// The label is 11 zero bytes, then the constant, a zero separator byte and a two-byte
		// output length in bits. A byteSize of 128 therefore gives "0080" and 16 output bytes.
		String A = "0000000000000000000000" + constant + "00" + String.format("%04X", byteSize);
		String B = input;

		return kdf(key, A, B, byteSize / 8);

	}


	private static String kdf(String key, String A, String B, int byteSize) {

		BlockCipher blockCipher = new AESEngine();
		CMac cmac = new CMac(blockCipher);

		KDFCounterBytesGenerator kdfGen = new KDFCounterBytesGenerator(cmac);

		// A is fed before the counter and B after it, and the counter is 8 bits wide.
		KDFCounterParameters kdfParams = new KDFCounterParameters( ByteUtil.toByteArray(key), ByteUtil.toByteArray(A),  ByteUtil.toByteArray(B), 8);

		kdfGen.init(kdfParams);
		byte[] cgram = new byte[byteSize];

		kdfGen.generateBytes(cgram, 0, cgram.length);

		return ByteUtil.toHexString(cgram);

	}

	public static String calAesMac(String key, String data, String icv) {
		String temp = icv + data;
		// Prepends the ICV to the data, then returns the full 16-byte CMAC as 32 hex chars.
		return ByteUtil.toHexString(scp03_mac(ByteUtil.toByteArray(key), ByteUtil.toByteArray(temp), 128)).substring(0, 32);
	}



	private static byte[] scp03_mac(byte[] keybytes, byte[] msg, int lengthBits) {

		BlockCipher blockCipher = new AESEngine();
		CMac cmac = new CMac(blockCipher);


		cmac.init (new KeyParameter (keybytes));
		cmac.update (msg, 0, msg.length);

		byte[] out = new byte[cmac.getMacSize()];
		cmac.doFinal(out, 0);

		// Truncates to lengthBits/8 bytes. calAesMac passes 128, which keeps the whole AES block.
		out = Arrays.copyOf(out, lengthBits / 8);

		return out;
	}
}
