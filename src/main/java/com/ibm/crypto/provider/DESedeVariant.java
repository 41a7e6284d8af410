package com.ibm.crypto.provider;

/**
 * Marks the DES and DESede ciphers. No members: a marker.
 */
interface DESedeVariant {
}
