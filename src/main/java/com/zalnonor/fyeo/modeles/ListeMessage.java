/*
 * Parses the msgs key of a JSON reply into Msgs objects and accepts either an array or one object.
 */
package com.zalnonor.fyeo.modeles;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListeMessage {
    private ArrayList<Msgs> msgs;

    /**
     * Only logs; msgs stays null, so getMsgs returns null until setMsgs is called.
     */
    public ListeMessage() {
        Log.d("FYEO","INIT listeMessage");
    }

    public ListeMessage(JSONObject data) {
        /*
         * liste de messages recus
         * variables :
         *      msgs : ArrayList
         */
        msgs = new ArrayList<Msgs>();
        JSONArray dataJSON = data.optJSONArray("msgs");
        if (dataJSON != null) {
            // Entries that are not JSON objects are dropped, and an empty array gives an empty
            // list.
            for (int i = 0, l=dataJSON.length(); i<l; i++) {
                JSONObject dataObj = dataJSON.optJSONObject(i);
                if (dataObj != null) {
                    msgs.add(new Msgs(dataObj));
                }
            }
        } else {
            // Fallback for a single message sent as an object instead of an array; if neither form
            // is present, the list stays empty.
            JSONObject dataObj = data.optJSONObject("msgs");
            if (dataObj != null) {
                msgs.add(new Msgs(dataObj));
            }
        }
    }

    // Getter Setter
    public ArrayList<Msgs> getMsgs() {
        return msgs;
    }

    public void setMsgs(ArrayList<Msgs> msgs) {
        this.msgs = msgs;
    }
}
