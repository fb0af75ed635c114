package androidx.activity;

import android.content.Intent;
import android.content.IntentSender;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.R;

import relay.ResultRelay;
import result.CallbackEntry;
import result.ResultCallback;
import support.InitializerFactory;

public final class m_2 implements Runnable {
	public final int a;
	public final Object b;

	public final Object d;

	public m_2(int serial, MainActivity activity, String fileName) {
		this.a = 3;
		this.c = serial;
		this.b = activity;
		this.d = fileName;
	}

	public m_2(Object target, int code, Object arg, int kind) {
		this.a = kind;
		this.b = target;
		this.c = code;
		this.d = arg;
	}

	@Override
	public void run() {
		int kind = this.a;
		Object arg = d;
		Object target = b;
		int code = this.c;
		switch (kind) {
			case 0:
				n_2 registry = (n_2) target;
				Object value = ((InitializerFactory) arg).value;
				String str = (String) registry.a.get(code);
				if (str != null) {
					CallbackEntry entry = (CallbackEntry) registry.e.get(str);
					ResultCallback callback = entry != null ? entry.callback : null;
					if (callback == null) {
						// No callback registered yet: keep the result for later delivery.
						registry.g.remove(str);
						registry.f.put(str, value);
						return;
					}

					if (registry.d.remove(str)) {
						callback.onResult(value);
						return;
					}
				}

				return;
			case 1:
				n_2 resultRegistry = (n_2) target;
				IntentSender.SendIntentException sendIntentException = (IntentSender.SendIntentException) arg;
				resultRegistry.a(
					code, 0,
					new Intent()
					.setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
					.putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", sendIntentException)
				);

				return;
			case 2:
				((ResultRelay) target).receiver.deliver(code, arg);
				return;
			default: {

				MainActivity activity = (MainActivity) target;
				String fileName = (String) d;

				if (code == activity.sessionSerial && !activity.isDestroyed()) {
					
					String msg = activity.getString(R.string.archive_no_cad_files, fileName);
					msg.getClass();
					activity.showToast(msg);
				}

				return;
			}
		}
	}

	public final int c;
}
