/*
 * Overrides the framework shadow's service-intent check. For an app targeting below 21, every
 * intent is accepted, so implicit startService calls reach the started-service queue that
 * Host.runServices drains.
 */
package com.solrifen.cnas.phone;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host setup: Robolectric refuses every implicit service intent, Android only from a
 * targetSdkVersion of 21 up. This applies Android's own rule, so the app's implicit intents work.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowImplicitServiceContext extends ShadowContextImpl {

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
			super.validateServiceIntent(service);
		}
	}
}
