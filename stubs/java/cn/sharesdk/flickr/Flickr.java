// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.flickr;

public class Flickr {
    public static final String NAME = "Flickr";
}
