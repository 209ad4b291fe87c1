/*
 * Exposes the shared TroposphereActivity under this package without changing its behavior.
 */
package com.ralnotor.troposphere.ahrqmm;

public class TroposphereActivity extends com.ralnotor.troposphere.TroposphereActivity
{

}
