/*
 * Marker interface: a TaskHandle is a Cancelable with no members of its own.
 */
package com.mivorio.dev245803.app668938;

public interface TaskHandle extends Cancelable { }
