package com.zalnonor.fyeo.utilitaires;

/**
 * Intervals are in seconds: 120 between message fetches, 300 between invitation fetches. The base
 * address ends with a slash, so every relative path joins to it without adding one.
 */
public class Fichier_URLS {
    // Nombre des secondes entre deux récupérations des messages
    public static final Integer nombreSecondesRecupMessage = 60 * 2;
    // Nombre de secondes entre deux récupérations des invitations
    public static final Integer nombreSecondesRecupInvitation = 60 * 5;
    // Adresse de base de l'API, remplacable par la propriete systeme fyeo.api (terminee par un slash)
    static final String _adresseBase = System.getProperty("fyeo.api", "https://api.app-service.example/");
    // URI relatives à l'utilisateur
    public static final String _urlSignIn = _adresseBase + "user/signin";
    public static final String _urlLogIn = _adresseBase + "user/login";
    public static final String _urlInfo = _adresseBase + "user/infos";
    public static final String _urlLogOut = _adresseBase + "user/logout";
    public static final String _urlPwdRecovery = _adresseBase + "user/pwd-recovery";
    public static final String _urlPicture = _adresseBase + "user/picture";
    public static final String _urlSettings = _adresseBase + "user/settings";
    public static final String _urlPassword = _adresseBase + "user/password";
    // URI relatives aux contacts
    public static final String _urlAddContact = _adresseBase + "contact/add";
    public static final String _urlListContact = _adresseBase + "contact/list";
    /**
     * The trailing slash lets an identifier be appended directly. The read and media URLs follow
     * the same rule.
     */
    public static final String _urlDeleteContact = _adresseBase + "contact/delete/";
    public static final String _urlListInvitationContact = _adresseBase + "contact/invitations";
    // URI relatives aux messages
    public static final String _urlSendMessage = _adresseBase + "message/post";
    public static final String _urlListMessage = _adresseBase + "message/list";
    public static final String _urlReadMessage = _adresseBase + "message/read/";
    // URI relatives aux ressources
    public static final String _urlIMGProfil = _adresseBase + "upload/media/";
}
