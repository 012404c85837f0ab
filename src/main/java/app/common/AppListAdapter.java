/*
 * Backs the open-with list. Each row is an open_select_item view whose text shows one
 * ResolveInfo's label, with its icon scaled to open_select_icon_size on the left. Rows are
 * recycled, and getItem hands the ResolveInfo itself to the click listener.
 */
package app.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallalor.ardvr.R;

import java.util.List;

/**
 * The other apps that can open a file, one open_select_item row each: icon and label.
 */
public class AppListAdapter extends BaseAdapter {

    public final Context context;
    public final List<ResolveInfo> apps;

    public AppListAdapter(Context context, List<ResolveInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return apps == null ? 0 : apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids do not stay with an app if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated; a recycled one is filled in again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.open_select_item, parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.apk_tv);
        PackageManager pm = context.getPackageManager();
        ResolveInfo info = apps.get(position);
        Drawable icon = info.loadIcon(pm);
        // The dimension in pixels, truncated to a whole number, e.g. 48.75 becomes 48.
        int size = (int) context.getResources().getDimension(R.dimen.open_select_icon_size);
        if (icon != null) {
            // setCompoundDrawables draws nothing without bounds, so the icon is forced to a
            // size-by-size square whatever its own size.
            icon.setBounds(0, 0, size, size);
        }
        textView.setCompoundDrawables(icon, null, null, null);
        textView.setText(info.loadLabel(pm));
        return convertView;
    }
}
