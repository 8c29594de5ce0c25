package com.norverex.android.ads;

/**
 * An advert's data, handed to an IAdvertFetchListener next to the advert's view. Fetchers that
 * deliver a ready-made view, like MobclixAdFetcher, hand none.
 */
public class NorverexAdvertData {
}
