/*
 * Rotates a view about a vertical axis through the given center over 800 ms with ease-in-out. Each
 * interpolated time is reported to an optional listener, so the caller can swap faces at the
 * halfway point. The Camera is created in initialize, which runs before applyTransformation.
 */
package com.solrifen.cnas.phone.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 卡片翻转动画：绕中心的Y轴转半圈，过半时新的一面转到正面
 */
public class TrunAnimation extends Animation {

	private static final int DURATION = 800;

	private final float centerX;
	private final float centerY;
	/** true 向左翻，false 向右翻回 */
	private final boolean turnLeft;
	private Camera camera;
	private InterpolatedTimeListener listener;

	public interface InterpolatedTimeListener {
		void interpolatedTime(float interpolatedTime);
	}

	public TrunAnimation(float centerX, float centerY, boolean turnLeft) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.turnLeft = turnLeft;
		setDuration(DURATION);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	public void setInterpolatedTimeListener(InterpolatedTimeListener listener) {
		this.listener = listener;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (listener != null) {
			listener.interpolatedTime(interpolatedTime);
		}
		// Example: at time 0.75 the angle 135 becomes -45, so the second half runs from -90 to 0
		// rather than 90 to 180; when turnLeft is false the angle is negated.
		float degrees = 180f * interpolatedTime;
		// 后半程显示的是新的一面，减去180度使它不被镜像
		if (interpolatedTime > 0.5f) {
			degrees -= 180f;
		}
		if (!turnLeft) {
			degrees = -degrees;
		}
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// preTranslate moves the center to the origin before the camera rotation and postTranslate
		// moves it back, so the turn is about (centerX, centerY).
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
