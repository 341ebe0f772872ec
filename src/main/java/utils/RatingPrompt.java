package utils;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.resources.SettingsStore;

/**
 * Asks for a Play Store rating through the In-App Review flow, at most once per interval and only
 * while the "allow rate app prompt" setting is on. The first call only starts the clock.
 */
public class RatingPrompt {

    // One week between prompts
    private static final long PROMPT_INTERVAL = 7L * 24 * 60 * 60 * 1000;

    public static void show(final Activity activity) {
        if (!SettingsStore.getAllowRateAppPrompt(activity)) {
            return;
        }
        long now = System.currentTimeMillis();
        long lastPromptTime = SettingsStore.getRateAppPromptTime(activity);
        if (lastPromptTime == 0) {
            SettingsStore.setRateAppPromptTime(activity, now);
            return;
        }
        if (now - lastPromptTime < PROMPT_INTERVAL) {
            return;
        }
        SettingsStore.setRateAppPromptTime(activity, now);

        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful() && !activity.isFinishing()) {
                    manager.launchReviewFlow(activity, task.getResult());
                }
            }
        });
    }
}
