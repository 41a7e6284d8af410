package com.ibm.crypto.provider;

/**
 * Propagating cipher block chaining (PCBC) under the name some front ends use;
 * the same mode as PcbcMode.
 */
final class PcbcMode2 extends PcbcMode {
}
