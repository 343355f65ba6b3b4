/*
 * Moves a ProgressBar from its progress at construction time to a target over one second at a
 * constant rate, setting the progress on each animation frame.
 */
package app.ui;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressAnimation extends Animation {
    private final ProgressBar progressBar;
    private final int startValue;
    private final int targetValue;

    public ProgressAnimation(ProgressBar progressBar, int targetValue) {
        this.progressBar = progressBar;
        // The start is captured here, so any progress set before the animation runs is
        // overwritten.
        startValue = progressBar.getProgress();
        this.targetValue = targetValue;
        setDuration(1000);
        setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        float progress = getInterpolator().getInterpolation(interpolatedTime);
        // Going from 20 to 80, the value is 50 halfway; the cast truncates toward zero.
        int val = (int) (startValue + (targetValue - startValue) * progress);
        progressBar.setProgress(val);
    }
}
