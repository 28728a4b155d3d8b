/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package com.pelbeza.firebase;

public abstract class FcmTokenBase {
}
