/*
 * Builds a full-screen activation panel: a scrolling card that shows a code derived natively from
 * the device code, a status line, and one of two control sets chosen by PackageCheck.isOwnPackage.
 * When that check passes, the card offers online activate/refresh, update-check and contact
 * buttons. Otherwise it offers a multi-line code field with paste and activate buttons. Button
 * taps go to listener objects that receive this view, and setStatus shows results in the shared
 * status line.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;
import com.lantavan.xyhonecad.R;

public final class ActivationView extends FrameLayout {
    public final String deviceCode;
    public final String licenseCode;
    public final TextView statusView;
    public final ToolTask onActivate;
    public final ToolTask onSubmit;
    /**
     * The constructor assigns this only in the layout where the package check fails; in the other
     * layout it is left null.
     */
    public EditText codeInput;

    /**
     * Replaces the status text and picks one of two colors, the first for success and the second
     * for failure. The failure color is also the one the status line starts with.
     */
    public final void setStatus(String s, boolean ok) {
        TextView status = this.statusView;
        status.setText(s);
        status.setTextColor(Color.parseColor(ok ? "#6FE3A5" : "#FF9C8A"));
    }

    public ActivationView(MainActivity activity, String deviceCode, ToolTask onActivate, ToolTask onSubmit) {
        super(activity);
        this.deviceCode = deviceCode;
        this.onActivate = onActivate;
        this.onSubmit = onSubmit;
        // The code row displays this native transform of deviceCode, not deviceCode itself.
        this.licenseCode = Native.instance.licenseDeviceCode(deviceCode);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.parseColor("#0F1B2C"), Color.parseColor("#0B1017"), Color.parseColor("#0A0E13")});
        this.setBackground(background);
        // Being clickable makes this overlay consume taps, so they do not fall through to views
        // stacked beneath it in the parent.
        this.setClickable(true);
        LinearLayout content = new LinearLayout(activity);
        // Vertical column (orientation 1) with children centered horizontally (gravity 1).
        content.setOrientation(1);
        content.setGravity(1);
        content.setPadding(this.dp(22), this.dp(72), this.dp(22), this.dp(40));
        content.addView(UpdateUi.buildHeader(activity, 0.9F));
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(1);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.parseColor("#141E2B"));
        cardBackground.setStroke(UpdateUi.dpToPx(activity, 1), Color.parseColor("#24344A"));
        cardBackground.setCornerRadius(UpdateUi.dpToPxFloat(activity, 18.0F));
        card.setBackground(cardBackground);
        card.setPadding(this.dp(22), this.dp(22), this.dp(22), this.dp(22));
        TextView title = createText(this, "激活", 20.0F, "#E6EDF5", 16);
        card.addView(title);
        // The explanatory text depends on the same package check as the control sets, so the
        // wording matches the buttons shown below it.
        TextView intro = createText(this, PackageCheck.isOwnPackage(activity) ? "首次联网自动开通六个月试用。试用从首次激活起计算，重装不重新计时；成功联网后最长可离线使用七天。到期后请联系我们，由后台续期，无需注册码。联网时仅上传设备码和软件版本，不上传模型或图纸。" : "本软件需激活后使用。把下面的设备码发给我们，收到激活码后填入下方。", 13.5F, "#8A9BB0", 24);
        intro.setLineSpacing(0.0F, 1.2F);
        intro.setPadding(0, this.dp(8), 0, this.dp(20));
        card.addView(intro);
        if (PackageCheck.isOwnPackage(activity)) {
            Button refreshButton = new Button(activity);
            refreshButton.setText("联网激活 / 刷新");
            UpdateUi.styleButton(refreshButton, true);
            // The refresh button uses ActivateClickListener mode 0; the activate button in the
            // other layout uses mode 1 with the same view.
            refreshButton.setOnClickListener(new ActivateClickListener(0, this));
            LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(-1, this.dp(50));
            card.addView(refreshButton, refreshParams);
            Button updateButton = new Button(activity);
            updateButton.setText("检查软件更新");
            UpdateUi.styleButton(updateButton, false);
            updateButton.setOnClickListener(new MenuActionListener(activity, 0));
            LinearLayout.LayoutParams updateParams = new LinearLayout.LayoutParams(-1, this.dp(46));
            card.addView(updateButton, updateParams);
        }

        TextView codeLabel = createText(this, "设备码", 12.5F, "#8A9BB0", 24);
        codeLabel.setLetterSpacing(0.1F);
        card.addView(codeLabel);
        LinearLayout codeRow = new LinearLayout(activity);
        codeRow.setOrientation(0);
        codeRow.setGravity(16);
        codeRow.setBackground(UpdateUi.createPanelBackground(activity));
        codeRow.setPadding(this.dp(16), this.dp(10), this.dp(8), this.dp(10));
        // Bold monospace on a single line, with a glow shadow whose radius is converted from dp.
        TextView codeText = this.createTextView(licenseCode, 22.0F, "#35C6F4", true, true);
        codeText.setLetterSpacing(0.08F);
        codeText.setMaxLines(1);
        codeText.setShadowLayer((float) this.dp(10), 0.0F, 0.0F, Color.parseColor("#6035C6F4"));
        // Zero width with weight 1 lets the code take all the space left after the fixed 74dp copy
        // button.
        LinearLayout.LayoutParams codeTextParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        codeRow.addView(codeText, codeTextParams);
        Button copyButton = new Button(activity);
        copyButton.setText("复制");
        copyButton.setTextSize(2, 13.0F);
        UpdateUi.styleButton(copyButton, false);
        // The copy button uses ContactClickListener mode 0 and the paste button below uses mode 1,
        // both bound to this view.
        copyButton.setOnClickListener(new ContactClickListener(activity, this, 0));
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(this.dp(74), this.dp(40));
        codeRow.addView(copyButton, copyParams);
        LinearLayout.LayoutParams codeRowParams = new LinearLayout.LayoutParams(-1, -2);
        codeRowParams.topMargin = this.dp(6);
        codeRowParams.bottomMargin = this.dp(20);
        card.addView(codeRow, codeRowParams);
        // Manual code entry is built only when the package check fails, and codeInput is assigned
        // only here.
        if (!PackageCheck.isOwnPackage(activity)) {
            TextView inputLabel = createText(this, "激活码", 12.5F, "#8A9BB0", 24);
            inputLabel.setLetterSpacing(0.1F);
            card.addView(inputLabel);
            EditText input = new EditText(activity);
            input.setHint("粘贴收到的激活码");
            input.setTextColor(Color.parseColor("#E6EDF5"));
            input.setHintTextColor(Color.parseColor("#4E6076"));
            input.setTextSize(2, 14.0F);
            input.setTypeface(Typeface.MONOSPACE);
            input.setMinLines(3);
            // Gravity 48 (top) keeps entered text at the top of the three-line box instead of
            // centered.
            input.setGravity(48);
            input.setBackground(UpdateUi.createPanelBackground(activity));
            input.setPadding(this.dp(14), this.dp(12), this.dp(14), this.dp(12));
            this.codeInput = input;
            LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, -2);
            inputParams.topMargin = this.dp(6);
            card.addView(this.codeInput, inputParams);
            LinearLayout buttonRow = new LinearLayout(activity);
            buttonRow.setOrientation(0);
            Button pasteButton = new Button(activity);
            pasteButton.setText("粘贴");
            UpdateUi.styleButton(pasteButton, false);
            pasteButton.setOnClickListener(new ContactClickListener(activity, this, 1));
            // Zero widths with weights 1 and 2 split the row so paste gets one third and activate
            // two thirds of the space left after the 10dp gap.
            LinearLayout.LayoutParams pasteParams = new LinearLayout.LayoutParams(0, this.dp(50), 1.0F);
            pasteParams.setMarginEnd(this.dp(10));
            buttonRow.addView(pasteButton, pasteParams);
            Button activateButton = new Button(activity);
            activateButton.setText("激 活");
            activateButton.setTextSize(2, 16.0F);
            UpdateUi.styleButton(activateButton, true);
            activateButton.setOnClickListener(new ActivateClickListener(1, this));
            LinearLayout.LayoutParams activateParams = new LinearLayout.LayoutParams(0, this.dp(50), 2.0F);
            buttonRow.addView(activateButton, activateParams);
            LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(-1, -2);
            buttonRowParams.topMargin = this.dp(14);
            card.addView(buttonRow, buttonRowParams);
        }

        // Starts empty, in the failure color; setStatus fills it in later.
        TextView status = createText(this, "", 13.5F, "#FF9C8A", 24);
        status.setPadding(0, this.dp(14), 0, 0);
        status.setLineSpacing(0.0F, 1.2F);
        this.statusView = status;
        card.addView(this.statusView);
        // The contact button exists only in the own-package layout, and it is passed to its own
        // listener as the first argument.
        if (PackageCheck.isOwnPackage(activity)) {
            Button contactButton = new Button(activity);
            contactButton.setText("联系李先生 \u00b7 12345678900");
            UpdateUi.styleButton(contactButton, false);
            contactButton.setOnClickListener(new ContactClickListener(contactButton, activity, this));
            LinearLayout.LayoutParams contactParams = new LinearLayout.LayoutParams(-1, this.dp(48));
            contactParams.topMargin = this.dp(16);
            card.addView(contactButton, contactParams);
        }

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.topMargin = this.dp(30);
        content.addView(card, cardParams);
        String footerText = activity.getString(R.string.brand_footer);
        TextView footer = createText(this, footerText, 12.0F, "#4E6076", 24);
        footer.setLetterSpacing(0.2F);
        footer.setPadding(0, this.dp(26), 0, 0);
        content.addView(footer);
        // Wrapping the column in a ScrollView lets the tall card scroll on short screens; the
        // scroll view fills the whole frame.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        this.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Converts dp to pixels by scaling with display density and truncating toward zero. For
     * example, 22 at density 2.75 gives 60.5, which is returned as 60.
     */
    public final int dp(int v) {
        Context context = this.getContext();
        return (int) ((float) v * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Monospace takes precedence. With mono set, bold only picks style 1 or 0 on the monospace
     * family; bold alone uses the default bold face; with neither, the default typeface is kept.
     * Size is in sp (unit 2).
     */
    public final TextView createTextView(String text, float size, String color, boolean bold, boolean mono) {
        TextView view = new TextView(this.getContext());
        view.setText(text);
        view.setTextColor(Color.parseColor(color));
        view.setTextSize(2, size);
        if (bold || mono) {
            if (mono) {
                view.setTypeface(Typeface.create(Typeface.MONOSPACE, bold ? 1 : 0));
            } else {
                view.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }

        return view;
    }

    // Flag bit 8 turns bold off; the text is never monospace
    public static TextView createText(ActivationView view, String text, float size, String color, int flags) {
        // Callers pass 16 or 24. For example, the title with 16 has bit 8 clear and is bold, while
        // the intro with 24 (16 plus 8) is plain.
        return view.createTextView(text, size, color, (flags & 8) == 0, false);
    }
}
