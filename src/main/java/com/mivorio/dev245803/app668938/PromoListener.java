package com.mivorio.dev245803.app668938;

/**
 * Listener a PromoView holds for its host.
 */
public interface PromoListener {
}
