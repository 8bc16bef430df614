/*
 * Stand-in for the app store's billing service (no store can be reached here): every item is
 * unpaid, unless a test's own call marks it paid.
 */
package jp.co.belrivio.mangacamera.billing;

import java.util.HashSet;
import java.util.Set;

public final class BillingStandIn {

	private static final Set<String> paid = new HashSet<String>();

	private BillingStandIn() {
	}

	public static boolean isPurchased(String purchaseCode) {
		return paid.contains(purchaseCode);
	}

	/** For tests only. */
	public static void setPurchasedForTest(String purchaseCode) {
		paid.add(purchaseCode);
	}
}
