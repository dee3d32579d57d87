package by.obtador.iab;

/**
 * Callbacks arrive on whatever thread the billing helper reports its results from.
 */
public interface IBillingListener
{
	/**
	* @param productsInfo information about products in application like price, ProductId, title, description etc. 
	*/
	void OnPurchasesListRecieved(String productsInfo);
	
	/** 
	* Purchase success callback
	*/
	void OnComplete();
	
	/**
	* If failes called
	* @param error - error message 
	*/
	void OnAborted(String error);
}
