/*
 * Wraps AES with ECB and no padding, with key size and on/off set by conf.cypher_level, plus XOR
 * masking of bytes with a key built from an int. A cypher_level of 0 makes BLOCK 0, which turns
 * decrypt, encrypt, encryptBlock and hide into pass-throughs. The dummy instance returns data
 * unchanged from hide, decrypt and encrypt.
 */
package valvadex.agent;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import valvadex.io.DataOutputX;
import valvadex.util.Base64;

public class Cypher {
	private Cipher enc;
	private Cipher dec;

	private byte[] xor_key;
	private final int BLOCK;
	
	private Configure conf = Configure.getInstance();
	
	private Cypher() {
		// cypher_level is in bits, so 128 gives a BLOCK of 16 bytes. BLOCK is used both as the AES
		// key length and as the unit encrypt pads to.
		BLOCK = conf.cypher_level / 8;
	}

	public Cypher(byte[] cypher_key, int xor_key) {
		this();
		
		try {
			if (BLOCK == 0)
				return;
			// The key is cut or zero-filled to exactly BLOCK bytes. For example, "abc" with BLOCK
			// 16 becomes 'a', 'b', 'c' followed by 13 zero bytes.
			cypher_key = padding(cypher_key);

			SecretKey secretKey = new SecretKeySpec(cypher_key, "AES");
			this.enc = Cipher.getInstance("AES/ECB/NoPadding");
			this.enc.init(Cipher.ENCRYPT_MODE, secretKey);

			this.dec = Cipher.getInstance("AES/ECB/NoPadding");
			this.dec.init(Cipher.DECRYPT_MODE, secretKey);

			this.xor_key = DataOutputX.toBytes(xor_key);
		} catch (Exception e) {
		}
	}

	public byte[] decrypt(byte[] data, int offet, int len) {
		try {
			if (BLOCK == 0)
				return data;
			// NoPadding means len must be a multiple of the AES block size. Any cipher error
			// returns null.
			return this.dec.doFinal(data, offet, len);
		} catch (Exception e) {

			return null;
		}
	}

	/**
	 * Blocksize의 배수로 align 해서 다시 되돌려 보내준다...
	 */
	public byte[] encrypt(byte[] data) {
		if (BLOCK == 0)
			return data;
		
		int len = data.length;
		// For example, 20 bytes with BLOCK 16 are copied into a 32-byte array whose last 12 bytes
		// stay zero. decrypt returns those zero bytes too, so the real length has to be known
		// elsewhere.
		int remainder = len % BLOCK;

		byte[] outb = null;
		if (remainder == 0) {
			outb = data;
		} else {
			outb = new byte[(len / BLOCK + 1) * BLOCK];
			DataOutputX.set(outb, 0, data);
		}

		try {
			return this.enc.doFinal(outb);
		} catch (Exception e) {

			return null;
		}
	}

	/**
	 * Unlike encrypt, the input is not aligned first, so it must already be a multiple of the
	 * block size or null comes back.
	 */
	public byte[] encryptBlock(byte[] data) {
		try {
			if (BLOCK == 0)
				return data;
			return this.enc.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return Block size로 맞추어서...
	 */
	private byte[] padding(byte[] src) {
		if (src.length == BLOCK)
			return src;

		byte[] dest = new byte[BLOCK];
		if (src.length > BLOCK)
			System.arraycopy(src, 0, dest, 0, BLOCK);
		else
			System.arraycopy(src, 0, dest, 0, src.length);

		return dest;
	}

	public byte[] hide(byte[] b) {
		if(BLOCK == 0)
			return b;
		// XORs in place, cycling through xor_key. Applying hide twice restores the input.
		for (int i = 0, j = 0; i < b.length; i++) {
			b[i] = (byte) (b[i] ^ xor_key[j]);
			j = (j + 1) % xor_key.length;
		}
		return b;
	}

	/**
	 * Built with the private constructor, so BLOCK follows cypher_level but no cipher or XOR key
	 * is set.
	 */
	public static Cypher dummy = new Cypher() {
		public byte[] hide(byte[] data) {
			return data;
		}
		public byte[] decrypt(byte[] data, int offet, int len) {
			return data;
		}
		public byte[] encrypt(byte[] data) {
			return data;
		}
	};
	
	/**
	 * Decrypts a fixed Base64 sample with key "abc" and prints the result as text.
	 */
	public static void main(String[] args) throws Exception {
		String x = "eVbgQpyPuBXBKB/mn9wcgLcCbXB5zCcFDss9Arx/ijS3Am1wecwnBQ7LPQK8f4o03nU43P1p6Omvec0s82HEQ/e73qaIPhU5+baZO4XZBns=";
		byte[] nn=Base64.decode(x);
		Cypher cp = new Cypher("abc".getBytes(), 100);
		nn = cp.decrypt(nn, 0, nn.length);
		System.out.println(new String(nn));

	}
}
