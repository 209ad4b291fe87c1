/*
 * Declares an annotation with no elements and no Target or Retention given.
 */
package com.ralnotor.troposphere.utils.annotations;

public @interface TroposphereController {

}
