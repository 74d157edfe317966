/*
 * Declares an empty public final class with no fields or methods.
 */
package com.lorberix.resa;

public final class Game$$ExternalSyntheticApiModelOutline0 {}
