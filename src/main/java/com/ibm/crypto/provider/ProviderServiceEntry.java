/*
 * Registers one algorithm implementation as a JCA service that builds instances by reflection and
 * decides which keys it accepts. newInstance loads the configured class and calls its public
 * no-argument constructor. supportsParameter sorts a key by kind (secret, private, public) and
 * then by its encoding format, refusing PKCS#11 keys marked sensitive. Every literal comes from
 * the static strings table, which is filled when the class loads.
 */
package com.ibm.crypto.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey;

import java.lang.reflect.Constructor;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

class ProviderServiceEntry extends Provider.Service {
  private final Provider provider;
  
  private final String algorithm;
  
  /**
   * True only when the system property named by strings[11] equals strings[10]; the flag is fixed
   * at construction.
   */
  private final boolean debugEnabled;
  
  ProviderServiceEntry(Provider provider, String type, String algorithm, String className, String[] aliases) {
    // Null aliases stay null instead of becoming an empty list; no attributes are passed.
    super(provider, type, algorithm, className, toList(aliases), null);
    this.provider = provider;
    this.algorithm = algorithm;
    if (strings[10].equals(System.getProperty(strings[11]))) {
      this.debugEnabled = true;
    } else {
      this.debugEnabled = false;
    } 
  }
  
  private static List<String> toList(String[] aliases) {
    return (aliases == null) ? null : Arrays.asList(aliases);
  }
  
  @Override
  public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
    Object object = null;
    try {
      getAlgorithm();
      getType();
      // Any failure to load the class, find a public no-argument constructor or run it is rethrown
      // as NoSuchAlgorithmException.
      Class<?> clazz = Class.forName(getClassName());
      clazz.getConstructors();
      Class<?>[] parameterTypes = new Class<?>[1];
      parameterTypes[0] = Class.forName(strings[2]);
      Constructor<?> constructor = clazz.getConstructor(new Class[0]);
      object = constructor.newInstance(new Object[0]);
    } catch (Exception exception) {
      throw new NoSuchAlgorithmException(exception);
    } 
    return object;
  }
  
  @Override
  public boolean supportsParameter(Object parameter) {
    // A null parameter is declined, but a non-Key parameter throws instead of returning false.
    if (parameter == null)
      return false; 
    if (!(parameter instanceof Key))
      throw new InvalidParameterException(strings[8]); 
    getAlgorithm();
    getType();
    Key key = (Key)parameter;
    key.getAlgorithm();
    if (key instanceof SecretKey) {
      String format = key.getFormat();
      if (format == null)
        return true; 
      if (format.equalsIgnoreCase(strings[7]) || 
        format.equalsIgnoreCase(strings[9]) || 
        format.equalsIgnoreCase(strings[6]))
        return true; 
      if (!format.equalsIgnoreCase(strings[5]))
        return false; 
      // A key with the format in strings[5] that is not a PKCS11SecretKey falls through to the
      // final false.
      if (key instanceof PKCS11SecretKey) {
        if (((PKCS11SecretKey)key).getSensitive())
          return false; 
        return true;
      } 
    } else if (key instanceof PrivateKey) {
      String format = key.getFormat();
      if (format == null)
        return true; 
      if (format.equalsIgnoreCase(strings[4]))
        return true; 
      if (!format.equalsIgnoreCase(strings[5]))
        return false; 
      // As for secret keys, a non-sensitive PKCS#11 key passes, and other keys with this format
      // are declined.
      if (key instanceof PKCS11PrivateKey) {
        if (((PKCS11PrivateKey)key).getSensitive())
          return false; 
        return true;
      } 
    } else if (key instanceof PublicKey) {
      String format = key.getFormat();
      if (format == null)
        return true; 
      if (format.equalsIgnoreCase(strings[3]))
        return true; 
      // Public keys get no sensitivity check, so any key with this format passes.
      if (format.equalsIgnoreCase(strings[5]))
        return true; 
      return false;
    } 
    return false;
  }
  
  @Override
  public String toString() {
    // Each added line is a label from the table followed by the value.
    return super.toString() + 
      "\n" + strings[1] + this.provider + 
      "\n" + strings[0] + this.algorithm;
  }
  
  // Strings are stored XOR-masked with a repeating five-value key
  private static String unmask(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The index modulo 5 picks the mask, so index 7 gives 7 % 5 = 2 and mask 40. Applying the
      // same XOR again restores the input.
      switch (i % 5) {
        case 0:
          mask = 85;
          break;
        case 1:
          mask = 31;
          break;
        case 2:
          mask = 40;
          break;
        case 3:
          mask = 68;
          break;
        default:
          mask = 120;
          break;
      } 
      chars[i] = (char)(chars[i] ^ mask);
    } 
    // Interning makes equal table entries share one instance.
    return new String(chars).intern();
  }
  
  private static final String[] strings = new String[] { 
      unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), 
      unmask(""), unmask("") };
}
