/*
 * Holds the web app base address and host, the offline retry delay in milliseconds, and switches
 * for mixed content and the user-agent suffix.
 */
package ch.talrilin.sihf.gamecenter;

public class Constants {

    public static String WEBAPP_URL = "https://webapp.example/";
    public static String WEBAPP_HOST = "webapp.example";
    public static int NETWORK_AVAILABLE_INTERVAL = 2500;

    public static boolean ENABLE_MIXED_CONTENT = true;
    public static boolean POSTFIX_USER_AGENT = true;
    public static String USER_AGENT_POSTFIX = "AndroidApp";

}
