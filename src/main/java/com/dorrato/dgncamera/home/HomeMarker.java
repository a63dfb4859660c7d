/*
 * Declares an empty interface that adds no methods to the types that implement it.
 */
package com.dorrato.dgncamera.home;

public interface HomeMarker {
}
