/*
 * Declares an empty helper class with no fields or methods.
 */
package com.dg.gtd.vp.sync;

public class VpDbHelper {
}
