/*
 * Carries out one deferred action chosen by kind, casting target and arg to the types that kind
 * expects. Kind 0 hands a synchronous result to an ActivityResultRegistry callback or stores it.
 * Kind 1 reports a failed IntentSender launch through dispatchResult. Kind 2 passes code and arg
 * to a ResultRelay receiver. Any other kind shows a MainActivity toast built from the
 * archive_no_cad_files string and the file name.
 */
package androidx.activity;

import android.content.Intent;
import android.content.IntentSender;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.R;

import relay.ResultRelay;
import result.CallbackEntry;
import result.ResultCallback;
import support.SynchronousResult;

public final class ResultRunnable implements Runnable {
	public final int kind;
	public final Object target;

	public final Object arg;

	/**
	 * Fixes kind 3, which falls into the default branch. Here serial is stored as code and later
	 * compared with sessionSerial.
	 */
	public ResultRunnable(int serial, MainActivity activity, String fileName) {
		this.kind = 3;
		this.code = serial;
		this.target = activity;
		this.arg = fileName;
	}

	public ResultRunnable(Object target, int code, Object arg, int kind) {
		this.kind = kind;
		this.target = target;
		this.code = code;
		this.arg = arg;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				ActivityResultRegistry registry = (ActivityResultRegistry) target;
				Object value = ((SynchronousResult) arg).value;
				String str = (String) registry.requestCodeToKey.get(code);
				if (str != null) {
					CallbackEntry entry = (CallbackEntry) registry.keyToCallback.get(str);
					ResultCallback callback = entry != null ? entry.callback : null;
					if (callback == null) {
						// No callback registered yet: keep the result for later delivery.
						registry.pendingResults.remove(str);
						registry.parsedPendingResults.put(str, value);
						return;
					}

					// A callback whose key is not in launchedKeys gets nothing, and the value is
					// not stored either.
					if (registry.launchedKeys.remove(str)) {
						callback.onResult(value);
						return;
					}
				}

				return;
			case 1:
				ActivityResultRegistry resultRegistry = (ActivityResultRegistry) target;
				IntentSender.SendIntentException sendIntentException = (IntentSender.SendIntentException) arg;
				resultRegistry.dispatchResult(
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
				String fileName = (String) arg;

				// A serial from an earlier session, or a destroyed activity, drops the toast.
				if (code == activity.sessionSerial && !activity.isDestroyed()) {
					
					String msg = activity.getString(R.string.archive_no_cad_files, fileName);
					msg.getClass();
					activity.showToast(msg);
				}

				return;
			}
		}
	}

	public final int code;
}
