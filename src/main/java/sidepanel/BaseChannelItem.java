/*
 * A channel row of a side panel: it shows the channel's number and name, a favourite mark and the
 * title of the program on air, and hands a click to the subclass's showMenu. It overrides the base
 * row's bind and writes both text views itself.
 */
package sidepanel;

import android.view.View;
import android.widget.TextView;

import com.solrorio.tv.R;
import com.solrorio.tv.data.Channel;
import com.solrorio.tv.data.ChannelDataManager;
import com.solrorio.tv.data.Program;
import com.solrorio.tv.data.ProgramDataManager;

/**
 * A channel row: number and name, with the program on air below. A click opens the row's menu.
 */
public abstract class BaseChannelItem extends BaseRowItem {
    public final Channel channel;
    public final ChannelDataManager channelDataManager;
    public final ProgramDataManager programDataManager;

    public BaseChannelItem(Channel channel, ChannelDataManager channelDataManager, ProgramDataManager programDataManager) {
        // Title and description are null because bindView below writes both views from the channel
        // and the current program.
        super(null, null);
        this.channel = channel;
        this.channelDataManager = channelDataManager;
        this.programDataManager = programDataManager;
    }

    @Override
    public int getLayoutId() {
        return R.layout.side_panel_channel_item;
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        TextView titleView = view.findViewById(R.id.title);
        String number = channel.getDisplayNumber();
        String name = channel.getDisplayName();
        // A null number leaves the name alone; a number "7" with name "News" gives "7  News", and
        // with a null name gives "7  ".
        titleView.setText(number == null ? name : number + "  " + (name == null ? "" : name));
        TextView descriptionView = view.findViewById(R.id.description);
        // Without a ProgramDataManager no program is looked up, so the description stays hidden.
        Program program = programDataManager == null ? null : programDataManager.getCurrentProgram(channel.getId());
        String programTitle = program == null ? null : program.getTitle();
        descriptionView.setText(programTitle);
        descriptionView.setVisibility(programTitle == null ? View.GONE : View.VISIBLE);
        // A first provider flag of exactly 1 marks a favourite and adds a heart sign before the
        // title, e.g. "♥ 7  News".
        String favorite = channel.getInternalProviderFlag1() == 1L ? "\u2665 " : "";
        if (!favorite.isEmpty()) {
            // Reads the title back from the view, so the mark goes in front of the text set above.
            titleView.setText(favorite + titleView.getText());
        }
    }

    @Override
    public void onClick() {
        showMenu();
    }

    /** Opens the row's action menu (watch, favourite, record, categories). */
    public abstract void showMenu();
}
