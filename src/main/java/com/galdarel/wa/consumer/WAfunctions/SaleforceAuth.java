/*
 * Provides an entry point whose main method does no work and throws an Error at once.
 */
package com.galdarel.wa.consumer.WAfunctions;

public class SaleforceAuth {

	public static void main(String[] ss) {
		throw new Error("Unresolved compilation problems: \n\tBase64 cannot be resolved\n\tBase64 cannot be resolved\n\tBase64 cannot be resolved\n");
	}

}
