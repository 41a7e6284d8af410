package com.ibm.crypto.provider;

/**
 * Marks the RC2 cipher. No members: a marker.
 */
interface CipherEngine {
}
