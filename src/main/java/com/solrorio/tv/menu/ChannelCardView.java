/*
 * Shows one channel in the channels row. bind builds a title from the channel number, name and
 * current program title, then resets the image to a placeholder. It then asks ImageLoader for
 * either the program poster, through a ProgramImageTarget, or the channel logo from the provider,
 * through a ChannelImageTarget.
 */
package com.solrorio.tv.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.image.ImageLoader;
import app.menu.rows.ChannelImageTarget;
import app.menu.rows.ProgramImageTarget;

import com.solrorio.tv.R;
import com.solrorio.tv.data.Channel;
import com.solrorio.tv.data.Program;

import tvcontract.ChannelUriHelper;

/** A channel card of the channels row: the program's poster (or the logo), name and program. */
public class ChannelCardView extends LinearLayout {
    public ImageView imageView;
    public TextView titleView;
    public Channel channel;
    public Program program;

    public ChannelCardView(Context context) {
        this(context, null);
    }

    public ChannelCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = findViewById(R.id.main_image);
        titleView = findViewById(R.id.title);
    }

    public void bind(Channel channel, Program program) {
        this.channel = channel;
        this.program = program;
        // With display number "7" and name "News" the first line is "7 News"; without a number it
        // is just "News". A program title goes on a second line.
        String name = channel.getDisplayNumber() == null ? channel.getDisplayName()
                : channel.getDisplayNumber() + " " + channel.getDisplayName();
        titleView.setText(program == null ? name : name + "\n" + program.getTitle());
        // Resetting the placeholder and clearing the foreground keeps a recycled card from
        // carrying anything over from its previous channel.
        imageView.setImageResource(R.drawable.ic_live_channels_96x96);
        imageView.setForeground(null);
        int width = getResources().getDimensionPixelSize(R.dimen.card_image_layout_width);
        int height = getResources().getDimensionPixelSize(R.dimen.card_image_layout_height);
        // The logo is the fallback whenever there is no program or the program has no poster URI.
        // Both requests use the same card image size.
        if (program != null && program.getPosterArtUri() != null) {
            ImageLoader.loadImage(getContext(), program.getPosterArtUri(), width, height,
                    new ProgramImageTarget(this, program));
        } else {
            ImageLoader.loadImage(getContext(), ChannelUriHelper.buildChannelLogoUri(channel.getId()).toString(),
                    width, height, new ChannelImageTarget(this));
        }
    }
}
