package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

/**
 * A key specification that the PBE key factory accepts beside PBEKeySpec and SecretKeySpec.
 */
final class PKCS5KeySpec implements KeySpec {
}
