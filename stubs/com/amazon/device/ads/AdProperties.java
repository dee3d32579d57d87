// Stand-in for Amazon's properties of a loaded ad, which the project never reads.
package com.amazon.device.ads;

public class AdProperties
{
}
