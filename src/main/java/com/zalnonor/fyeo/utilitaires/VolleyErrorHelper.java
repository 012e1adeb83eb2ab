/*
 * Turns an error object from a Volley request into a short message string. getMessage tests the
 * error's class in a fixed order: timeout, then server or authentication failure, then network
 * failure, and finally falls back to the class name. Server and authentication failures go to
 * handleServerError, which picks a message from the HTTP status code of the attached response.
 */
package com.zalnonor.fyeo.utilitaires;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class VolleyErrorHelper {

    /**
     * Determine l'erreur et renvoi un message.
     */
    public static String getMessage(Object error, Context context) {
        // Timeout is tested first, so a timeout always gets its own message.
        if (error instanceof TimeoutError) {
            return "Serveur TimeOut";

        } else if (isServerProblem(error)) {
            return handleServerError(error, context);
        } else if (isNetworkProblem(error)) {
            return "Probleme r\u00e9seau";
        }
        // Any other object lands here with its class name appended; a null error reaches this line
        // too, and getClass then throws NullPointerException.
        return "generic_error de base : " + error.getClass();
    }

    /**
     * Determine si cela est un probleme de reseau.
     */
    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }

    /**
     * determine si cela est un probleme de serveur.
     */
    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }

    private static String handleServerError(Object err, Context context) {
        String resultatFinal = "";
        // The cast holds because only ServerError or AuthFailureError reach this method, and both
        // are Volley errors.
        VolleyError error = (VolleyError) err;

        NetworkResponse response = error.networkResponse;

        if (response != null) {
            switch (response.statusCode) {
                case 404:
                    resultatFinal = "Retour erreur :" + response.statusCode;
                    break;

                case 422:
                    resultatFinal = "Retour :" + response.statusCode;
                    break;

                case 401:
                    // A 401 yields the bare code, "401", with no prefix.
                    resultatFinal = Integer.toString(response.statusCode);
                    break;
                default:
                    // Any other status, for example 500, gives "Erreur Serveur Down :500".
                    resultatFinal = "Erreur Serveur Down :" + response.statusCode;
                    break;
            }
        } else {
            resultatFinal = "Erreur reponse nul";
        }
        return resultatFinal;
    }
}
