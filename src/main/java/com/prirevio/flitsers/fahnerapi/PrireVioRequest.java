/*
 * Declares an empty abstract base type for requests in this package.
 */
package com.prirevio.flitsers.fahnerapi;

public abstract class PrireVioRequest {
}
