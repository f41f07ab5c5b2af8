/*
 * Holds a partner's identity, contacts, map position and image, plus one topic id list and one
 * department id list for each of news, events, press and kiosk. Partners sort by name.
 */
package it.pelsarex.sst.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A partner of the network: its name, tag (the entries' DOMAIN), contacts, place and the topic and
 * department ids of its content.
 */
public class WSPartner implements Comparable<WSPartner> {

    public String name;
    public String tag;
    public String address;
    public String phone;
    public String fax;
    public String website;
    public LatLng location;
    public int imageId;
    public String imageAsset;

    /**
     * All eight lists start empty rather than null, so callers can add to them or iterate over
     * them without checks.
     */
    public List<Integer> newsTopics = new ArrayList<Integer>();
    public List<Integer> newsDepartments = new ArrayList<Integer>();
    public List<Integer> eventsTopics = new ArrayList<Integer>();
    public List<Integer> eventsDepartments = new ArrayList<Integer>();
    public List<Integer> pressTopics = new ArrayList<Integer>();
    public List<Integer> pressDepartments = new ArrayList<Integer>();
    public List<Integer> kioskTopics = new ArrayList<Integer>();
    public List<Integer> kioskDepartments = new ArrayList<Integer>();

    public WSPartner(String name, String tag) {
        this.name = name;
        this.tag = tag;
    }

    @Override
    public int compareTo(WSPartner another) {
        // Case-insensitive, so "alpha" sorts before "Beta".
        return name.compareToIgnoreCase(another.name);
    }
}
