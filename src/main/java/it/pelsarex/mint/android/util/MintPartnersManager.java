/*
 * Builds the app's fixed set of partner records and adds them to the inherited mPartners
 * collection. For each of five partners, one WSPartner is created from a localized name and a
 * short key, then its contact details are read from string resources. Each also gets a map
 * location, a drawable image and integer ID lists that select its news, events, press and kiosk
 * items. The only input is the context passed to the constructor, whose resources supply every
 * text value.
 */
package it.pelsarex.mint.android.util;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import it.pelsarex.mint.android.R;
import it.pelsarex.sst.android.util.PartnersManager;
import it.pelsarex.sst.model.WSPartner;

import java.util.Arrays;

public class MintPartnersManager extends PartnersManager {

	/**
	 * The context goes to the superclass; the override below reads all its strings through the
	 * inherited context field.
	 */
	public MintPartnersManager(Context context) {
		super(context);
	}

	/**
	 * Five partners are added, one after another, each with the same sequence of field
	 * assignments.
	 */
	@Override
	protected void initApplicationSpecificPartners() {
		// The second constructor argument is a short key string; each of the five partners gets a
		// different one.
		WSPartner partner = new WSPartner(context.getString(R.string.partner_pelsarex_name), "PELSAREX");
		partner.address = context.getString(R.string.partner_pelsarex_address);
		partner.phone = context.getString(R.string.partner_pelsarex_phone);
		partner.fax = context.getString(R.string.partner_pelsarex_fax);
		partner.website = context.getString(R.string.partner_pelsarex_website);
		// The coordinates are latitude then longitude, in decimal degrees.
		partner.location = new LatLng(46.49818546527488, 11.350207328796387);
		partner.imageId = R.drawable.partners_pelsarex;
		// Arrays.asList returns fixed-size lists, so code that later tries to add to or remove
		// from these ID lists would throw UnsupportedOperationException.
		partner.newsTopics = Arrays.asList(2, 22, 33, 37, 51, 77, 381, 422, 441);
		// All five partners share event topic 90 and kiosk topic 21; only their departments, news
		// topics and press topics differ.
		partner.eventsTopics = Arrays.asList(90);
		partner.eventsDepartments = Arrays.asList(41, 43, 47, 52, 53, 58, 59, 61, 62, 63, 64, 65, 66, 67, 68, 70);
		partner.pressTopics = Arrays.asList(1, 69, 70);
		partner.kioskTopics = Arrays.asList(21);
		// Only this first partner sets imageAsset; the other four keep whatever default WSPartner
		// gives that field.
		partner.imageAsset = context.getString(R.string.partner_pelsarex_image_asset);
		mPartners.add(partner);

		// Reassigning partner to a new object leaves the record already added unchanged, so the
		// variable can be reused for each entry.
		partner = new WSPartner(context.getString(R.string.partner_wifo_name), "WIFO");
		partner.address = context.getString(R.string.partner_wifo_address);
		partner.phone = context.getString(R.string.partner_wifo_phone);
		partner.fax = context.getString(R.string.partner_wifo_fax);
		partner.website = context.getString(R.string.partner_wifo_website);
		partner.location = new LatLng(46.495388, 11.355093);
		partner.imageId = R.drawable.partners_wifo;
		partner.newsTopics = Arrays.asList(602);
		partner.eventsTopics = Arrays.asList(90);
		partner.eventsDepartments = Arrays.asList(601);
		partner.pressTopics = Arrays.asList(603);
		partner.kioskTopics = Arrays.asList(21);
		mPartners.add(partner);

		partner = new WSPartner(context.getString(R.string.partner_itbr_name), "ITBR");
		partner.address = context.getString(R.string.partner_itbr_address);
		partner.phone = context.getString(R.string.partner_itbr_phone);
		partner.fax = context.getString(R.string.partner_itbr_fax);
		partner.website = context.getString(R.string.partner_itbr_website);
		partner.location = new LatLng(46.492336, 11.325865);
		partner.imageId = R.drawable.partners_itbr;
		partner.newsTopics = Arrays.asList(604);
		partner.eventsTopics = Arrays.asList(90);
		partner.eventsDepartments = Arrays.asList(602);
		partner.pressTopics = Arrays.asList(605);
		partner.kioskTopics = Arrays.asList(21);
		mPartners.add(partner);

		partner = new WSPartner(context.getString(R.string.partner_labr_name), "LABR");
		partner.address = context.getString(R.string.partner_labr_address);
		partner.phone = context.getString(R.string.partner_labr_phone);
		partner.fax = context.getString(R.string.partner_labr_fax);
		partner.website = context.getString(R.string.partner_labr_website);
		partner.location = new LatLng(46.500188, 11.357008);
		partner.imageId = R.drawable.partners_labr;
		partner.newsTopics = Arrays.asList(606);
		partner.eventsTopics = Arrays.asList(90);
		partner.eventsDepartments = Arrays.asList(603);
		partner.pressTopics = Arrays.asList(607);
		partner.kioskTopics = Arrays.asList(21);
		mPartners.add(partner);

		partner = new WSPartner(context.getString(R.string.partner_province_name), "PROV40");
		partner.address = context.getString(R.string.partner_province_address);
		partner.phone = context.getString(R.string.partner_province_phone);
		partner.fax = context.getString(R.string.partner_province_fax);
		partner.website = context.getString(R.string.partner_province_website);
		partner.location = new LatLng(46.501134, 11.358181);
		partner.imageId = R.drawable.partners_province;
		partner.newsTopics = Arrays.asList(608);
		partner.eventsTopics = Arrays.asList(90);
		partner.eventsDepartments = Arrays.asList(604);
		partner.pressTopics = Arrays.asList(609);
		partner.kioskTopics = Arrays.asList(21);
		mPartners.add(partner);
	}

}
