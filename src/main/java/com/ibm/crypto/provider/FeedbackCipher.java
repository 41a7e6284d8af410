package com.ibm.crypto.provider;

/**
 * A block cipher mode that carries state from block to block (every mode but ECB).
 */
interface FeedbackCipher {

    /** Returns the name of the mode. */
    String getFeedback();

    /** Returns the initialization vector in use. */
    byte[] getIV();

    /** Returns the mode to its state right after init. */
    void reset();
}
