/*
 * Handles a tap in the open-with dialog. The item is read through the list view rather than the
 * adapter, so positions already account for the header row. A ResolveInfo item gets a copy of
 * viewIntent aimed at its activity; anything else gets appIntent as it is.
 */
package app.common;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

/**
 * A row of the open-with list: the header row (this app) starts appIntent, any other row starts
 * viewIntent in the app of that row. The dialog closes either way.
 */
public class AppChooserListener implements AdapterView.OnItemClickListener {

    public final Dialog dialog;
    public final Context context;
    public final Intent appIntent;
    public final Intent viewIntent;

    public AppChooserListener(Dialog dialog, Context context, Intent appIntent, Intent viewIntent) {
        this.dialog = dialog;
        this.context = context;
        this.appIntent = appIntent;
        this.viewIntent = viewIntent;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismissed before anything is started, so the dialog closes even when no activity can be
        // found.
        dialog.dismiss();
        // The header row has no data item, so it reads as null.
        Object item = parent.getItemAtPosition(position);
        try {
            if (item instanceof ResolveInfo) {
                ResolveInfo info = (ResolveInfo) item;
                // Copied so that setting a component never changes the shared viewIntent that
                // later taps use.
                Intent intent = new Intent(viewIntent);
                intent.setComponent(new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name));
                context.startActivity(intent);
            } else {
                context.startActivity(appIntent);
            }
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught and logged; any other exception from
            // startActivity reaches the caller.
            Log.e("app", "AppChooser: " + e);
        }
    }
}
