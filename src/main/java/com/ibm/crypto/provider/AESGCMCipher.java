/*
 * Provides AES in GCM mode as a JCE cipher service: the SoftwareGcmCipher engine does the
 * cryptographic work, and the class manages IVs, tag sizes and the AlgorithmParameters that report
 * them. An init call must come before doFinal, because doFinal reads the tag length from
 * algParams. For encryption without a caller IV, nextIv builds 12-byte IVs from a random 4-byte
 * prefix and a descending counter, and each encryption doFinal moves the engine to the next one.
 * With a caller IV, a second encryption is refused until the next init. Decryption needs caller
 * parameters and takes the tag from the end of the input; data arrives in one doFinal call, with
 * AAD passed in beforehand.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Every init overload rewrites decrypting and algParams. doFinal and engineGetOutputSize depend on
 * those values, so no other call is valid before an init.
 */
public class AESGCMCipher extends CipherSpi implements AESConstants, GCMConstants {
   /**
    * Holds key, IV, AAD and tag; all encryption and decryption goes through it.
    */
   private SoftwareGcmCipher gcmEngine = null;
   private boolean decrypting = false;
   /**
    * Counted down by nextIv, which refuses to build an IV once it reaches zero.
    */
   private BigInteger invocationCounter = null;
   /**
    * Four random bytes that start every generated IV until the next reset.
    */
   private byte[] ivPrefix = null;
   /**
    * True when IVs come from nextIv; encryption then advances to a fresh IV instead of setting
    * ivUsed.
    */
   private boolean generateIv = false;
   /**
    * Set after an encryption with a caller-supplied IV so the same key and IV pair cannot encrypt
    * a second message.
    */
   private boolean ivUsed = false;
   /**
    * Current GCM tag length and IV. After each encryption it is replaced with the spec of the IV
    * just used.
    */
   private AlgorithmParameters algParams;
   private static final String[] stringTable;

   public AESGCMCipher() {
      // Construction fails with SecurityException unless IBMJCE reports the class as verified; the
      // engine is created only after that check.
      if (!IBMJCE.isClassVerified(this.getClass())) {
         throw new SecurityException(stringTable[7]);
      } else {
         this.gcmEngine = new SoftwareGcmCipher();
      }
   }

   /**
    * Sizes the result from the tag length: 100 input bytes with a 128-bit tag give 116 bytes when
    * encrypting, and 116 give 100 when decrypting. The checked exceptions of the delegate are
    * reported as IllegalBlockSizeException.
    */
   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException, AEADBadTagException {
      try {
         GCMParameterSpec spec = this.algParams.getParameterSpec(GCMParameterSpec.class);
         byte[] output;
         if (!this.decrypting) {
            output = new byte[inputLen + spec.getTLen() / 8];
         } else {
            // Input shorter than the tag cannot carry one, so it is reported as a bad tag rather
            // than as a size error.
            if (inputLen < spec.getTLen() / 8) {
               throw new AEADBadTagException(stringTable[12]);
            }

            output = new byte[inputLen - spec.getTLen() / 8];
         }

         this.engineDoFinal(input, inputOffset, inputLen, output, 0);
         return output;
      } catch (InvalidParameterSpecException e) {
         throw new IllegalBlockSizeException(e.getMessage());
      } catch (ShortBufferException e) {
         throw new IllegalBlockSizeException(e.getMessage());
      }
   }

   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException, AEADBadTagException, IllegalStateException {
      // Encryption locks a caller IV after one use and rotates a generated IV. Decryption splits
      // off the tag and hands everything to the engine.
      if (!this.decrypting) {
         if (this.ivUsed) {
            throw new IllegalStateException(stringTable[9]);
         }

         // The engine writes the ciphertext followed by the tag, starting at outputOffset.
         this.gcmEngine.encrypt(input, inputOffset, inputLen, output, outputOffset);
         // Captures the IV before any rotation, so the new parameters describe the message just
         // produced; the tag length in bits is the tag byte count times 8.
         GCMParameterSpec spec = new GCMParameterSpec(this.gcmEngine.getTag().length * 8, this.gcmEngine.getIV2());
         if (this.generateIv) {
            // Throws IllegalStateException when the counter is exhausted, which stops further
            // encryption under this key.
            this.gcmEngine.setIV(this.nextIv(false));
         } else {
            this.ivUsed = true;
         }

         // The caller's buffer must hold inputLen plus the tag, for example 20 + 16 = 36 bytes.
         if (output.length - outputOffset < inputLen + this.gcmEngine.getTag().length) {
            throw new ShortBufferException(stringTable[13]);
         } else {
            try {
               // engineGetParameters then returns the IV and tag length a decrypter needs for this
               // message.
               this.algParams = AlgorithmParameters.getInstance(stringTable[2]);
               this.algParams.init(spec);
            } catch (NoSuchAlgorithmException e) {
               throw new RuntimeException(e.getMessage());
            } catch (InvalidParameterSpecException e) {
               throw new RuntimeException(e.getMessage());
            }

            return inputLen + spec.getTLen() / 8;
         }
      } else {
         try {
            GCMParameterSpec spec = this.algParams.getParameterSpec(GCMParameterSpec.class);
            // The tag length comes from the parameters supplied at init, so the sender and
            // receiver must agree on it.
            if (inputLen < spec.getTLen() / 8) {
               throw new AEADBadTagException(stringTable[12]);
            } else if (output.length - outputOffset < inputLen - spec.getTLen() / 8) {
               throw new ShortBufferException(stringTable[14]);
            } else {
               // the tag sits at the end of the ciphertext
               byte[] tag = new byte[spec.getTLen() / 8];
               // For a 48-byte input with a 128-bit tag, bytes inputOffset+32 to inputOffset+47
               // are copied out as the tag.
               System.arraycopy(input, inputOffset + inputLen - spec.getTLen() / 8, tag, 0, tag.length);
               this.gcmEngine.setTag(tag);
               // The full input, tag included, is passed, and the returned count excludes the
               // 16-byte tag (48 in, 32 out).
               this.gcmEngine.decrypt(input, inputOffset, inputLen, output, outputOffset);
               return inputLen - spec.getTLen() / 8;
            }
         } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(e.getMessage());
         }
      }
   }

   protected int engineGetBlockSize() {
      // AES has a 16-byte block for every key size.
      return 16;
   }

   protected byte[] engineGetIV() {
      // Reads the engine's IV, not algParams, so the two can differ once doFinal has moved the
      // engine to a new IV.
      return this.gcmEngine.getIV2();
   }

   protected int engineGetOutputSize(int inputLen) {
      try {
         if (!this.decrypting) {
            // For example, 64 bytes with a 128-bit tag give 80 when encrypting and 48 when
            // decrypting; a failed parameter lookup becomes ProviderException.
            return inputLen + this.algParams.getParameterSpec(GCMParameterSpec.class).getTLen() / 8;
         } else {
            return inputLen - this.algParams.getParameterSpec(GCMParameterSpec.class).getTLen() / 8;
         }
      } catch (InvalidParameterSpecException e) {
         throw new ProviderException(stringTable[8]);
      }
   }

   protected AlgorithmParameters engineGetParameters() {
      // Returns the live object, which is null before the first init.
      return this.algParams;
   }

   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException, IllegalStateException {
      // A random IV cannot be used for decryption, so decrypt and unwrap modes fail here after the
      // flag is set.
      if (opmode == javax.crypto.Cipher.DECRYPT_MODE || opmode == javax.crypto.Cipher.UNWRAP_MODE) {
         this.decrypting = true;
         throw new RuntimeException(stringTable[3]);
      } else {
         this.decrypting = false;
         // Starts a new generated-IV sequence and clears any lock left by a caller IV.
         this.generateIv = true;
         this.ivUsed = false;
         if (key == null) {
            throw new InvalidKeyException(stringTable[4]);
         } else {
            // reset=true draws a fresh prefix and restarts the counter. The SecureRandom argument
            // is not consulted; nextIv makes its own generator.
            byte[] iv = this.nextIv(true);
            // Generated IVs always come with a 128-bit tag here; the spec-based init may rebuild
            // it with a different length.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);

            try {
               this.algParams = AlgorithmParameters.getInstance(stringTable[2]);
               this.algParams.init(spec);
            } catch (NoSuchAlgorithmException e) {
               throw new RuntimeException(e.getMessage());
            } catch (InvalidParameterSpecException e) {
               throw new RuntimeException(e.getMessage());
            }

            try {
               this.gcmEngine.init(key, spec);
            } catch (InvalidAlgorithmParameterException e) {
            }

         }
      }
   }

   // Builds a 12-byte IV from a 4-byte random prefix and a decreasing invocation counter.
   private byte[] nextIv(boolean reset) throws IllegalStateException {
      byte[] iv = null;
      SecureRandom rng = null;
      // On reset, the named SecureRandom algorithm is used if available, else the default
      // generator; the counter restarts from the value in stringTable[11].
      if (reset) {
         try {
            rng = SecureRandom.getInstance(stringTable[10]);
         } catch (NoSuchAlgorithmException e) {
            rng = new SecureRandom();
         }

         this.ivPrefix = new byte[4];
         rng.nextBytes(this.ivPrefix);
         this.invocationCounter = new BigInteger(stringTable[11]);
      }

      // A zero counter means the sequence is used up; throwing prevents a counter value from
      // repeating under one prefix.
      if (!this.invocationCounter.equals(BigInteger.ZERO)) {
         iv = new byte[12];
         System.arraycopy(this.ivPrefix, 0, iv, 0, 4);
         // The counter is right-aligned in bytes 4 to 11: 258 gives {0x01,0x02}, placed at iv[10]
         // and iv[11] with bytes 4 to 9 left zero. It must fit in 8 bytes or it would overwrite
         // the prefix.
         byte[] counterBytes = this.stripSignByte(this.invocationCounter.toByteArray());
         int counterLen = counterBytes.length;
         System.arraycopy(counterBytes, 0, iv, 12 - counterLen, counterLen);
         // Decrementing after use gives each call a distinct value, with 1 as the last usable one.
         this.invocationCounter = this.invocationCounter.subtract(BigInteger.ONE);
         return iv;
      } else {
         throw new IllegalStateException(stringTable[9]);
      }
   }

   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      // Only encryption clears generateIv and ivUsed; decryption keeps whatever IV state was
      // there.
      if (opmode == javax.crypto.Cipher.DECRYPT_MODE || opmode == javax.crypto.Cipher.UNWRAP_MODE) {
         this.decrypting = true;
      } else {
         this.decrypting = false;
         this.generateIv = false;
         this.ivUsed = false;
      }

      if (key == null) {
         throw new InvalidKeyException(stringTable[4]);
      } else {
         if (params != null) {
            if (!(params instanceof GCMParameterSpec)) {
               throw new InvalidAlgorithmParameterException(stringTable[5]);
            }

            GCMParameterSpec gcmSpec;
            // An empty IV asks for a generated one, which is possible only when encrypting.
            if (((GCMParameterSpec)params).getIV().length == 0) {
               if (this.decrypting) {
                  throw new InvalidAlgorithmParameterException(stringTable[3]);
               }

               // The random init sets generateIv, draws the IV and initialises the engine with a
               // 128-bit tag. The engine is then initialised again with the same IV and the
               // caller's tag length.
               this.engineInit(opmode, key, random);
               byte[] generatedIv = this.gcmEngine.getIV2();
               int tagLen = ((GCMParameterSpec)params).getTLen();
               gcmSpec = new GCMParameterSpec(tagLen, generatedIv);

               try {
                  this.algParams = AlgorithmParameters.getInstance(stringTable[2]);
                  this.algParams.init(gcmSpec);
               } catch (NoSuchAlgorithmException e) {
                  throw new RuntimeException(e.getMessage());
               } catch (InvalidParameterSpecException e) {
                  throw new InvalidAlgorithmParameterException(e.getMessage());
               }

               this.gcmEngine.init(key, gcmSpec);
            } else {
               try {
                  // A caller IV is stored and used as given; generateIv stays false, so it
                  // encrypts one message.
                  this.algParams = AlgorithmParameters.getInstance(stringTable[2]);
                  this.algParams.init(params);
               } catch (NoSuchAlgorithmException e) {
                  throw new RuntimeException(e.getMessage());
               } catch (InvalidParameterSpecException e) {
                  throw new InvalidAlgorithmParameterException(e.getMessage());
               }

               this.gcmEngine.init(key, params);
            }
         } else {
            // Null parameters are accepted only for encryption, which falls back to a generated IV
            // and a 128-bit tag.
            if (this.decrypting) {
               throw new InvalidAlgorithmParameterException(stringTable[3]);
            }

            this.engineInit(opmode, key, random);
         }

      }
   }

   protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      // The flags set here are set again by the spec-based overload, which does all the remaining
      // work.
      if (opmode == javax.crypto.Cipher.DECRYPT_MODE || opmode == javax.crypto.Cipher.UNWRAP_MODE) {
         this.decrypting = true;
      } else {
         this.decrypting = false;
         this.generateIv = false;
      }

      if (key == null) {
         throw new InvalidKeyException(stringTable[4]);
      } else {
         GCMParameterSpec gcmSpec = null;
         if (params != null) {
            try {
               // Parameters that cannot yield a GCMParameterSpec are rejected with the same
               // message as a wrong spec type.
               gcmSpec = params.getParameterSpec(GCMParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
               throw new InvalidAlgorithmParameterException(stringTable[5]);
            }

            this.engineInit(opmode, key, gcmSpec, random);
         } else {
            if (this.decrypting) {
               throw new InvalidAlgorithmParameterException(stringTable[3]);
            }

            this.engineInit(opmode, key, random);
         }

      }
   }

   /**
    * Mode and padding are fixed, and requested values are ignored without error.
    */
   protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
   }

   protected void engineSetPadding(String padding) throws NoSuchPaddingException {
   }

   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      // Data cannot be streamed; a message must be passed whole to doFinal.
      throw new ProviderException(stringTable[6]);
   }

   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
      throw new ProviderException(stringTable[6]);
   }

   protected void engineUpdateAAD(byte[] src, int offset, int len) {
      // Copies the range first; bad offset or length values make arraycopy throw before the engine
      // is touched.
      byte[] aad = new byte[len];
      System.arraycopy(src, offset, aad, 0, len);
      this.gcmEngine.setAAD(aad);
   }

   protected void engineUpdateAAD(ByteBuffer src) {
      // Takes every remaining byte and moves the buffer's position to its limit.
      byte[] aad = new byte[src.remaining()];
      src.get(aad, 0, aad.length);
      this.gcmEngine.setAAD(aad);
   }

   protected int engineGetKeySize(Key key) throws InvalidKeyException {
      byte[] encoded = key.getEncoded();
      // A length that AesCrypt rejects produces an InvalidKeyException whose message includes the
      // byte count.
      if (!AesCrypt.isValidKeySize(encoded.length)) {
         throw new InvalidKeyException(stringTable[1] + encoded.length + stringTable[0]);
      } else {
         // Bytes to bits: a 32-byte key gives 256.
         return encoded.length << 3;
      }
   }

   // Drops the leading zero sign byte that BigInteger.toByteArray may add.
   private byte[] stripSignByte(byte[] bytes) {
      if (bytes != null && bytes.length > 1) {
         int length = bytes.length;
         // Strips only an odd-length array whose leading zero precedes a byte with its high bit
         // set; 0x8000 gives {0x00,0x80,0x00}, which becomes {0x80,0x00}.
         if (length % 2 == 1 && bytes[0] == 0 && (bytes[1] & 128) == 128) {
            byte[] stripped = new byte[length - 1];
            System.arraycopy(bytes, 1, stripped, 0, stripped.length);
            bytes = stripped;
         }
      }

      return bytes;
   }

   // Decodes the message table.
   static {
      // Each pass through the loop below decodes one text and stores it, filling indexes 0 to 14
      // in order.
      String[] table = new String[15];
      String[] target = table;
      int index = 0;
      String text = "";
      int state = -1;

      decode:
      while(true) {
         char[] chars = text.toCharArray();
         int length = chars.length;

         for(int pos = 0; length > pos; ++pos) {
            char ch = chars[pos];
            int key;
            // Each character is XORed with a key picked by its position mod 5, cycling 36, 105, 5,
            // 67, 90.
            switch(pos % 5) {
            case 0:
               key = 36;
               break;
            case 1:
               key = 105;
               break;
            case 2:
               key = 5;
               break;
            case 3:
               key = 67;
               break;
            default:
               key = 90;
            }

            chars[pos] = (char)(ch ^ key);
         }

         String decoded = (new String(chars)).intern();
         // The starting state -1 takes the default branch and writes index 0. Each later state
         // writes its index and moves to the next one; state 13 writes index 14 and leaves the
         // loop.
         switch(state) {
         case 0:
            target[index] = decoded;
            target = table;
            index = 2;
            text = "";
            state = 1;
            break;
         case 1:
            target[index] = decoded;
            target = table;
            index = 3;
            text = "";
            state = 2;
            break;
         case 2:
            target[index] = decoded;
            target = table;
            index = 4;
            text = "";
            state = 3;
            break;
         case 3:
            target[index] = decoded;
            target = table;
            index = 5;
            text = "";
            state = 4;
            break;
         case 4:
            target[index] = decoded;
            target = table;
            index = 6;
            text = "";
            state = 5;
            break;
         case 5:
            target[index] = decoded;
            target = table;
            index = 7;
            text = "";
            state = 6;
            break;
         case 6:
            target[index] = decoded;
            target = table;
            index = 8;
            text = "";
            state = 7;
            break;
         case 7:
            target[index] = decoded;
            target = table;
            index = 9;
            text = "";
            state = 8;
            break;
         case 8:
            target[index] = decoded;
            target = table;
            index = 10;
            text = "";
            state = 9;
            break;
         case 9:
            target[index] = decoded;
            target = table;
            index = 11;
            text = "";
            state = 10;
            break;
         case 10:
            target[index] = decoded;
            target = table;
            index = 12;
            text = "";
            state = 11;
            break;
         case 11:
            target[index] = decoded;
            target = table;
            index = 13;
            text = "";
            state = 12;
            break;
         case 12:
            target[index] = decoded;
            target = table;
            index = 14;
            text = "";
            state = 13;
            break;
         case 13:
            target[index] = decoded;
            break decode;
         default:
            target[index] = decoded;
            target = table;
            index = 1;
            text = "";
            state = 0;
         }
      }

      // The static field is assigned only after all 15 entries have been written.
      stringTable = table;
   }
}
