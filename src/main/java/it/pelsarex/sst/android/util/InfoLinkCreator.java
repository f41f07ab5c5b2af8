/*
 * Builds the PDF blob URL for one WebEntry from the "sst.server" system property or its default
 * host.
 */
package it.pelsarex.sst.android.util;

import android.content.Context;
import android.text.TextUtils;

import it.pelsarex.sst.error.SSTException;
import it.pelsarex.sst.model.WebEntry;

public class InfoLinkCreator {
	private WebEntry mEntry;
	private Context mContext;

	public InfoLinkCreator(Context context, WebEntry webEntry) {
		mContext = context;
		mEntry = webEntry;
	}

	public String getLink(boolean useSharing) throws SSTException {
		// For id 7, domain d, topicId 3 and an empty departmentId this yields
		// ".../sst/blob/7,,,d,3,-1,.pdf"; the last slot is always empty.
		return String.format(System.getProperty("sst.server", "https://webservices.example")
				+ "/sst/blob/%s,,,%s,%s,%s,%s.pdf",
				mEntry.id,
				mEntry.domain,
				mEntry.topicId,
				TextUtils.isEmpty(mEntry.departmentId) ? "-1" : mEntry.departmentId,
				"");
	}
}
