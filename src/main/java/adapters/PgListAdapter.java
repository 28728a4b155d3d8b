package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelbeza.model.PGInfo;

import java.util.List;

/**
 * Rows of the PG selection list: the PG's name, with its display id and address below. Each row
 * view carries its PGInfo as its tag, which is what the selection handler reads. The resource
 * argument is kept by ArrayAdapter but never inflated, since getView builds its own rows.
 */
public class PgListAdapter extends ArrayAdapter<PGInfo> {

    private final LayoutInflater inflater;

    public PgListAdapter(Context context, int resource, List<PGInfo> pgList) {
        super(context, resource, pgList);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        PGInfo pg = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(pg.getName());
        String details = pg.getDisplayId() == null ? "" : pg.getDisplayId();
        if (pg.getAddress() != null && !pg.getAddress().isEmpty()) {
            details = details.isEmpty() ? pg.getAddress() : details + " · " + pg.getAddress();
        }
        ((TextView) row.findViewById(android.R.id.text2)).setText(details);
        row.setTag(pg);
        return row;
    }
}
