// Stand-in for Google Play services' Status (com.google.android.gms.common.api.Status).
package com.google.android.gms.common.api;

public final class Status {
    final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }
}
