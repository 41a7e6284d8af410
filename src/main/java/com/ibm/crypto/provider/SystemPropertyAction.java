/*
 * Reads one system property, whose name is fixed when the class loads, as a PrivilegedAction so
 * that it can run under AccessController.doPrivileged.
 */
package com.ibm.crypto.provider;

import java.security.PrivilegedAction;

final class SystemPropertyAction implements PrivilegedAction {
  private static final String strings;
  
  static {
    strings = deobfuscate("");
  }
  
  // Reverses the XOR obfuscation of the string constant
  private static String deobfuscate(String s) {
    // XORs each character with one of five keys cycling by position, then interns the result.
    char[] chars = s.toCharArray();
    for (int n = 0; n < chars.length; n++) {
      int key;
      switch (n % 5) {
        case 0:
          key = 62;
          break;
        case 1:
          key = 95;
          break;
        case 2:
          key = 39;
          break;
        case 3:
          key = 9;
          break;
        default:
          key = 62;
          break;
      }
      chars[n] = (char)(chars[n] ^ key);
    }
    return new String(chars).intern();
  }
  
  @Override
  public Object run() {
    // Returns null when the property is not set.
    return System.getProperty(strings);
  }
}
