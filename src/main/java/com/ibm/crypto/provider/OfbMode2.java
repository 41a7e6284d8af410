package com.ibm.crypto.provider;

/**
 * Output feedback mode for the front ends that pass RC2 or RC5 parameter specs as
 * well as IVs; the same mode as OfbMode.
 */
final class OfbMode2 extends OfbMode {

    OfbMode2(int feedbackSize) {
        super(feedbackSize);
    }
}
