// Stand-in for Samsung's in-app billing SDK: an item of the store's list, which the project never reads.
package com.samsungapps.plasma;

public class ItemInformation
{
}
