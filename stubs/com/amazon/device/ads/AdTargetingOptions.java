// Stand-in for Amazon's targeting options of an ad request; the project sets none.
package com.amazon.device.ads;

public class AdTargetingOptions
{
}
