/*
 * Holds the 8-byte initialization vector for Triple-DES cipher parameters and converts it between
 * IvParameterSpec, DER octet-string bytes and a readable hex dump. Each engineInit variant sets iv
 * and the getters read it, so an init call must come first. Both init paths reject any IV whose
 * length is not 8, and the format arguments are ignored in favour of DER. Messages, the text
 * around the dump and the spec class name come from decodedStrings, which the static initializer
 * fills.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

final public class DESedeParameters extends AlgorithmParametersSpi
{
  /**
   * Seven slots are filled: the default branch moves to slot 1, cases 0 to 4 move to slots 2
   * through 6, and case 5 publishes the array.
   */
  static
  {
    String[] saDecode = new String[7];
    String sArrayEncode[] = saDecode;
    int sArraySubscript = 0;
    int sElementSubscript = -1;
    String strEncode = "";
    while (true)
    {
      // Each entry is XOR-masked with a repeating five-value key
      char[] charsEncode = strEncode.toCharArray();
      for (int charIndex = 0; charIndex < charsEncode.length; charIndex++)
      {
        int mask;
        switch (charIndex % 5)
        {
          case 0:
            mask = 108;
            break;
          case 1:
            mask = 109;
            break;
          case 2:
            mask = 40;
            break;
          case 3:
            mask = 43;
            break;
          default:
            mask = 5;
            break;
        }
        charsEncode[charIndex] = (char) (charsEncode[charIndex] ^ mask);
      }
      sArrayEncode[sArraySubscript] = new String(charsEncode).intern();
      switch (sElementSubscript)
      {
        case 0:
          sArrayEncode = saDecode;
          sArraySubscript = 2;
          sElementSubscript = 1;
          strEncode = "";
          continue;

        case 1:
          sArrayEncode = saDecode;
          sArraySubscript = 3;
          sElementSubscript = 2;
          strEncode = "";
          continue;

        case 2:
          sArrayEncode = saDecode;
          sArraySubscript = 4;
          sElementSubscript = 3;
          strEncode = "";
          continue;

        case 3:
          sArrayEncode = saDecode;
          sArraySubscript = 5;
          sElementSubscript = 4;
          strEncode = "";
          continue;

        case 4:
          sArrayEncode = saDecode;
          sArraySubscript = 6;
          sElementSubscript = 5;
          strEncode = "";
          continue;

        case 5:
          decodedStrings = saDecode;
          break;

        default:
          sArrayEncode = saDecode;
          sArraySubscript = 1;
          sElementSubscript = 0;
          strEncode = "";
          continue;
      }
      break;
    }
  }

  /**
   * Exactly 8 bytes once set; null before any engineInit.
   */
  private byte[] iv;

  public DESedeParameters () { }

  /**
   * Initializes this parameter object with the specified parameter specification.
   *
   */
  protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException
  {
    // instanceof is false for null, so a null spec gets the same exception as a spec of the wrong
    // type.
    if (!(paramSpec instanceof IvParameterSpec))
      throw new InvalidParameterSpecException(decodedStrings[1]);

    byte[] ivBytes = ((IvParameterSpec)paramSpec).getIV();
    if (ivBytes.length != 8)
      throw new InvalidParameterSpecException(decodedStrings[0]);

    // Cloning keeps this object's copy separate from the array returned by getIV.
    iv = ivBytes.clone();
  }

  /**
   * Imports the specified parameters and decodes them from a DER-encoded
   * octet string.
   *
   */
  protected void engineInit(byte[] params) throws java.io.IOException
  {
    com.ibm.security.util.DerInputStream inStream = null;

    // Bounds errors raised while parsing params are rethrown as IOException, the checked exception
    // this method declares.
    try {
      inStream = new com.ibm.security.util.DerInputStream (params);
    } catch (ArrayIndexOutOfBoundsException indexOutOfBounds) {
      throw new IOException (indexOutOfBounds.getMessage());
    }

    byte[] extractedIV = inStream.getOctetString();
    // The input must be exactly one octet string. An 8-byte IV followed by any extra bytes fails
    // here, before the length check is reached.
    if (inStream.available () != 0)
      throw new IOException(decodedStrings[6]);

    // A well-formed DER octet string of, for example, 16 bytes parses but is rejected here.
    if (extractedIV.length != 8)
      throw new IOException(decodedStrings[0]);

    iv = extractedIV;
  }

  /**
   * Imports the parameters from params. The format is ignored and the
   * DER decoding is always used.
   *
   */
  protected void engineInit(byte[] params, String format) throws java.io.IOException
  {
    engineInit(params);
  }

  /**
   * Returns a (transparent) specification of this parameters
   * parameters object.
   * <code>paramSpec</code> identifies the specification class in which
   * the parameters should be returned.
   *
   */
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
    throws InvalidParameterSpecException
  {

    try {
      // The requested class must be the named class or a subclass of it. The returned spec wraps
      // the current iv.
      Class parameterSpecClass = Class.forName(decodedStrings[4]);
      if (!parameterSpecClass.isAssignableFrom(paramSpec))
        throw new InvalidParameterSpecException(decodedStrings[1]);

      return new IvParameterSpec (iv);

    } catch (ClassNotFoundException cnf) {
      // The loader's message is appended to the fixed prefix.
      throw new InvalidParameterSpecException(decodedStrings[5] + cnf.getMessage());
    }
  }

  /**
   * Returns the parameters DER-encoded as an octet string.
   *
   */
  protected byte[] engineGetEncoded() throws java.io.IOException
  {

    com.ibm.security.util.DerOutputStream outStream = new com.ibm.security.util.DerOutputStream();
    // For an 8-byte iv, this writes the DER octet-string tag, a length byte of 8 and the 8 IV
    // bytes, 10 bytes in all.
    outStream.putOctetString(iv);
    return outStream.toByteArray ();
  }

  /**
   * Returns the parameters encoded. The format is ignored and the
   * DER encoding is always used.
   *
   */
  protected byte[] engineGetEncoded(String format) throws java.io.IOException
  {
    return engineGetEncoded();
  }

  protected String engineToString()
  {
    // The result is the prefix from decodedStrings[3], then the hex dump of iv from
    // HexDumpEncoder.encodeBuffer, then the suffix from decodedStrings[2].
    String fixedString = decodedStrings[3];

    com.ibm.misc.HexDumpEncoder encoder = new com.ibm.misc.HexDumpEncoder();
    fixedString = fixedString + encoder.encodeBuffer(iv);

    return fixedString + decodedStrings[2];
  }
  
  private static final String[] decodedStrings;
}
