/*
 * Applies the choice of one track row, but only when player.N(29) is true. It copies the current
 * parameters from X(), sets an override made from tracks and the single item selection.b, and
 * passes selection.a.b.c to g. It applies the result with Z, then calls owner.v with selection.c
 * and dismisses the owner's outer k. When N(29) is false the click does nothing.
 */
package app.ui;

import android.view.View;

import com.google.common.collect.ImmutableList;

import app.bundle.o0_2;
import app.bundle.v0_2;
import app.bundle.w0_2;

public final class AutoSelectClickListener implements View.OnClickListener {
  public final androidx.media3.ui.c_2.k_2 owner;
  public final o0_2 player;
  public final v0_2 tracks;
  public final androidx.media3.ui.c_2.j_2 selection;

  public AutoSelectClickListener(androidx.media3.ui.c_2.k_2 owner, o0_2 player, v0_2 tracks,
      androidx.media3.ui.c_2.j_2 selection) {
    this.owner = owner;
    this.player = player;
    this.tracks = tracks;
    this.selection = selection;
  }

  @Override
  public final void onClick(View v) {
    androidx.media3.ui.c_2.k_2 self = owner;
    o0_2 player = this.player;
    if (player.N(29)) {
      // Override the selection with the clicked track.
      player.Z(
          player.X().a().e(new w0_2(tracks, ImmutableList.of(selection.b))).g(selection.a.b.c).a());
      self.v(selection.c);
      self.this$0.k.dismiss();
    }
  }
}
