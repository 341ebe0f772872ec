/*
 * Sends crash reports through a data transport. create calls u_2.f with the context, then uses
 * u_2.c() to get a factory for a config made of two interleaved strings. The factory returns a
 * transport named "FIREBASE_CRASHLYTICS_REPORT" for b0_2 events with "json" encoding, and
 * payloadTransformer turns each event into UTF-8 bytes. That transport is wrapped in a
 * ReportSender, and sendReport passes each report on to that sender.
 */
package app.crashreport;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.nio.charset.Charset;

import n7.f0_2;
import n7.t_2;

import p2.f_2;
import p2.g_2;

import p7.b0_2;

import q7.h_2;

import r2.u_2;

import u7.i_2;

public class ReportTransport {

    /**
     * One encoder is shared by all instances and is used by encodeReport for every payload.
     */
    private static final h_2 jsonEncoder = new h_2();
    private final p2.e_2 transformer;

    private final ReportSender reportSender;

    private static final String logSourceId = interleave("", "");
    private static final String logSourceKey = interleave("", "");

    /**
     * The factory gets this transform for every event. It casts the input to b0_2, so any other
     * event type fails at that cast.
     */
    private static final p2.e_2 payloadTransformer =
            input -> encodeReport((b0_2) input);

    ReportTransport(ReportSender reportSender, p2.e_2 transform) {
        this.reportSender = reportSender;
        this.transformer = transform;
    }

    /**
     * Converts the report to a string through jsonEncoder and returns that string's UTF-8 bytes.
     */
    private static byte[] encodeReport(b0_2 report) {

        String json = jsonEncoder.G(report);
        return json.getBytes(Charset.forName("UTF-8"));
    }

    public static ReportTransport create(Context context, i_2 dataCollectionArtifact, f0_2 googleAppId) {

        u_2.f(context);

        com.google.android.datatransport.cct.a_2 config = new com.google.android.datatransport.cct.a_2(logSourceId, logSourceKey);

        g_2 factory = u_2.c().g(config);
        Class<b0_2> eventClass = b0_2.class;
        p2.b_2 entryEncoding = p2.b_2.b("json");
        p2.e_2 transform = payloadTransformer;

        f_2 serviceTransport = factory.a(
                "FIREBASE_CRASHLYTICS_REPORT", eventClass, entryEncoding, transform);

        ReportSender reportSender = new ReportSender(serviceTransport, dataCollectionArtifact.b(),
                googleAppId);

        // The transform handed to the factory is also kept in the new instance as transformer.
        return new ReportTransport(reportSender, transform);
    }


    /**
     * Builds a string by alternating the characters of {@code one} and {@code two}, starting with
     * {@code one}. It throws an IllegalArgumentException unless {@code one} is as long as
     * {@code two} or exactly one character longer.
     */
    private static String interleave(String one, String two) {
        final int lengthDiff = one.length() - two.length();
        // Rejects input where two is longer than one, or where one is longer by more than one
        // character, so the loop below never drops a character of two.
        if (lengthDiff < 0 || lengthDiff > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder output = new StringBuilder(one.length() + two.length());

        // Walks one and appends the character of two at the same index when there is one; for
        // example, "ace" and "bd" give "abcde".
        for (int i = 0; i < one.length(); i++) {
            output.append(one.charAt(i));
            if (two.length() > i) {
                output.append(two.charAt(i));
            }
        }

        return output.toString();
    }

    /**
     * The immediate flag goes to the sender unchanged, and the caller gets the Task from the
     * sender's i call.
     */
    public Task sendReport(t_2 report, boolean immediate) {
        Task result = this.reportSender.i(report, immediate).getTask();
        return result;
    }
}
