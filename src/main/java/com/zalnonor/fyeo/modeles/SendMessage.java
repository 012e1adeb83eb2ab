/*
 * Holds an outgoing message: its content, delay, type and the numeric ids of its recipients, read
 * from a JSON object. Missing content becomes empty text, and a missing delay or type becomes NaN.
 */
package com.zalnonor.fyeo.modeles;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendMessage {
    private String content;
    private double delay;
    private double type;
    /**
     * Recipient ids as integers; the JSON constructor builds a fresh list, and the empty
     * constructor leaves it null.
     */
    private ArrayList<Integer> recipients;

    public SendMessage() {
    }

    public SendMessage(JSONObject data) {
        /*
         * liste de membre a envoyer message
         * variables :
         *      content : String
         *      delay : double
         *      recipients : ArrayList
         *      type : double
         */
        this.content = data.optString("content");
        this.delay = data.optDouble("delay");
        this.type = data.optDouble("type");
        this.recipients = new ArrayList<Integer>();
        JSONArray dataJSON = data.optJSONArray("recipients");
        if (dataJSON != null) {
            for (int i = 0, l=dataJSON.length(); i<l; i++) {
                // optInt gives 0 for an entry that is not a number, so [4, "x"] yields the
                // recipients 4 and 0.
                Integer recipient = dataJSON.optInt(i);
                if (recipient != null) {
                    this.recipients.add(recipient);
                }
            }
        } else {
            // When recipients is not an array, it is read as one number and added alone; a missing
            // or non-numeric value adds 0.
            Integer recipient = data.optInt("recipients");
            if (recipient != null) {
                this.recipients.add(recipient);
            }
        }
    }

    // Getter Setter
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public double getDelay() {
        return delay;
    }

    public void setDelay(double delay) {
        this.delay = delay;
    }

    public double getType() {
        return type;
    }

    public void setType(double type) {
        this.type = type;
    }

    public ArrayList<Integer> getRecipients() {
        return recipients;
    }

    public void setRecipients(ArrayList<Integer> recipients) {
        this.recipients = recipients;
    }
}
