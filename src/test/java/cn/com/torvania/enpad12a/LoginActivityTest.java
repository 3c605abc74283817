package cn.com.torvania.enpad12a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import cn.com.torvania.enpad12a.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends RoomTestCase {

	@Test
	public void startShowsSplashThenLoginFormWithLastCode() {
		RuntimeEnvironment.getApplication().getSharedPreferences("torvaNia", Context.MODE_PRIVATE).edit()
				.putString("verificationCode", ROOM_CODE).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
		View form = login.findViewById(R.id.layout_login);
		assertEquals(View.VISIBLE, login.findViewById(R.id.imageView_start).getVisibility());
		assertNotEquals(View.VISIBLE, form.getVisibility());

		idleFor(3000);
		assertEquals(View.VISIBLE, form.getVisibility());
		assertNotEquals(View.VISIBLE, login.findViewById(R.id.imageView_start).getVisibility());
		assertEquals(ROOM_CODE, ((EditText) login.findViewById(R.id.editText_login_passwd)).getText().toString());
	}

	@Test
	public void loginChecksTheCodeFirst() {
		typeCodeAndLogin("5A255A");
		assertEquals("please input the verificationCode...", ShadowToast.getTextOfLatestToast());
		typeCodeAndLogin("5A255A5AZZ");
		assertEquals("verificationCode error...", ShadowToast.getTextOfLatestToast());
	}
}
