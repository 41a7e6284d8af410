/*
 * Fixes HASHDRBG to the DEFAULT_DIGEST_ALG name and a strength of 256, both passed to the
 * superclass constructor.
 */
package com.ibm.crypto.provider;

public final class SHA5DRBG extends HASHDRBG
{
   private static final long serialVersionUID = 5409852467898802316L;
   protected final static String DEFAULT_DIGEST_ALG = "".intern();
   protected final static int DEFAULT_STRENGTH = 256;

   public SHA5DRBG()
   {
      super(DEFAULT_DIGEST_ALG, DEFAULT_STRENGTH);
   }
}
