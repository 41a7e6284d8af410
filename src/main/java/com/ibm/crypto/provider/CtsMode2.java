package com.ibm.crypto.provider;

/**
 * Propagating cipher block chaining (PCBC) under the name some front ends use;
 * the same mode as CtrMode.
 */
final class CtsMode2 extends CtrMode {
}
