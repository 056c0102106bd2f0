package kd.bos.dataentity.resource;

/**
 * Plain stand-in for the host platform's resource manager: answers the text it is given.
 */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
