// Stand-in for Play services' Api token (play-services-base is not served): names an API
// added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
