/*
 * Uses the same feedback size rule and key stream as OfbMode; only the class differs.
 */
package com.ibm.crypto.provider;

/**
 * Output feedback mode under the name some front ends use; the same mode as OfbMode
 * (which takes RC2 and RC5 parameter specs as well as IVs).
 */
final class OfbMode2 extends OfbMode {

    OfbMode2(int feedbackSize) {
        super(feedbackSize);
    }
}
