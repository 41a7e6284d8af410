/*
 * Parses and builds a DER SEQUENCE that holds an algorithm identifier followed by an octet string
 * of encrypted bytes, and compares two such values by their encodings. The byte-array constructor
 * parses its input and keeps a copy as the cached encoding. The two-argument constructor leaves
 * the encoding null until getEncoded first builds and caches it. Arrays are cloned on the way in
 * and out, so callers never share the stored bytes.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;

class EncryptedKeyInfo {
  private AlgorithmId algorithmId;
  
  private byte[] encryptedData;
  
  /**
   * Cached DER encoding: set by the parsing constructor, or built on the first getEncoded call and
   * reused after that.
   */
  private byte[] encodedForm;
  
  private static final String[] strings;
  
  static {
    strings = new String[] { deobfuscate(""), deobfuscate(""), deobfuscate("") };
  }
  
  // Reverses the XOR obfuscation of the string constants
  private static String deobfuscate(String s) {
    // Each character is XORed with one of five keys chosen by its position modulo 5, so the sixth
    // character reuses the first key; the result is interned.
    char[] chars = s.toCharArray();
    for (int n = 0; n < chars.length; n++) {
      int key;
      switch (n % 5) {
        case 0:
          key = 7;
          break;
        case 1:
          key = 69;
          break;
        case 2:
          key = 57;
          break;
        case 3:
          key = 30;
          break;
        default:
          key = 74;
          break;
      }
      chars[n] = (char)(chars[n] ^ key);
    }
    return new String(chars).intern();
  }
  
  public EncryptedKeyInfo(byte[] encoded) throws IOException {
    if (encoded == null)
      throw new IllegalArgumentException(strings[2]); 
    DerValue derValue = new DerValue(encoded);
    // Reads the algorithm identifier and then the octet string from the sequence contents, in that
    // order, and rejects any bytes left after those two.
    if (derValue.getTag() != DerValue.tag_Sequence)
      throw new IOException(strings[1]); 
    this.algorithmId = AlgorithmId.parse(derValue.getData().getDerValue());
    this.encryptedData = derValue.getData().getOctetString();
    if (derValue.getData().available() != 0)
      throw new IOException(strings[0]); 
    // Cloned so that a caller who later changes its array cannot alter what getEncoded returns or
    // what equals compares.
    this.encodedForm = encoded.clone();
  }
  
  public EncryptedKeyInfo(AlgorithmId algorithmId, byte[] encryptedData) {
    this.algorithmId = algorithmId;
    this.encryptedData = encryptedData.clone();
  }
  
  public AlgorithmId getAlgorithmId() {
    return this.algorithmId;
  }
  
  public byte[] getEncryptedData() {
    return this.encryptedData.clone();
  }
  
  public byte[] getEncoded() throws IOException {
    if (this.encodedForm != null)
      return this.encodedForm.clone(); 
    DerOutputStream sequence = new DerOutputStream();
    DerOutputStream contents = new DerOutputStream();
    this.algorithmId.encode(contents);
    contents.putOctetString(this.encryptedData);
    // Produces SEQUENCE { algorithm identifier, OCTET STRING encryptedData }, the same layout the
    // parsing constructor accepts.
    sequence.write(DerValue.tag_Sequence, contents);
    this.encodedForm = sequence.toByteArray();
    return this.encodedForm.clone();
  }
  
  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true; 
    if (!(other instanceof EncryptedKeyInfo))
      return false; 
    try {
      // Equality is byte-for-byte on the DER encodings, so a parsed object and a built one are
      // equal when they encode the same; an encoding failure gives false instead of an exception.
      byte[] thisEncoding = getEncoded();
      byte[] otherEncoding = ((EncryptedKeyInfo)other).getEncoded();
      if (thisEncoding.length != otherEncoding.length)
        return false; 
      for (int i = 0; i < thisEncoding.length; i++) {
        if (thisEncoding[i] != otherEncoding[i])
          return false; 
      } 
      return true;
    } catch (IOException e) {
      return false;
    } 
  }
}
