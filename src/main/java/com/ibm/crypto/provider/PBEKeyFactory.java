/*
 * Implements a password-based secret key factory: it wraps a PBEKeySpec, PKCS5KeySpec or
 * SecretKeySpec in a PBEKey tagged with a fixed algorithm name, recovers a PBEKeySpec from a key
 * by turning its encoded bytes into characters, and translates foreign keys by combining those two
 * steps. A static block fills a lookup table and a set of accepted algorithm names by passing
 * constants through toChars and then decode. Construction fails with a SecurityException unless
 * IBMJCE.isClassVerified accepts the runtime class. The nested final subclasses each supply one
 * algorithm name to the shared constructor.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

abstract class PBEKeyFactory extends SecretKeyFactorySpi {
   /**
    * Set once by the constructor and copied onto every key that engineGenerateSecret creates.
    */
   private String algorithm;
   /**
    * Upper-cased names, so a key's algorithm matches whatever its case, because callers upper-case
    * key.getAlgorithm() before the lookup.
    */
   private static HashSet<String> algorithmNames;
   /**
    * Indices 0, 3, 5 and 6 are exception messages, 1 is a message prefix, 2 is the class name that
    * engineGetKeySpec loads, and 4 is compared case-insensitively with a key's format.
    */
   private static final String[] lookupStrings;

   static {
      // toChars must run before decode, because a one-character constant gets its extra XOR before
      // the positional masks are applied.
      String[] strings = new String[7];
      strings[0] = decode(toChars(""));
      strings[1] = decode(toChars(""));
      strings[2] = decode(toChars(""));
      strings[3] = decode(toChars(""));
      strings[4] = decode(toChars(""));
      strings[5] = decode(toChars(""));
      strings[6] = decode(toChars(""));
      lookupStrings = strings;
      // Sixteen names are added below, and any duplicates after upper-casing collapse into one
      // entry.
      algorithmNames = new HashSet<>(16);
      algorithmNames.add(decode(toChars("")).toUpperCase());
      algorithmNames.add(decode(toChars("")).toUpperCase());
      algorithmNames.add(decode(toChars("")).toUpperCase());
      algorithmNames.add(decode(toChars("")).toUpperCase());
      algorithmNames.add(decode(toChars("")).toUpperCase());
      algorithmNames.add(decode(toChars("")).toUpperCase());
      algorithmNames.add(decode(toChars("")).toUpperCase());
      algorithmNames.add(decode(toChars("")).toUpperCase());
      algorithmNames.add(decode(toChars("")).toUpperCase());
      algorithmNames.add(decode(toChars("")).toUpperCase());
      algorithmNames.add(decode(toChars("")).toUpperCase());
      algorithmNames.add(decode(toChars("")).toUpperCase());
      algorithmNames.add(decode(toChars("")).toUpperCase());
      algorithmNames.add(decode(toChars("")).toUpperCase());
      algorithmNames.add(decode(toChars("")).toUpperCase());
      algorithmNames.add(decode(toChars("")).toUpperCase());
   }

   public PBEKeyFactory(String algorithm) {
      // The check comes before the field is set, so a class that fails it never yields an
      // instance.
      if(!IBMJCE.isClassVerified(this.getClass())) {
         throw new SecurityException(lookupStrings[5]);
      } else {
         this.algorithm = algorithm;
      }
   }

   @Override
   protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
      // Reads as spec == null || (none of the three types matches), so a null spec raises the same
      // exception as a spec of the wrong type.
      if(spec == null || !(spec instanceof PBEKeySpec) && !(spec instanceof PKCS5KeySpec) && !(spec instanceof SecretKeySpec)) {
         throw new InvalidKeySpecException(lookupStrings[3]);
      } else {
         return new PBEKey(spec, this.algorithm);
      }
   }

   @Override
   protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass) throws InvalidKeySpecException {
      try {
         // Both the algorithm name and the key format must pass, or the exception carries message
         // 0.
         if(key != null && key instanceof SecretKey && algorithmNames.contains(key.getAlgorithm().toUpperCase()) && key.getFormat().equalsIgnoreCase(lookupStrings[4])) {
            Class supportedClass = Class.forName(lookupStrings[2]);
            // The requested class is accepted when it is the loaded class or a subtype of it, and
            // a null class is rejected with message 3.
            if(keySpecClass != null && supportedClass.isAssignableFrom(keySpecClass)) {
               byte[] encoded = key.getEncoded();
               char[] password = new char[encoded.length];

               for(int i = 0; i < password.length; ++i) {
                  // Only the low seven bits are kept: byte -63 (0xC1) becomes 65 ('A').
                  password[i] = (char)(encoded[i] & 127);
               }

               PBEKeySpec spec = new PBEKeySpec(password);
               // PBEKeySpec holds its own copy of the password, so both temporary arrays can be
               // wiped once the spec exists.
               Arrays.fill(password, ' ');
               Arrays.fill(encoded, (byte)0);
               return spec;
            } else {
               throw new InvalidKeySpecException(lookupStrings[3]);
            }
         } else {
            throw new InvalidKeySpecException(lookupStrings[0]);
         }
      } catch (ClassNotFoundException e) {
         throw new InvalidKeySpecException(lookupStrings[1] + e.getMessage());
      }
   }

   @Override
   protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
      try {
         if (key != null
             && algorithmNames.contains(key.getAlgorithm().toUpperCase())
                 && key.getFormat().equalsIgnoreCase(lookupStrings[4])) {
            // A PBEKey is returned unchanged, while any other accepted key makes a round trip
            // through engineGetKeySpec and engineGenerateSecret, which tags it with this factory's
            // algorithm.
            return (key instanceof PBEKey ? key : this.engineGenerateSecret((PBEKeySpec)this.engineGetKeySpec(key, PBEKeySpec.class)));
         } else {
            throw new InvalidKeyException(lookupStrings[0]);
         }
      } catch (InvalidKeySpecException e) {
         // The spec failure becomes an InvalidKeyException whose message is prefix 6 followed by
         // the original text.
         throw new InvalidKeyException(lookupStrings[6] + e.getMessage());
      }
   }

   // First step of string constant decoding: single-character strings get an extra XOR.
   private static char[] toChars(String encoded) {
      // Works on a fresh array from toCharArray, which decode then changes in place.
      char[] chars = encoded.toCharArray();
      if(chars.length == 1) {
         chars[0] ^= 5;
      }

      return chars;
   }

   // Reverses the XOR masking applied to the string constants.
   private static String decode(char[] chars) {
      for(int i = 0; i < chars.length; ++i) {
         int mask;
         // Masks repeat every five positions as 3, 60, 98, 87, 5: index 7 gives 7 % 5 = 2 and mask
         // 98, and index 5 goes back to mask 3.
         switch(i % 5) {
         case 0:
            mask = 3;
            break;
         case 1:
            mask = 60;
            break;
         case 2:
            mask = 98;
            break;
         case 3:
            mask = 87;
            break;
         default:
            mask = 5;
         }

         chars[i] = (char)(chars[i] ^ mask);
      }

      // Interning lets equal decoded strings share one instance.
      return (new String(chars)).intern();
   }

   // The factories of each password-based encryption algorithm.
   public static final class PBE extends PBEKeyFactory { public PBE() { super("PBE"); } }
   /**
    * The name passed here is only a tag for created keys, while engineGetKeySpec and
    * engineTranslateKey check key names against algorithmNames, which the static block fills on
    * its own.
    */
   public static final class PBEWithMD2AndDES extends PBEKeyFactory { public PBEWithMD2AndDES() { super("PBEWithMD2AndDES"); } }
   public static final class PBEWithMD5AndDES extends PBEKeyFactory { public PBEWithMD5AndDES() { super("PBEWithMD5AndDES"); } }
   public static final class PBEWithSHA1AndDES extends PBEKeyFactory { public PBEWithSHA1AndDES() { super("PBEWithSHA1AndDES"); } }
   public static final class PBEWithMD2AndRC2 extends PBEKeyFactory { public PBEWithMD2AndRC2() { super("PBEWithMD2AndRC2"); } }
   public static final class PBEWithMD5AndRC2 extends PBEKeyFactory { public PBEWithMD5AndRC2() { super("PBEWithMD5AndRC2"); } }
   public static final class PBEWithSHA1AndRC2 extends PBEKeyFactory { public PBEWithSHA1AndRC2() { super("PBEWithSHA1AndRC2"); } }
   public static final class PBEWithMD2AndTripleDES extends PBEKeyFactory { public PBEWithMD2AndTripleDES() { super("PBEWithMD2AndTripleDES"); } }
   public static final class PBEWithMD5AndTripleDES extends PBEKeyFactory { public PBEWithMD5AndTripleDES() { super("PBEWithMD5AndTripleDES"); } }
   public static final class PBEWithSHA1AndTripleDES extends PBEKeyFactory { public PBEWithSHA1AndTripleDES() { super("PBEWithSHA1AndTripleDES"); } }
   public static final class PBEWithSHAAnd128BitRC4 extends PBEKeyFactory { public PBEWithSHAAnd128BitRC4() { super("PBEWithSHAAnd128BitRC4"); } }
   public static final class PBEWithSHAAnd40BitRC4 extends PBEKeyFactory { public PBEWithSHAAnd40BitRC4() { super("PBEWithSHAAnd40BitRC4"); } }
   public static final class PBEWithSHAAnd3KeyTripleDES extends PBEKeyFactory { public PBEWithSHAAnd3KeyTripleDES() { super("PBEWithSHAAnd3KeyTripleDES"); } }
   public static final class PBEWithSHAAnd2KeyTripleDES extends PBEKeyFactory { public PBEWithSHAAnd2KeyTripleDES() { super("PBEWithSHAAnd2KeyTripleDES"); } }
   public static final class PBEWithSHAAnd128BitRC2 extends PBEKeyFactory { public PBEWithSHAAnd128BitRC2() { super("PBEWithSHAAnd128BitRC2"); } }
   public static final class PBEWithSHAAnd40BitRC2 extends PBEKeyFactory { public PBEWithSHAAnd40BitRC2() { super("PBEWithSHAAnd40BitRC2"); } }
}
