/*
 * Exposes the shared IntentReceiver under this package without changing its behavior.
 */
package com.ralnotor.troposphere.ahrqmm;

public class IntentReceiver extends com.ralnotor.troposphere.IntentReceiver {

}
