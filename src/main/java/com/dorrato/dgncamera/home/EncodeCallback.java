/*
 * Receives encoded byte chunks with microsecond timestamps, or an error message.
 */
package com.dorrato.dgncamera.home;

public interface EncodeCallback { void onData(byte[] data, long timestampUs); void onError(String error); }
