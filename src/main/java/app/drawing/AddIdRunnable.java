/*
 * Records a captured id on the main activity and then signals a waiting thread. run adds the id to
 * the activity's captureState set and redraws the tree if the tree panel exists. Only after that
 * does it count down the latch, so a thread awaiting the latch sees the id already added.
 */
package app.drawing;

import com.lantavan.xyhonecad.MainActivity;

import java.util.LinkedHashSet;
import java.util.concurrent.CountDownLatch;

public final class AddIdRunnable implements Runnable {
    public final MainActivity activity;
    public final CountDownLatch latch;
    public final long id;

    public AddIdRunnable(MainActivity mainActivity, long id, CountDownLatch countDownLatch) {
        this.activity = mainActivity;
        this.id = id;
        this.latch = countDownLatch;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        ((LinkedHashSet) mainActivity.captureState.value).add(Long.valueOf(this.id));
        if (mainActivity.treePanel != null) {
            mainActivity.invalidateTree();
        }
        this.latch.countDown();
    }
}
