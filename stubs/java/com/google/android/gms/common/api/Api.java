// Stand-in for Google Play services' Api (com.google.android.gms.common.api.Api): names an API that a
// GoogleApiClient is built with; O is the type of its options.
package com.google.android.gms.common.api;

public final class Api<O> {
    final String name;

    public Api(String name) {
        this.name = name;
    }
}
