/*
 * Plain int constants, not an enum, for states compared with ==.
 */
package com.mivorio.dev245803.app668938;

/**
 * The states InterstitialHelperBase.getAdState() reports.
 */
final class InterstitialState {
    static final int NOT_READY = 0;
    static final int LOADING = 1;
    static final int SHOWING = 2;
    static final int CLOSED = 3;

    private InterstitialState() {
    }
}
