package com.dg.common.constant;

/**
 * Plain integer version thresholds; each constant names a minimum accepted version.
 */
public interface DgtVersion {

    /** Minimum Dgt GTD app version. */
    public static final int DGT_GTD_MIN_VERSION = 326;
    
    /** Minimum GTD app version which uses value pack. */
    public static final int DGT_GTD_VALUE_PACK_MIN_VERSION = 109;

    /** Minimum Toodledo version. */
    public static final int DGT_GTD_TOODLEDO_MIN_VERSION = 127;

}
