/*
 * Binds Message objects to rows that show the message text, date and username.
 */
package ch.android.asapp.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.android.asapp.R;
import ch.android.asapp.model.Message;

import java.util.List;

public class MessagesAdapter  extends ArrayAdapter<Message> {

    private final Activity activity;

    public MessagesAdapter(Activity activity, List<Message> messages) {
        super(activity, R.layout.component_news_item, messages);

        this.activity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated for every position and convertView is ignored. The
        // component_massage layout used here, not the one passed to the superclass, decides how
        // rows look. Passing parent with false applies its layout params without adding the row to
        // it.
        View row = activity.getLayoutInflater().inflate(R.layout.component_massage, parent, false);
        Message currentMessage = getItem(position);
        TextView messageView = (TextView) row.findViewById(R.id.message);
        messageView.setText(currentMessage.getMessage());
        TextView dateView = (TextView) row.findViewById(R.id.date);
        dateView.setText(currentMessage.getDate());
        TextView usernameView = (TextView) row.findViewById(R.id.username);
        usernameView.setText(currentMessage.getUsername());
        return row;
    }

}
