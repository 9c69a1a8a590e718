/*
 * Declares an empty public class with no fields or methods.
 */
package com.vellatia.bp.utils;

public class BPCrypto {

}
