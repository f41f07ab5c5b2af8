/*
 * Holds the app's content partners, three built-in ones plus any that a subclass adds, and turns
 * their tags and numeric topic and department ids into XML fragments for queries. The constructor
 * fills mPartners in a fixed order, built-ins first and then initApplicationSpecificPartners, and
 * every other method reads that list. The id getters merge one kind of id across all partners into
 * a set. Each ...AsString method formats those ids with the matching template, one element per
 * line.
 */
package it.pelsarex.sst.android.util;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import it.pelsarex.sst.android.R;
import it.pelsarex.sst.model.WSPartner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class PartnersManager {
	
	protected Context context;
	
	/**
	 * Insertion order is kept and used by getPartnersNames and getPartnersTags; getPartnersOrdered
	 * sorts a copy instead.
	 */
	protected List<WSPartner> mPartners = new ArrayList<WSPartner>();
	
	// QueryPartner query template
	private static final String QUERY_PARTNER_TEMPLATE = "<QueryPartner><Shortcut>%s</Shortcut></QueryPartner>\n";
	/**
	 * Both id templates take the value through %d, so topic 404 becomes
	 * "<QueryTopic><Id>404</Id></QueryTopic>" followed by a newline.
	 */
	private static final String QUERY_TOPIC_TEMPLATE = "<QueryTopic><Id>%d</Id></QueryTopic>\n";
	private static final String QUERY_DEPARTMENT_TEMPLATE = "<QueryDepartment><Id>%d</Id></QueryDepartment>\n";
	
	public PartnersManager(Context context) {
		this.context = context;
		initPartners();
		// The abstract hook is called from this constructor, so a subclass's version runs before
		// that subclass's own field initializers and constructor body.
		initApplicationSpecificPartners();
	}
	
	/**
	 * The partner tags ("NATUR", "PI", "DORRIRA") are the values that findPartnerByTag and
	 * getQueryPartnersString use. The topic and department ids are the numeric filters fed into
	 * the query templates.
	 */
	private void initPartners() {
    	
		// Nature Museum
        WSPartner natur = new WSPartner(
            context.getString(R.string.partner_nature_museum_name),
            "NATUR"
        );

        natur.address = context.getString(R.string.partner_nature_museum_address);

        natur.phone = context.getString(R.string.partner_nature_museum_phone);

        natur.fax = context.getString(R.string.partner_nature_museum_fax);
        
        natur.website = context.getString(R.string.partner_nature_museum_website);

        // LatLng takes latitude first, then longitude.
        natur.location = new LatLng(46.50090325761787, 11.357202529907227);

        natur.imageId = R.drawable.partners_naturemuseum;
       
        // Each list comes from Arrays.asList and is fixed-size; the getters below only read these
        // lists and merge them across partners.
        natur.newsTopics = Arrays.asList(404);
        
        natur.eventsTopics = Arrays.asList(90);
        
        natur.eventsDepartments = Arrays.asList(404);
        
        natur.pressTopics = Arrays.asList(408);
        
        natur.kioskTopics = Arrays.asList(21);
        
        natur.imageAsset = context.getString(R.string.partner_nature_museum_image_asset);

        mPartners.add(natur);

		// PI
		WSPartner pi = new WSPartner(
		  	context.getString(R.string.partner_pi_name),
		  	"PI"
		);

		pi.address = context.getString(R.string.partner_pi_address);

		pi.phone = context.getString(R.string.partner_pi_phone);

		pi.fax = context.getString(R.string.partner_pi_fax);
        
        pi.website = context.getString(R.string.partner_pi_website);

		pi.location = new LatLng(46.498965, 11.341789);

		pi.imageId = R.drawable.partners_pi;
        
        pi.newsTopics = Arrays.asList(413);
        
        pi.eventsTopics = Arrays.asList(90);
        
        pi.eventsDepartments = Arrays.asList(413);
        
        pi.pressTopics = Arrays.asList(415);
        
        pi.kioskTopics = Arrays.asList(21);
        
        pi.imageAsset = context.getString(R.string.partner_pi_image_asset);

		mPartners.add(pi);

		// Dorrira
		WSPartner dorrira = new WSPartner(
		  	context.getString(R.string.partner_dorrira_name),
		  	"DORRIRA"
		);

		dorrira.address = context.getString(R.string.partner_dorrira_address);

		dorrira.phone = context.getString(R.string.partner_dorrira_phone);

		dorrira.fax = context.getString(R.string.partner_dorrira_fax);
        
        dorrira.website = context.getString(R.string.partner_dorrira_website);

		dorrira.location = new LatLng(46.49434487492587, 11.347417831420898);

		dorrira.imageId = R.drawable.partners_dorrira;
        
        // A partner may carry several ids of one kind. Duplicates across partners are collapsed
        // later: the events topic 90 shared by the first two partners appears once.
        dorrira.newsTopics = Arrays.asList(710, 714, 716, 717, 721, 701);
        
        dorrira.eventsTopics = Arrays.asList(713);
        
        dorrira.eventsDepartments = Arrays.asList(-1);
        
        dorrira.pressTopics = Arrays.asList(709, 725, 722);
        
        dorrira.kioskTopics = Arrays.asList(700 , 702);
        
        dorrira.imageAsset = context.getString(R.string.partner_dorrira_image_asset);

		mPartners.add(dorrira);
    }
	
	public List<WSPartner> getPartners(){
		// Returns the live list, not a copy, so a caller's changes alter what every other method
		// here sees.
		return this.mPartners;
	}
	
	public List<WSPartner> getPartnersOrdered(boolean addAllItem) {
		List<WSPartner> partnersList = new ArrayList<WSPartner>(mPartners);
		// Sorting uses WSPartner's own ordering and touches only the copy, so mPartners keeps its
		// order.
		Collections.sort(partnersList);
		if (addAllItem) {
			WSPartner dummyWSPartner = new WSPartner(context.getResources().getString(R.string.all_item_value), context.getResources().getString(R.string.all_item_value));
			// The "all" item is inserted after sorting so it stays at index 0; its name and its
			// tag are both the all_item_value string.
			partnersList.add(0, dummyWSPartner);
		}
		return partnersList;
	}
	
	public List<String> getPartnersNames(boolean addAllItem) {
		ArrayList<String> namesList = new ArrayList<String>();
		if (addAllItem) {
			// With addAllItem, this label and the all_item_value tag from getPartnersTags share
			// index 0, and the partners follow in the same order, so the two lists line up index
			// by index.
			namesList.add(context.getResources().getString(R.string.all_item_label));
		}
		for (WSPartner partner : mPartners) {
			namesList.add(partner.name);
		}
		return namesList;
	}
	
	public List<String> getPartnersTags(boolean addAllItem) {
		ArrayList<String> tagsList = new ArrayList<String>();
		if (addAllItem) {
			tagsList.add(context.getResources().getString(R.string.all_item_value));
		}
		for (WSPartner partner : mPartners) {
			tagsList.add(partner.tag);
		}
		return tagsList;
	}
	
	public String getQueryPartnersString() {
		List<String> tagsList = getPartnersTags(false);
		StringBuilder rString = new StringBuilder();
		for(String tag :tagsList) {
			// Each tag yields one newline-terminated element, such as
			// "<QueryPartner><Shortcut>NATUR</Shortcut></QueryPartner>". The "all" item is never
			// included, because false is passed.
			rString.append(String.format(QUERY_PARTNER_TEMPLATE, tag));
		}
		return rString.toString();
	}
	
	/**
	 * Returns the first partner whose tag equals the argument exactly, case-sensitively, or null
	 * when none matches.
	 */
	public WSPartner findPartnerByTag(String tag) {
		for(WSPartner partner :mPartners) {
			if (partner.tag.equals(tag)) {
				return partner;
			}
		}
		return null;
	}
	
	public List<Integer> getNewsTopics(){
		// The set drops ids shared by several partners, so the returned list has no duplicates but
		// follows HashSet order rather than partner order.
		Set<Integer> topics = new HashSet<Integer>();
		for(WSPartner partner :mPartners) {
			topics.addAll(partner.newsTopics);
		}
		return new ArrayList<Integer>(topics);
	}
	
	/**
	 * Departments for news, press and kiosk are not set in initPartners, so these getters merge
	 * whatever each WSPartner holds for them, including values from a subclass.
	 */
	public List<Integer> getNewsDepartments(){
		Set<Integer> departments = new HashSet<Integer>();
		for(WSPartner partner :mPartners) {
			departments.addAll(partner.newsDepartments);
		}
		return new ArrayList<Integer>(departments);
	}
	
	public String getNewsTopicsAsString() {
		List<Integer> topics = getNewsTopics();
		StringBuilder rString = new StringBuilder();
		for(Integer topic: topics) {
			// An empty id list gives an empty string, not an empty element.
			rString.append(String.format(QUERY_TOPIC_TEMPLATE, topic));
		}
		return rString.toString();
	}
	
	public String getNewsDepartmentsAsString() {
		List<Integer> departments = getNewsDepartments();
		StringBuilder rString = new StringBuilder();
		for(Integer department: departments) {
			rString.append(String.format(QUERY_DEPARTMENT_TEMPLATE, department));
		}
		return rString.toString();
	}
	
	public List<Integer> getEventsTopics(){
		Set<Integer> topics = new HashSet<Integer>();
		for(WSPartner partner :mPartners) {
			topics.addAll(partner.eventsTopics);
		}
		return new ArrayList<Integer>(topics);
	}
	
	public List<Integer> getEventsDepartments(){
		Set<Integer> departments = new HashSet<Integer>();
		for(WSPartner partner :mPartners) {
			// Values pass through as they are, so the -1 held by one partner yields an element
			// with Id -1 like any other id.
			departments.addAll(partner.eventsDepartments);
		}
		return new ArrayList<Integer>(departments);
	}
	
	public String getEventsTopicsAsString() {
		List<Integer> topics = getEventsTopics();
		StringBuilder rString = new StringBuilder();
		for(Integer topic: topics) {
			rString.append(String.format(QUERY_TOPIC_TEMPLATE, topic));
		}
		return rString.toString();
	}
	
	public String getEventsDepartmentsAsString() {
		List<Integer> departments = getEventsDepartments();
		StringBuilder rString = new StringBuilder();
		for(Integer department: departments) {
			rString.append(String.format(QUERY_DEPARTMENT_TEMPLATE, department));
		}
		return rString.toString();
	}
	
	
	public List<Integer> getPressTopics(){
		Set<Integer> topics = new HashSet<Integer>();
		for(WSPartner partner :mPartners) {
			topics.addAll(partner.pressTopics);
		}
		return new ArrayList<Integer>(topics);
	}
	
	public List<Integer> getPressDepartments(){
		Set<Integer> departments = new HashSet<Integer>();
		for(WSPartner partner :mPartners) {
			departments.addAll(partner.pressDepartments);
		}
		return new ArrayList<Integer>(departments);
	}
	
	public String getPressTopicsAsString() {
		List<Integer> topics = getPressTopics();
		StringBuilder rString = new StringBuilder();
		for(Integer topic: topics) {
			rString.append(String.format(QUERY_TOPIC_TEMPLATE, topic));
		}
		return rString.toString();
	}
	
	public String getPressDepartmentsAsString() {
		List<Integer> departments = getPressDepartments();
		StringBuilder rString = new StringBuilder();
		for(Integer department: departments) {
			rString.append(String.format(QUERY_DEPARTMENT_TEMPLATE, department));
		}
		return rString.toString();
	}
	
	public List<Integer> getKioskTopics(){
		Set<Integer> topics = new HashSet<Integer>();
		for(WSPartner partner :mPartners) {
			// With the built-in partners, 21 from the first two and 700 and 702 from the third
			// merge into three distinct kiosk topics.
			topics.addAll(partner.kioskTopics);
		}
		return new ArrayList<Integer>(topics);
	}
	
	public List<Integer> getKioskDepartments(){
		Set<Integer> departments = new HashSet<Integer>();
		for(WSPartner partner :mPartners) {
			departments.addAll(partner.kioskDepartments);
		}
		return new ArrayList<Integer>(departments);
	}
	
	public String getKioskTopicsAsString() {
		List<Integer> topics = getKioskTopics();
		StringBuilder rString = new StringBuilder();
		for(Integer topic: topics) {
			rString.append(String.format(QUERY_TOPIC_TEMPLATE, topic));
		}
		return rString.toString();
	}
	
	public String getKioskDepartmentsAsString() {
		List<Integer> departments = getKioskDepartments();
		StringBuilder rString = new StringBuilder();
		for(Integer department: departments) {
			rString.append(String.format(QUERY_DEPARTMENT_TEMPLATE, department));
		}
		return rString.toString();
	}
    
    /**
     * Implementations add further partners to mPartners, and they run after the three built-ins
     * are already in the list.
     */
    protected abstract void initApplicationSpecificPartners();
}
