/*
 * Implements a hash-based deterministic random bit generator. init picks the digest, fixes the
 * effective strength, the state width and the entropy source. instantiate turns entropy,
 * personalisation string and nonce into the state values V and C through hashDerivation. generate
 * hashes successive counter values of V to produce output and then advances V with C and the
 * counter. reseed mixes fresh entropy into V. The SecureRandomSpi entry points lazily call
 * engineSetSeed, which runs init and then instantiate on first use, and reseed on later calls.
 * Calls must run in the order init, instantiate, then generate or reseed, because each one mutates
 * V, C, reseed_counter, the entropy buffer and the shared MessageDigest.
 */
package com.ibm.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandomSpi;

/**
 * NIST SP800-90 Hash-Based Deterministic Random Bit Generator.
 *
 * Besides the SecureRandomSpi operations it exposes instantiate, generate
 * and reseed directly.
 */
public class HASHDRBG extends SecureRandomSpi implements IHashDrbg {

    private static final long serialVersionUID = 2596920209735836086L;

    public static final int MIN_STRENGTH =   112; // Min security strength
    public static final int MAX_STRENGTH =   256; // Max interoperable strength
    public static final int SHA1_MAX_STRENGTH =  128; // Max entropy from SHA-1
    public static final int SHA224_MAX_STRENGTH =  192; // Max entropy from SHA-224
    public static final int MIN_SEED_LENGTH =   440; // in bits
    public static final int MAX_SEED_LENGTH =   888; // in bits
    public static final String DEFAULT_DIGEST_ALG;
    
    // defaults
    public static final int DEFAULT_STRENGTH = 256;
    private static final int MIN_SEED_BYTES = 55; // SHA-1
    private static final int MAX_SEED_BYTES = 111; // SHA-384 and SHA-512
    /**
     * generate forces a reseed once reseed_counter reaches this value.
     */
    private static final long MAX_UNTIL_RESEED = 0x1000000000000L; // 2^48

    protected String hashAlgName;
    protected int  security_strength = 0; // in bits
    protected int  ss_bytes = 0;          // in bytes
    /**
     * Width in bytes passed to ByteAdder.add, so all arithmetic on V and its copies is done at
     * this width; init sets it to 55 or 111.
     */
    protected int  seed_byte_count;       // 55 (sha1-224-256), 111 (384, 512)
    /**
     * Entropy buffer that instantiate and reseed read ss_bytes from on each draw; a failed read
     * surfaces as IllegalStateException.
     */
    protected ByteBuffer entropy;
    protected MessageDigest hash;
    private   int    seedlen;   // seed length of V value, in bits
    private int outlenbits;
    protected byte[] V; // internal state V
    protected byte[] C; // internal "constant"
    /**
     * Zero means not yet instantiated; engineSetSeed uses this to choose between instantiate and
     * reseed.
     */
    protected long   reseed_counter = 0;
    protected java.security.SecureRandom sr; // for generating defaults
    protected boolean resistant;
    protected boolean initDone;

    private static final String[] strings;

    // String constants are stored XOR-encoded and decoded at class load
    static {
        DEFAULT_DIGEST_ALG = decode("");
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    /**
     * Each character is XORed with a key chosen by its position modulo 5, so characters 0, 5, 10
     * and so on share one key; the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    public HASHDRBG() {
    }
    
    /**
     * Rejects strengths outside MIN_STRENGTH..MAX_STRENGTH and wraps any digest lookup failure in
     * IllegalArgumentException; init is not run here, so initDone stays false until engineSetSeed
     * runs.
     */
    protected HASHDRBG(String hashAlgName, int strength) {
        super();
        this.security_strength = strength; // in bits
        if (strength < MIN_STRENGTH)
        	throw new IllegalArgumentException(strings[8]);
        if (strength > MAX_STRENGTH)
        	throw new IllegalArgumentException(strings[9]);
        this.hashAlgName = hashAlgName;

        try {
			this.hash = MessageDigest.getInstance(
                           hashAlgName, strings[0]);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
    }

    // Seed bytes come straight from the generator output
    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        // Goes through engineNextBytes, so the first call also triggers lazy instantiation.
        byte[] b = new byte[numBytes];
        engineNextBytes(b);
        return b;
   }
    @Override
    protected void engineNextBytes(byte[] bytes) {
        // With the no-arg constructor, hashAlgName is null and security_strength is 0, so defaults
        // are filled in before a fresh seed is drawn and the generator is instantiated.
        if (!initDone) {
        	if (hashAlgName == null)
        		hashAlgName = DEFAULT_DIGEST_ALG;
        	if (security_strength <= 0)
        		security_strength = MAX_STRENGTH;
        	engineSetSeed(null);
        }
        // generate truncates its output to exactly the requested count; this check guards any
        // other length.
        byte[] result = this.generate(bytes.length, false, null);
        if (result.length != bytes.length)
        	throw new IllegalStateException(strings[13]); 
        else
            System.arraycopy(result,0,bytes,0,result.length);
    }


    @Override
    protected void engineSetSeed(byte[] seed) {
        // Before init, ss_bytes is 0, so getSeed returns 256 bytes; at 256-bit strength init then
        // sets ss_bytes to 32, leaving 32 bytes as entropy and 224 bytes as personalisation
        // string.
        if (seed == null)
            seed = getSeed(ss_bytes);
        if (!initDone) {
        	if (hashAlgName == null)
        		init(DEFAULT_DIGEST_ALG, DEFAULT_STRENGTH, ByteBuffer.wrap(seed), false);
        	else
        		init(hashAlgName, security_strength, ByteBuffer.wrap(seed), false);
        	// A seed shorter than one entropy draw cannot instantiate; clearing initDone makes the
        	// next call rerun init.
        	if (seed.length < ss_bytes) {
        	    initDone = false; // init ran, but nothing is instantiated
        	    throw new IllegalArgumentException(
        	               strings[11] + ss_bytes + 
        	               strings[12]); 
        	}
        } else {
        	// Short seeds are padded with zero bytes up to ss_bytes and longer ones are limited to
        	// their first ss_bytes; for example, a 10-byte seed with ss_bytes 32 gets 22 zeros
        	// appended.
        	this.entropy = ByteBuffer.wrap(java.util.Arrays.copyOf(seed, Math.max(seed.length, ss_bytes)), 0, ss_bytes);
        }
        // First seeding passes the bytes beyond ss_bytes as personalisation string; later calls
        // reseed from the new entropy buffer with no additional input.
        if (this.reseed_counter < 1) {
            byte[] personalisationString = new byte[0];
            if (seed.length > ss_bytes) {
        	    personalisationString = new byte[seed.length - ss_bytes];
                System.arraycopy(seed, ss_bytes, personalisationString, 0, seed.length - ss_bytes);
            }
        	this.instantiate(personalisationString, null);
        } else
        	this.reseed(null);
    }


    /**
     * Configures the digest, security strength, entropy source and
     * prediction resistance, and returns the effective security strength.
     */
    @Override
    public int init(String digestAlgName, int strength, 
    		         ByteBuffer entropy, boolean resistant)
    		throws IllegalArgumentException {
    	// The name must start with the required prefix, and a name already fixed by the
    	// constructor or an earlier init cannot change; the comparison ignores case.
    	if ((digestAlgName == null) || !digestAlgName.startsWith(strings[2]))
    		throw new IllegalArgumentException(strings[4]);
        if (this.hashAlgName != null && !this.hashAlgName.equalsIgnoreCase(digestAlgName))
        	throw new IllegalStateException(strings[3]);
        try {
            this.hash = MessageDigest.getInstance(
                                digestAlgName, strings[0]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        
        // an empty digest reveals the output length of the hash
        byte[] digest = this.hash.digest();
        this.seed_byte_count = MIN_SEED_BYTES; // inits V as sha1-sized out
        this.seedlen = MIN_SEED_LENGTH;
        // Digests shorter than 20 bytes are rejected.
        if (digest == null || digest.length < 20)
            throw new IllegalArgumentException(strings[5]);

        // Validates the strength specification
        outlenbits  = digest.length << 3;
        // The strength must be a whole number of bytes: 120 gives ss_bytes 15 and passes, while
        // 121 also gives 15 but 15 << 3 is 120, so it is rejected.
        this.ss_bytes = strength >> 3;
        if (ss_bytes << 3 != strength)
        	throw new IllegalArgumentException(strings[1]);

        // Minimum security strength is 112 bits
        if (strength <= MIN_STRENGTH) {
             this.security_strength = MIN_STRENGTH;
        }
        // SHA-1 -- 160 bits of output, at most 128 bits of strength
        else if (digest.length == 20) {
	    	 if (strength > SHA1_MAX_STRENGTH)
	    		 throw new IllegalArgumentException(strings[5]);
	    	 this.security_strength = 128;
         }
        else if (digest.length == 28) { // SHA224: supported lengths 112, 128, 192 
	    	 if (strength > SHA224_MAX_STRENGTH)
	    		 throw new IllegalArgumentException(strings[5]);
	    	 if ((strength > 112) && (strength <= 128))
	        	 this.security_strength = 128;
	         else if ((strength > 128) && (strength <= 192))
	        	 this.security_strength = 192;
         }
        else {
     	     // Digests over 32 bytes widen V to 111 bytes (888 bits); a 32-byte digest keeps 55
     	     // bytes (440 bits). A request of 200 becomes 256.
     	     if (digest.length > 32) {
     	    	 this.seed_byte_count = MAX_SEED_BYTES; // 55 -> 111 for SHA-384/512
     	    	 this.seedlen = MAX_SEED_LENGTH;
     	     }
	    	 if (strength > MAX_STRENGTH)
	    		 throw new IllegalArgumentException(strings[5]);
        	 if ((strength > 112) && (strength <= 128))
        		 this.security_strength = 128;
        	 else if ((strength > 128) && (strength <= 192))
        		 this.security_strength = 192;
        	 else if ((strength > 192) && (strength <= 256))
        		 this.security_strength = 256;
         }

        // Recomputed from the effective strength, so a request of 200 draws 32 bytes per seeding
        // rather than 25.
        this.ss_bytes = this.security_strength >> 3; // entropy drawn for the strength in effect
        // The buffer is kept as given, and later draws consume from its current position.
        this.entropy = entropy;
        this.resistant = resistant;
        this.initDone = true;
    	return this.security_strength;
    	
    }
    
    /**
     * Derives the initial V and C state from entropy input, personalisation
     * string and nonce. Must be called before a reseed or generate.
     */
    @Override
    public void  instantiate(byte[] personalisationString, byte[] nonce) {
        int nonceLength = 0;
        int perslen = 0;
        if (nonce != null)
            nonceLength = nonce.length;
        if (personalisationString != null)
            perslen = personalisationString.length;
        byte[] entropyInput = null;
        // Without a buffer that still has bytes left, getSeed(0) supplies 256 fresh bytes instead
        // of ss_bytes.
        if (this.entropy != null && this.entropy.remaining() != 0) {
        	entropyInput = new byte[ss_bytes];
        	try {
				this.entropy.get(entropyInput);
			} catch (Exception e) {
				throw new IllegalStateException(strings[7], e);
			}
        } else {
        	entropyInput = getSeed(0);
        }

        // seed = entropy_input || personalisation_string || nonce
        byte[] seed = new byte[entropyInput.length + perslen + nonceLength];
        System.arraycopy(entropyInput, 0, seed, 0, entropyInput.length);
        if (perslen > 0)
        	System.arraycopy(personalisationString, 0, seed,
                           entropyInput.length, personalisationString.length);
        if (nonceLength != 0)
        	System.arraycopy(nonce, 0, seed, 
        		entropyInput.length + perslen, nonceLength);

        // seed is really "seed_material" in 10.1
        this.V = this.hashDerivation(this.hash, outlenbits, seed, seedlen);
        byte[] tmp = new byte[V.length + 1];
        tmp[0] = 0x0;
        System.arraycopy(V, 0, tmp, 1, V.length);
        this.C = this.hashDerivation(this.hash, outlenbits, tmp, seedlen);
        // A counter of 1 marks the generator as instantiated for engineSetSeed.
        this.reseed_counter = 1;       
    }

    /**
     * Generates the requested number of bytes, reseeding first when
     * prediction resistance is requested or the reseed counter is exhausted.
     */
    
    @Override
    public byte[] generate(int bytes, boolean prediction_resistance, byte[] input) {
    	// bytes must stay below 2^28 for bits to fit in an int.
    	int bits = (bytes << 3);
        // Prediction resistance can only be requested when init enabled it.
        if (prediction_resistance && !this.resistant) 
        	throw new IllegalArgumentException(strings[14]);
    	
        // Reseed as required
        if (this.reseed_counter >= MAX_UNTIL_RESEED || prediction_resistance) {
        	this.reseed(input);
        	input = null;
        }
        
        Object workV = null;
        // w = Hash(0x02 || V || input) and V becomes (V + w) modulo 2^(8*seed_byte_count).
        if (input != null) {
        	Object workHash = null;
        	hash.update((byte) 0x02);
        	hash.update(this.V);
            byte[] w = hash.digest(input);        	
            this.V = ByteAdder.add(seed_byte_count, V, w);
        }        

        // Example: 100 bytes with a 32-byte digest gives 800 bits, which is 4 blocks or 128 bytes,
        // truncated to 100 below.
        int required = this.blocksNeeded(bits, outlenbits);
        // Works on a copy, so the per-block increment leaves V untouched for the update step.
        byte[] dataV = V.clone();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int y = 1; y <= required; y++) {
            try {
				output.write(hash.digest(dataV));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
            dataV = ByteAdder.add(seed_byte_count, dataV, intToBytes(1));
        }
        byte[] genData = output.toByteArray();
        if (genData.length > bytes) {
        	byte[] out = new byte[bytes];
        	System.arraycopy(genData, 0, out, 0, bytes);
        	genData = out;
        }
        Object workC = null;
        // The update hashes 0x03 || V, using the V from before the output loop.
        hash.update((byte) 0x03);
        byte[] hash_w = hash.digest(V);
        
        // V = V + hash_w + C + reseed_counter
        byte[] counterBytes = intToBytes((int) this.reseed_counter);
        // V becomes (V + Hash(0x03||V) + C + counter) modulo 2^(8*seed_byte_count); the counter is
        // narrowed to int first.
        this.V = ByteAdder.add(seed_byte_count, V, hash_w, C, counterBytes);
        this.reseed_counter += 1;
        
        return genData;
    }

    @Override
    public void reseed(byte[] input) {
    	byte[] entropyData;
        int inputLength = 0;
        if (input != null)
            inputLength = input.length;
        entropyData = new byte[ss_bytes];
		try {
			// A null or exhausted buffer throws inside the try and becomes IllegalStateException.
			this.entropy.get(entropyData);
		} catch (Exception e) {
			throw new IllegalStateException(strings[7], e);
		}

        
        // seed_material  = 0x01 || V || entropy_input || additional_input
        byte[] seedMaterial = new byte[1 + V.length + entropyData.length + inputLength];
        seedMaterial[0] = 0x01;
        int offset = 1;
        System.arraycopy(this.V, 0, seedMaterial, offset, V.length);
        offset += V.length;
        System.arraycopy(entropyData, 0, seedMaterial, offset, entropyData.length);
        offset += entropyData.length;
        if (inputLength != 0)
            System.arraycopy(input, 0, seedMaterial, offset, inputLength);
        // V is re-derived from the new seed material, then C from 0x00 || V, and the counter
        // restarts at 1.
        V = hashDerivation(this.hash, outlenbits, seedMaterial, seedlen);

        // new_ctr_seed = 0x00 || V
        // C = Hash_df(new_ctr_seed)
        byte[] newSeed = new byte[V.length + 1];
        newSeed[0] = 0x00;
        System.arraycopy(this.V, 0, newSeed, 1, V.length);
        C = hashDerivation(this.hash, outlenbits, newSeed, seedlen);

        this.reseed_counter = 1;        
    }

    /**
     * Hash_DF(input_string, no_of_bits_to_return)
     * 
     * @param hash -- MessageDigest -- configured
     * @param outlen digest output length in bits
     * @param input_string bytes
     * @param bitsToReturn number of bits to return (always maps to "seedlen")
     * @return returns the requested number of bits of digest data
     */
 
    private byte[] hashDerivation(MessageDigest hash, int outlen,
    		                        byte[] input_string, int bitsToReturn) {
        // Each block is Hash(block number byte || 4-byte bit count || input). Example: 440 bits
        // with a 32-byte digest needs 2 blocks (64 bytes), truncated to 55; 888 bits with SHA-384
        // needs 3 blocks (144 bytes), truncated to 111.
        int blocks = this.blocksNeeded(bitsToReturn, outlen);
        int no_of_bytes_to_return = (bitsToReturn + 7) >> 3;
        byte[] temp = new byte[0];

        ByteArrayOutputStream output = new ByteArrayOutputStream(no_of_bytes_to_return);

        for (int y = 1; y <= blocks; y++) {
            hash.update((byte) y);
            hash.update(intToBytes(bitsToReturn));
            try {
				output.write(hash.digest(input_string));
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

        byte[] full = output.toByteArray();
        // truncate to the requested length
        if (full.length > no_of_bytes_to_return) {
        	temp = full;
        	full = new byte[no_of_bytes_to_return];
        	System.arraycopy(temp, 0, full, 0, full.length);
        }
        
        return full;
    }
    
    /**
     * Writes big-endian: 440 becomes 00 00 01 B8.
     */
    private static final void writeInt(int in, byte[] dst, int offset) {
    	dst[offset] = (byte) (in >>> 24);
    	dst[offset+1] = (byte) (in >>> 16);
    	dst[offset+2] = (byte) (in >>> 8);
    	dst[offset+3] = (byte) in;
    }
    private static final byte[] intToBytes(int i) {
    	byte[] b = new byte[4];
    	writeInt(i, b, 0);
        return b;
    }
    /**
     * Ceiling division on the magnitude of bits: 800 bits over 256 gives 3 with a remainder, so 4.
     */
    private int blocksNeeded(int bits, int blocksOutLen) {
    	
        if (blocksOutLen <= 0) 
            throw new IllegalArgumentException(strings[10]);
    	if (bits < 0)
            bits = -bits;
        int blocksNeeded = bits / blocksOutLen;
        if (blocksNeeded * blocksOutLen != bits)
            ++blocksNeeded;
        return blocksNeeded;
    }

    /** Draws seed material from the provider's SecureRandom, created on first use. */
    private byte[] getSeed(int bytes) {
    	// A non-positive count becomes 256; the SecureRandom is created once and reused.
    	if (bytes <= 0)
    		bytes = 256;
		if (sr == null) {
    		try {
		        sr = java.security.SecureRandom.getInstance(strings[6], strings[0]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return sr.generateSeed(bytes);
    }

}
