// Stand-in for the host's resource manager: gives back the default text.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * No translated resources are kept, so the default text is the text in every language.
     */
    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
