/*
 * Callback that receives a status string and updates MainActivity's activation UI. It does nothing
 * while the activity is finishing or destroyed. Otherwise it shows the status on the panel or as a
 * toast, and then passes any stored pending Intent to handleIntent if the panel is hidden.
 */
package app.drawing;

import android.content.Intent;
import android.view.View;

import com.lantavan.xyhonecad.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// ── 授权刷新回调 ──────────────────────────────────────────────────────────
// 收到状态文本后刷新授权 UI:面板可见时在面板上显示,否则按需提示;
// 面板未显示时再处理挂起的 Intent。

public final class ActivationCallback implements Function1 {

	public final MainActivity activity;
	public final boolean showErrors;

	public ActivationCallback(MainActivity a, boolean showErrors) {
		activity = a;
		this.showErrors = showErrors;
	}

	@Override
	public Object invoke(Object status0) {
		String status = (String) status0;
		final MainActivity a = activity;
		// Every path returns the same q0.f_2.c value.
		if (a.isFinishing() || a.isDestroyed()) return Unit.INSTANCE;
		a.refreshActivation(); // 刷新授权 UI
		if (status != null && a.activationPanel.getVisibility() == View.VISIBLE) {
			// 面板可见:状态显示在面板上
			a.activationPanel.setStatus(status, false);
			a.activationPanel.setVisibility(View.VISIBLE);
		} else if (showErrors) {
			// 否则提示状态文本;没有状态时提示已刷新
			a.showToast(status != null ? status : "授权信息已刷新");
		}
		// 面板未显示时处理挂起的 Intent,先清空再处理
		if (a.activationPanel.getVisibility() != View.VISIBLE && a.pendingIntent != null) {
			Intent pending = a.pendingIntent;
			// Clearing the field before the call means handleIntent sees no stored Intent, so the
			// same Intent is not handled twice.
			a.pendingIntent = null;
			a.handleIntent(pending);
		}
		return Unit.INSTANCE;
	}
}
