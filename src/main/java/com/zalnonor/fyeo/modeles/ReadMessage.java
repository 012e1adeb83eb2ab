/*
 * Holds one opened message, read once from a JSON object; missing keys give "" for content and 0
 * for the numbers, and the fields never change afterwards.
 */
package com.zalnonor.fyeo.modeles;

import org.json.JSONObject;

public class ReadMessage {
    private String content;
    private int type;
    private int delay;
    private int sid;

    public ReadMessage(JSONObject data) {
        /*
         * message lu
         * variables :
         *      content : String (texte, code smiley ou image Base64)
         *      type : int
         *      delay : int (secondes)
         *      sid : int (cid de l'expediteur)
         */
        this.content = data.optString("content");
        this.type = data.optInt("type");
        this.delay = data.optInt("delay");
        this.sid = data.optInt("sid");
    }

    // Getter
    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }

    public int getDelay() {
        return delay;
    }

    public int getSid() {
        return sid;
    }
}
