/*
 * Routes a click by kind: kind 0 treats target as a LayerState and payload as its
 * LayerGridAdapter, kind 1 treats target as the MainActivity and payload as the CadFile to open,
 * and any other kind writes payload as a String into the EditText held in target. The fields are
 * fixed at construction, so one listener always performs the same action. A target or payload of
 * the wrong type fails with a ClassCastException only when the click happens.
 */
package app.drawing;

import android.view.View;
import android.widget.EditText;

import com.lantavan.xyhonecad.MainActivity;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** 点击监听器：图层条目（0）、CAD 文件条目（1）、向输入框填入文本（其他）。 */
public final class ActionClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick; any value other than 0 or 1 takes the text-fill branch.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    public ActionClickListener(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        final Object targetRef = target;
        final Object payloadRef = payload;
        switch (kind) {
            case 0:
                LayerState item = ((LayerState) targetRef);
                LayerGridAdapter adapter = ((LayerGridAdapter) payloadRef);
                // An item counts as fully loaded once loaded reaches objects. A click then toggles
                // locked through primaryHandler; otherwise it goes to secondaryHandler.
                if (item.loaded >= item.objects)
                    adapter.primaryHandler.invoke(item, !item.locked);
                else
                    adapter.secondaryHandler.invoke(item);
                break;
            case 1:
                MainActivity activity = ((MainActivity) targetRef);
                CadFile cad = ((CadFile) payloadRef);
                File file = cad.file;
                String name = cad.name;
                // filesPanel must be initialized before a kind 1 click, or this throws
                // UninitializedPropertyAccessException naming "files".
                View v = activity.filesPanel;
                if (v == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("files");
                    throw null;
                }
                v.setVisibility(View.GONE);
                // The file list is hidden and any running load is cancelled before a new open
                // starts.
                activity.cancelLoad();
                // The extension check ignores case, so "PLAN.ZIP" and "plan.Rar" also open as
                // archives.
                if (StringsKt.endsWith(name, ".zip", true) || StringsKt.endsWith(name, ".rar", true)) {
                    MainActivity.openArchive(activity, name, null, file, 2);
                } else {
                    // Non-archive files open through openCadFile, with the file from meshFile
                    // passed in both mesh positions.
                    File mesh = activity.meshFile(cad);
                    String fileName = file.getName();
                    fileName.getClass();
                    MainActivity.openCadFile(activity, cad.name, fileName, mesh, mesh, new DocumentLoadTask(activity, cad, 0), null, new FileTask(0, cad), 68);
                }
                break;
            default:
                EditText textEditText = ((EditText) targetRef);
                textEditText.setText(((String) payloadRef));
                // Focus moves to the field so the filled text can be edited at once.
                textEditText.requestFocus();
                break;
        }
    }

}
