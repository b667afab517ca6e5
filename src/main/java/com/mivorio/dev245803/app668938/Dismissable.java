package com.mivorio.dev245803.app668938;

/**
 * An object that can be dismissed.
 */
public interface Dismissable {
    /**
     * Determines whether the object can be dismissed.
     * @return True if object can be dismissed, false otherwise.
     */
    boolean canDismiss();

    /**
     * Dismisses the object.
     */
    void dismiss();
}
