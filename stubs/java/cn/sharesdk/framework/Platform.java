package cn.sharesdk.framework;

/**
 * Stand-in for ShareSDK's share platform (cn.sharesdk.framework.Platform), which no registry serves:
 * a platform by name and the parameters of one share.
 */
public class Platform {

    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** What is shared to a platform. */
    public static class ShareParams {

        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
