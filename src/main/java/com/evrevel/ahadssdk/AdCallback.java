package com.evrevel.ahadssdk;

/**
 * Receives the outcome of an ad request: case 0 carries the ArrayList<AdData> of the response,
 * case 1 an error message.
 */
interface AdCallback {
	void onResult(Object result, int resultCase);
}
