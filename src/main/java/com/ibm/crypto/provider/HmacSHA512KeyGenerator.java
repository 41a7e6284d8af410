/*
 * Creates HmacSHA512 keys by passing the algorithm name from its string table and the value 128 to
 * RandomKeyGenerator. Construction fails with a SecurityException when IBMJCE does not verify the
 * class.
 */
package com.ibm.crypto.provider;

final public class HmacSHA512KeyGenerator extends RandomKeyGenerator {
    private static final String[] strings;

    public HmacSHA512KeyGenerator() {
	super(strings[1], 128);
	if (!IBMJCE.isClassVerified(getClass())) {

	    throw new SecurityException(strings[0]);
	}
    }

  // Decodes the XOR-masked string table
  static {
  // Decoded at class load: entry 1 goes to the superclass and entry 0 is the exception message.
  String[] encoded = { "", "" };
  String[] s = new String[2];

  for (int i = 0; i < encoded.length; i++) {
      char ac[] = encoded[i].toCharArray();

      for (int j = 0; ac.length > j; j++) {
          char c = ac[j];

          char c1;
           switch (j % 5) {
           case 0: c1 = ','; break;
           case 1: c1 = '#'; break;
           case 2: c1 = 'p'; break;
           case 3: c1 = 'l'; break;
           default: c1 = 'z'; break;
          }

         ac[j] = (char)(c ^ c1);
       }

      s[i] = (new String(ac)).intern();
  }
  strings = s;
  }

}
