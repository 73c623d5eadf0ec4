// Stand-in for the AdMob SDK's ad request: it carries nothing, as the app asks for a generic ad.
package com.google.ads;

public class AdRequest {
}
