package tiny.lib.billing.v3;

/**
 * What the app gives billing: the store's public key for the app and the salt that the stored
 * purchase data is obfuscated with.
 */
public interface IBillingConfiguration
{
	String getPublicKey();

	byte[] getSalt();
}
