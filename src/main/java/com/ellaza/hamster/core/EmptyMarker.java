/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ellaza.hamster.core;

class EmptyMarker {
}
