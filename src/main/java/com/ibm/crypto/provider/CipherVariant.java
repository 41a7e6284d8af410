package com.ibm.crypto.provider;

/**
 * Marks the MARS cipher. No members: a marker.
 */
interface CipherVariant {
}
