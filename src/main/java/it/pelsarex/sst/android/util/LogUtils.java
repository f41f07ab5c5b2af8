package it.pelsarex.sst.android.util;

/**
 * The SST classes' name for the ictutils log helpers: the same class.
 */
public class LogUtils extends edu.dorrira.ictutils.library.logging.LogUtils {
}
