// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.evernote;

public class Evernote {
    public static final String NAME = "Evernote";
}
