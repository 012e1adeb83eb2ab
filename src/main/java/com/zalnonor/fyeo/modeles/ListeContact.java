/*
 * Parses the contacts key of a JSON reply into a list of Contacts and accepts either an array or a
 * single object.
 */
package com.zalnonor.fyeo.modeles;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListeContact {
    private ArrayList<Contacts> contacts;

    /**
     * Starts empty so that getContacts returns a usable list before any data is set.
     */
    public ListeContact() {
        contacts = new ArrayList<>();
    }

    public ListeContact(JSONObject data) {
        /*
         * liste d'amis
         *
         * ArrayList<Contacts> contacts
         */
        contacts = new ArrayList<>();
        JSONArray dataJSON = data.optJSONArray("contacts");
        if (dataJSON != null) {
            // Array entries that are not objects are skipped, so for [{...}, 5] only one Contacts
            // is added.
            for (int i = 0, l=dataJSON.length(); i<l; i++) {
                JSONObject dataObj = dataJSON.optJSONObject(i);
                if (dataObj != null) {
                    contacts.add(new Contacts(dataObj));
                }
            }
        } else {
            // A lone object is wrapped as a one-item list; if contacts is missing or of any other
            // type, the list stays empty.
            JSONObject dataObj = data.optJSONObject("contacts");
            if (dataObj != null) {
                contacts.add(new Contacts(dataObj));
            }
        }
    }

    // Getter Setter
    public ArrayList<Contacts> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<Contacts> contacts) {
        this.contacts = contacts;
    }
}
