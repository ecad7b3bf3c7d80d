package cn.sharesdk.system.text;

/**
 * Stand-in for ShareSDK's SMS platform (cn.sharesdk.system.text.ShortMessage): its name only.
 */
public class ShortMessage {

    public static final String NAME = "ShortMessage";
}
