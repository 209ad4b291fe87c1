/*
 * Takes a resource's bytes and returns the bytes to use instead.
 */
package com.ralnotor.troposphere.interfaces;

public interface ResourceUpdater {
	byte[] updateResource(byte[] data);
}
