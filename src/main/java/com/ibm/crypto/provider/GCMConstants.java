package com.ibm.crypto.provider;

/**
 * Marks the classes of the AES-GCM cipher.
 */
interface GCMConstants {
}
