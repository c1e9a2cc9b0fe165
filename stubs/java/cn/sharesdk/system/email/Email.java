// Stand-in for a ShareSDK platform (a share and sign-in service, not served by any registry).
package cn.sharesdk.system.email;

public class Email {
    public static final String NAME = "Email";
}
