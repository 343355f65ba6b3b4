// Stand-in for com.google.firebase.perf.network.FirebasePerfOkHttpClient of Firebase Performance
// Monitoring (com.google.firebase:firebase-perf, not served by Maven Central). It only offers the
// member the app calls and runs the call straight through, with no timing recorded.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
