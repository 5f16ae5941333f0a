package com.syrotro.xutils.util;

/**
 * Wi-Fi administration helper. The app only declares a field of this type (BaseFragmentActivity)
 * and calls none of its members, so none are written.
 */
public class WifiAdmin {
}
