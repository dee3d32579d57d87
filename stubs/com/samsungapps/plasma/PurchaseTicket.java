// Stand-in for Samsung's in-app billing SDK: the ticket of a started purchase, which the project never reads.
package com.samsungapps.plasma;

public class PurchaseTicket
{
}
