// Stand-in for the AdMob SDK's AdSize, which no registry serves: the banner size only.
package com.google.ads;

public final class AdSize
{
	/** The standard banner, 320 x 50 dp. */
	public static final AdSize BANNER = new AdSize(320, 50);

	final int widthDp, heightDp;

	private AdSize(int widthDp, int heightDp)
	{
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}
}
