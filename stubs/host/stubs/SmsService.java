/*
 * Stand-in for the phone's SMS service (the host's part, not the app's; built with the tests
 * only). Robolectric has no "isms" service, so SmsManager.divideMessage throws "Sms is not
 * supported"; register() adds one that answers each call with an empty value, and Robolectric's
 * own SmsManager shadow records what is sent.
 */
package stubs;

import android.os.ServiceManager;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

public class SmsService {

	public static void register() {
		ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> {
					Class<?> type = method.getReturnType();
					if (method.getName().equals("asBinder")) {
						return ServiceManager.getService("isms");
					} else if (method.getName().equals("toString")) {
						return "SmsService stand-in";
					} else if (type == boolean.class) {
						return false;
					} else if (type.isPrimitive() && type != void.class) {
						return type == long.class ? (Object) 0L : (Object) 0;
					}
					return null;
				});
		ShadowServiceManager.addBinderService("isms", ISms.class, service);
	}
}
