package tiny.lib.billing.v3;

/** Stand-in for the store's record of one purchase (Play in-app billing); see BillingProcessor. */
public class TransactionDetails
{
	public final String productId;

	public TransactionDetails(String productId)
	{
		this.productId = productId;
	}
}
