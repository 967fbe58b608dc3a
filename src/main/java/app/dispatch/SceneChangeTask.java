/*
 * Applies a scene change when run. It casts owner, argument and extra to the helper, the scene and
 * its holder, moves the helper to the scene inside the holder, and then tells the holder whether
 * the helper was at its target beforehand.
 */
package app.dispatch;

import android.transition.Scene;
import android.view.ViewGroup;

import com.solrorio.tv.ui.SceneTransitionHelper;

/**
 * Scene change of the live TV screen, which R8 had merged into app.backup.BackupTask: owner is the
 * SceneTransitionHelper, argument the scene, extra the holder the scene goes into.
 */
public final class SceneChangeTask implements Runnable {
    public final Object argument;
    public final Object extra;
    public final int operation;
    public final Object owner;

    @Override
    public final void run() {
        Object obj = this.extra;
        Object obj2 = this.argument;
        Object owner = this.owner;
        SceneTransitionHelper helper = (SceneTransitionHelper) owner;
        Scene scene = (Scene) obj2;
        SceneTransitionHelper.SceneViewHolder holder = (SceneTransitionHelper.SceneViewHolder) obj;
        // This is read before goToScene so that the holder learns whether the helper was
        // at its target before this change. The holder must also be a ViewGroup.
        boolean atTarget = helper.currentScene == helper.targetScene;
        helper.goToScene(scene, (ViewGroup) holder);
        holder.onSceneChanged(atTarget);
    }

    /**
     * The parameter order is owner, operation, argument, extra, which differs from the order the
     * fields are declared in.
     */
    public SceneChangeTask(Object obj, int i, Object obj2, Object obj3) {
        this.operation = i;
        this.owner = obj;
        this.argument = obj2;
        this.extra = obj3;
    }
}
