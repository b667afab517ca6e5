/*
 * Declares one cancel operation that may interrupt work already running.
 */
package com.mivorio.dev245803.app668938;

public interface Cancelable {
    boolean cancel(boolean mayInterruptIfRunning);
}
