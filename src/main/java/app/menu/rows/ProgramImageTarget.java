/*
 * Puts a loaded program poster into a channel card with the gradient foreground, but only if the
 * card still shows the program's channel.
 */
package app.menu.rows;

import android.graphics.Bitmap;

import com.solrorio.tv.R;
import com.solrorio.tv.data.Program;
import com.solrorio.tv.menu.ChannelCardView;

import app.image.ImageLoader;

/** An {@link ImageLoader.ImageTargetCallback} to load bitmap to channel card. */
public final class ProgramImageTarget extends ImageLoader.ImageTargetCallback {
    public final Program program;

    public ProgramImageTarget(ChannelCardView cardView, Program program) {
        super(cardView);
        this.program = program;
    }

    @Override
    public void onResourceReady(Object ref, Bitmap resource) {
        ChannelCardView cardView = (ChannelCardView) ref;
        // The bitmap is dropped when it is null, when the card has no program, or when the card's
        // program or channel no longer matches. For example, a load for channel 5 that arrives
        // after the card was rebound to channel 8 is ignored.
        if (resource == null
                || cardView.program == null
                || program.getChannelId() != cardView.program.getChannelId()
                || program.getChannelId() != cardView.channel.getId()) {
            return;
        }
        cardView.imageView.setImageBitmap(resource);
        cardView.imageView.setForeground(
                cardView.getContext().getDrawable(R.drawable.card_image_gradient));
    }
}
