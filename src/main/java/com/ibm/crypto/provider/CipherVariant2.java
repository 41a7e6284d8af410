package com.ibm.crypto.provider;

/**
 * Marks the Blowfish cipher and the DH and ECDH key agreements. No members: a marker.
 */
interface CipherVariant2 {
}
