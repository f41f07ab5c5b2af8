package it.pelsarex.sst.android.util;

/**
 * The SST screens' name for the ictutils loader result: the same class.
 */
public class AsyncResult<T> extends edu.dorrira.ictutils.library.network.AsyncResult<T> {
}
