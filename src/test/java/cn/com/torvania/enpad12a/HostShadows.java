/*
 * Robolectric shadows for the tests. The three empty shadows declare TabActivity, TabHost and
 * TabHost.TabSpec as shadowed without any @Implementation method, so calls to those classes run
 * their real framework code. NoSdkSandbox makes the SDK sandbox check treat every intent as an
 * ordinary activity intent.
 */
package cn.com.torvania.enpad12a;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Shadows of the Android host that let the real TabActivity -> ActivityGroup ->
 * LocalActivityManager -> child activity chain run under Robolectric.
 */
public class HostShadows {

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * isInAndroidSdk = false lets Robolectric apply this shadow by class name even though the
	 * class isn't part of the SDK compiled against.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
