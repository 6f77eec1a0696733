// Stand-in for the AdMob SDK's AdRequest, which no registry serves: a request with no targeting.
package com.google.ads;

public class AdRequest
{
}
