/*
 * Parses the invitations key of a JSON reply into Invitations objects, one per received
 * invitation, and accepts either an array or a single object.
 */
package com.zalnonor.fyeo.modeles;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListeInvitation {
    private ArrayList<Invitations> invitations;

    /**
     * Leaves the list null, so getInvitations returns null until setInvitations is called.
     */
    public ListeInvitation() {
    }

    public ListeInvitation(JSONObject data) {
        /*
         * Liste de personnes qui ont envoyé une invitation:
         * variables :
         *      invitations : ArrayList
         */
        invitations = new ArrayList<>();
        JSONArray dataJSON = data.optJSONArray("invitations");
        if (dataJSON != null) {
            // Non-object array entries are skipped, so the list can be shorter than the array.
            for (int i = 0, l=dataJSON.length(); i<l; i++) {
                JSONObject dataObj = dataJSON.optJSONObject(i);
                if (dataObj != null) {
                    invitations.add(new Invitations(dataObj));
                }
            }
        } else {
            // A single object becomes a one-item list; a missing or other-typed key leaves the
            // list empty.
            JSONObject dataObj = data.optJSONObject("invitations");
            if (dataObj != null) {
                invitations.add(new Invitations(dataObj));
            }
        }
    }

    // Getter Setter
    public ArrayList<Invitations> getInvitations() {
        return invitations;
    }

    public void setInvitations(ArrayList<Invitations> invitations) {
        this.invitations = invitations;
    }
}
