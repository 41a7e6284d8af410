package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;

import sun.security.action.GetPropertyAction;

/**
 * This class implements the RSA KeyFactory
 * Service Provider Interface (SPI); it is used by the JCA
 * KeyFactory class.
 *
 */
public final class RSAKeyFactory extends KeyFactorySpi
{
    /**
     * RSA modulus length minumum
     */
    public static final int MIN_MODLEN = 512;
    /**
     * RSA modulus length maximum
     */
    public static final int MAX_MODLEN = 16384;
    /**
     * Maximum modulus length when exponent restriction is enabled
     * and public exponent is larger than 64 bits
     */
    public static final int MAX_MODLEN_RESTRICT_EXP = 3072;
    /**
     * Maximum public exponent length (in bits) when exponent restriction enabled
     * and modulus is larger than MAX_MODLEN_RESTRICT_EXP
     */
    public static final int MAX_RESTRICTED_EXPLEN = 64;
    
    private static final boolean restrictExponent;
    
    private static final String[] strings;
    
    private static  final RSAKeyFactory defaultInstance;
    
    /** 
     * Static initialization
     */ 
    static
    {
        // decode the obfuscated message table
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] temp = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 110;
                        break;
                    case 1:
                        mask = 96;
                        break;
                    case 2:
                        mask = 55;
                        break;
                    case 3:
                        mask = 104;
                        break;
                    default:
                        mask = 9;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            temp[i] = new String(chars).intern();
        }
        strings = temp;
        restrictExponent = strings[16].equalsIgnoreCase((String)AccessController.doPrivileged
                                                      (new GetPropertyAction(strings[17],
                                                      strings[16])));
        defaultInstance = new RSAKeyFactory();
    }
    
    /**
     * This method takes an RSA Key (similar to translateKey())
     * returns a valid RSA key.
     *
     * @param key the RSA Key being translated into a valid RSA Key.
     * @return the RSA Key object.
     * @exception InvalidKeyException if invalid key parameter
     */
    static public RSAKey toRSAKey(Key key) throws InvalidKeyException
    {
        if ( key instanceof RSAPrivateCrtKey) {
            java.security.interfaces.RSAPrivateCrtKey crtKey = (java.security.interfaces.RSAPrivateCrtKey)key;
            if (crtKey.getCrtCoefficient() == null)
                return new RSAPrivateKey(crtKey.getModulus(), crtKey.getPrivateExponent());
        }
            
        if (key instanceof RSAPrivateKey ||
            key instanceof RSAPrivateCrtKey ||
            key instanceof RSAPublicKey) {
            return (RSAKey)key;
        }
        
        return (RSAKey) defaultInstance.engineTranslateKey(key);
    }
    
    /**
     *  Checks that the key length is valid according to the specified min and max
     *
     * @param keyLen
     *   key length in bits
     * @param exponent
     *   public exponent, may be null
     * @param minLen
     *   minimum key length allowed in bits -- if 0, minimum is not checked
     * @param maxLen
     *   maximum key length allowed in bits
     * @throws InvalidKeyException
     *    if invalid key length parameter
     */
    public static void checkKeyLengths(int keyLen, BigInteger exponent,
                                       int minLen, int maxLen)
    throws InvalidKeyException {
       if ((minLen > 0) && (keyLen < minLen)) {
          throw new InvalidKeyException(strings[13] + minLen + strings[15]);
       }

       // application limit is set the less of MAX_MODLEN and maxLen
       int realMax = (maxLen < MAX_MODLEN) ? maxLen : MAX_MODLEN;
       if (keyLen > realMax) {
          throw new InvalidKeyException(strings[11] + realMax + strings[12]);
       }
       
       // if exponent length check enabled, reject 
       // if modulus > 3K and exponent length > 64
       if ((restrictExponent) 
           && (exponent!=null)
           && (keyLen > MAX_MODLEN_RESTRICT_EXP)
           && (exponent.bitLength() > MAX_RESTRICTED_EXPLEN)) 
       {
           throw new InvalidKeyException(strings[14]);
       }
    }

    static void checkBitLength(int bitLen, BigInteger exponent) throws InvalidKeyException {
       // round the bit length up to a whole number of bytes
       int len = (bitLen + 7) & (~7);

       checkKeyLengths(len, exponent, MIN_MODLEN, Integer.MAX_VALUE);
    }

    /**
     * Generate a public key object from the <BR>
     * provided key specification (key material).
     *
     * @param keySpec the specification (key material) of the public key.
     *
     * @return the public key.
     * @exception InvalidKeySpecException if bad key spec is given
     */
    @Override
    protected java.security.PublicKey engineGeneratePublic(java.security.spec.KeySpec keySpec) throws InvalidKeySpecException
    {
        try
        {
            if(keySpec instanceof java.security.spec.RSAPublicKeySpec)
            {
                java.security.spec.RSAPublicKeySpec rsaKeySpec = (java.security.spec.RSAPublicKeySpec) keySpec;
                return new RSAPublicKey(rsaKeySpec.getModulus(), rsaKeySpec.getPublicExponent());
            }

            if (keySpec instanceof java.security.spec.X509EncodedKeySpec)
            {
                byte[] bytes = ((java.security.spec.X509EncodedKeySpec)keySpec).getEncoded();
                return new RSAPublicKey(bytes);
            }

            throw new java.security.spec.InvalidKeySpecException(strings[1]);
        }
        catch (InvalidKeyException e)
        {
            throw new java.security.spec.InvalidKeySpecException(strings[8] + e.getMessage());
        }
    }


    /**
     * Generate a private key object from the
     * provided key specification (key material).
     *
     * @param keySpec the specification (key material) of the private key.
     * @return the private key.
     * @exception InvalidKeySpecException if invalid key spec is supplied
     */
    @Override
    protected java.security.PrivateKey engineGeneratePrivate(java.security.spec.KeySpec  keySpec) throws InvalidKeySpecException
    {
        try
        {
            if (keySpec instanceof java.security.spec.PKCS8EncodedKeySpec)
            {
                try {
                    return new RSAPrivateCrtKey(((java.security.spec.PKCS8EncodedKeySpec)keySpec).getEncoded());
                } catch (InvalidKeyException e) {
                    // if unable to parse as a CRT key, fall back to a plain private key
                    return new RSAPrivateKey(((java.security.spec.PKCS8EncodedKeySpec)keySpec).getEncoded());
                }
            }

            if (keySpec instanceof java.security.spec.RSAPrivateCrtKeySpec)
            {
                java.security.spec.RSAPrivateCrtKeySpec crtKeySpec = (java.security.spec.RSAPrivateCrtKeySpec)keySpec;
                return new RSAPrivateCrtKey(crtKeySpec.getModulus(), crtKeySpec.getPrivateExponent(), crtKeySpec.getPublicExponent(), crtKeySpec.getPrimeP(), crtKeySpec.getPrimeQ(), crtKeySpec.getPrimeExponentP(), crtKeySpec.getPrimeExponentQ(), crtKeySpec.getCrtCoefficient());
            }

            if (keySpec instanceof java.security.spec.RSAPrivateKeySpec)
            {
                java.security.spec.RSAPrivateKeySpec rsaKeySpec = (java.security.spec.RSAPrivateKeySpec)keySpec;
                return new RSAPrivateKey(rsaKeySpec.getModulus(), rsaKeySpec.getPrivateExponent());
            }

            throw new java.security.spec.InvalidKeySpecException(strings[1]);
        }
        catch (InvalidKeyException e)
        {
            throw new java.security.spec.InvalidKeySpecException(strings[8] + e.getMessage());
        }

    }

    /**
     * Get a specification (key material) based on the type
     * of a key and the type of a specification. <P>
     *
     * Currently supports<P>
     * <UL>
     * <LI>RSAPublicKey <-> RSAPublicKeySpec
     * <LI>RSAPublicKey <-> X509EncodedKeySpec
     * <LI>RSAPrivateKey <-> RSAPrivateKeySpec
     * <LI>RSAPrivateKey <-> PKCS8EncodedKeySpec
     * <LI>RSAPrivateCrtKey <-> RSAPrivateCrtKeySpec
     * <LI>RSAPrivateCrtKey <-> PKCS8EncodedKeySpec
     * </UL>
     *
     * @param  key       the key which specification (key material)
     *                   is to be returned
     * @param  keySpec   the Class of the specification to return
     *
     * @return the specification (key material) of the requested type
     *
     * @exception InvalidKeySpecException if key cannot be converted to keySpec or
     *                                    unknown key type is supplied.
     */
    @Override
    protected java.security.spec.KeySpec engineGetKeySpec(java.security.Key key, Class keySpec) throws java.security.spec.InvalidKeySpecException
    {
        try
        {
            if(key instanceof java.security.interfaces.RSAPublicKey)
            {
               Class rsaPublicKeySpecClass = Class.forName(strings[5]);
               Class x509KeySpecClass = Class.forName(strings[7]);

               if(rsaPublicKeySpecClass.isAssignableFrom(keySpec))
               {
                   java.security.interfaces.RSAPublicKey rsaPubKey = (java.security.interfaces.RSAPublicKey) key;
                   return new java.security.spec.RSAPublicKeySpec(rsaPubKey.getModulus(), rsaPubKey.getPublicExponent());
               }

               if(x509KeySpecClass.isAssignableFrom(keySpec))
                   return new java.security.spec.X509EncodedKeySpec(key.getEncoded());

               throw new java.security.spec.InvalidKeySpecException(strings[1]);
            }

            if(key instanceof java.security.interfaces.RSAPrivateCrtKey)
            {
               Class rsaPrivateCrtKeySpecClass = Class.forName(strings[3]);
               Class pkcs8KeySpecClass = Class.forName(strings[0]);

               if(rsaPrivateCrtKeySpecClass.isAssignableFrom(keySpec))
               {
                   java.security.interfaces.RSAPrivateCrtKey rsaPrivKey = (java.security.interfaces.RSAPrivateCrtKey) key;
                   return new java.security.spec.RSAPrivateCrtKeySpec(rsaPrivKey.getModulus(), rsaPrivKey.getPublicExponent(), rsaPrivKey.getPrivateExponent(), rsaPrivKey.getPrimeP(), rsaPrivKey.getPrimeQ(), rsaPrivKey.getPrimeExponentP(), rsaPrivKey.getPrimeExponentQ(), rsaPrivKey.getCrtCoefficient());
               }

               if(pkcs8KeySpecClass.isAssignableFrom(keySpec))
                   return new java.security.spec.PKCS8EncodedKeySpec(key.getEncoded());

               throw new java.security.spec.InvalidKeySpecException(strings[1]);
            }

            if(key instanceof java.security.interfaces.RSAPrivateKey)
            {
                Class rsaPrivateKeySpecClass = Class.forName(strings[4]);
                Class pkcs8KeySpecClass = Class.forName(strings[0]);

                if(rsaPrivateKeySpecClass.isAssignableFrom(keySpec))
                {
                    java.security.interfaces.RSAPrivateKey rsaPrivKey = (java.security.interfaces.RSAPrivateKey) key;
                    return new java.security.spec.RSAPrivateKeySpec(rsaPrivKey.getModulus(), rsaPrivKey.getPrivateExponent());
                }

                if(pkcs8KeySpecClass.isAssignableFrom(keySpec))
                    return new java.security.spec.PKCS8EncodedKeySpec(key.getEncoded());

                throw new java.security.spec.InvalidKeySpecException(strings[1]);
            }

            throw new java.security.spec.InvalidKeySpecException(strings[6]);
        }
        catch(ClassNotFoundException e)
        {
            throw new java.security.spec.InvalidKeySpecException(strings[2] + e.getMessage());
        }
    }

    /**
     * Translates an RSA key into a key object of this provider.
     */
    @Override
    protected java.security.Key engineTranslateKey(java.security.Key key) throws InvalidKeyException
    {
        try
        {
            if(key instanceof java.security.interfaces.RSAPublicKey)
            {
                if(key instanceof RSAPublicKey)
                   return key;
                else
                   return engineGeneratePublic((java.security.spec.RSAPublicKeySpec) engineGetKeySpec(key, java.security.spec.RSAPublicKeySpec.class));
            }

            if(key instanceof java.security.interfaces.RSAPrivateCrtKey)
            {
                if(key instanceof RSAPrivateCrtKey)
                   return key;
                else
                   return engineGeneratePrivate((java.security.spec.RSAPrivateKeySpec) engineGetKeySpec(key, java.security.spec.RSAPrivateCrtKeySpec.class));
            }

            if(key instanceof java.security.interfaces.RSAPrivateKey)
            {
                if(key instanceof RSAPrivateKey)
                   return key;
                else
                   return engineGeneratePrivate((java.security.spec.RSAPrivateKeySpec) engineGetKeySpec(key, java.security.spec.RSAPrivateKeySpec.class));
            }

            throw new InvalidKeyException(strings[10]);
        }
        catch(java.security.spec.InvalidKeySpecException e)
        {
            throw new InvalidKeyException(strings[9] + e.getMessage());
        }
    }
}
