/*
 * Declares four fetch operations for news, events, press items and kiosk entries, each returning a
 * model List of WebEntry. They share one parameter shape: tgt, a PartnersManager, a language, a
 * date string and a time-frame string. HttpApiImpl merges results from its registered
 * implementations, then removes duplicates and sorts them.
 */
package it.pelsarex.sst;

import it.pelsarex.sst.android.util.PartnersManager;
import it.pelsarex.sst.error.SSTException;
import it.pelsarex.sst.model.List;
import it.pelsarex.sst.model.WebEntry;

import java.io.IOException;

public interface HttpApi {

	public List<WebEntry> newsList(String tgt, PartnersManager partnersManager, String language, String dateString, String timeFrameString)
			throws SSTException, IOException;

	public List<WebEntry> eventList(String tgt, PartnersManager partnersManager, String language, String dateString, String timeFrameString)
			throws SSTException, IOException;

	public List<WebEntry> pressItemList(String tgt, PartnersManager partnersManager, String language, String dateString, String timeFrameString)
			throws SSTException, IOException;

	public List<WebEntry> kioskList(String tgt, PartnersManager partnersManager, String language, String dateString, String timeFrameString)
			throws SSTException, IOException;

}
