/*
 * Shows one tab of recorded media as a list, opens an item on tap, and runs a multi-select mode
 * started by a long press. The visibility of bottomBar is the select-mode flag: isSelectMode reads
 * it, long press sets it VISIBLE, exitSelectMode and the close button set it INVISIBLE.
 * selectedIndexes holds MediaItem.index values, and every change to it is followed by a refresh of
 * the select-all box text and drawable and of the adapter, whose getView draws checkboxes from
 * that list. Taps open the in-app player, an image viewer, or a chooser that also offers external
 * video players for local files.
 */
package com.zallalor.cardvr.ui.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.common.AppChooserListener;
import app.common.AppListAdapter;
import app.dvr.ui.manager.PlaybackCache;
import app.screen.FileUtils;
import app.screen.LockMode;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.ui.PlayImageActivity;
import com.zallalor.cardvr.ui.PlaybackActivity;
import com.zallalor.cardvr.ui.PlayingActivity;
import com.zallalor.coredvr.MediaItem;
import com.zallalor.dvr.service.ProxyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaybackFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {

    /**
     * Called with show true when select mode starts and false when it ends, together with this
     * fragment's position and fileType.
     */
    public interface PlaybackListener {
        void onSelectModeChanged(int position, LockMode fileType, boolean show);
    }

    /**
     * Sent as the "position" extra to the players and to the listener; in getView the value 0
     * picks the forward text colour.
     */
    public int position;
    public LockMode fileType;
    public View bottomBar;
    public PlaybackListener listener;
    public AbsListView listView;
    public BaseAdapter adapter;
    /**
     * Backing list for PlaybackAdapter; getCount and getItem read it directly.
     */
    public ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
    /**
     * Holds MediaItem.index values, not list positions, so lookups here and in getView match on
     * item.index.
     */
    public ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();
    public CheckBox selectAllBox;
    /**
     * Only the value 1, together with an UNLOCK or LOCK fileType, makes getView show the download
     * button.
     */
    public int mode;
    public int getMediaCount() {
        return mediaItems.size();
    }

    /**
     * Scans mediaItems for the item whose index equals the single selected value; returns null
     * when zero or several items are selected or no item matches.
     */
    public MediaItem getSingleSelectedItem() {
        if (selectedIndexes.size() == 1) {
            int startIndex = selectedIndexes.get(0);
            for (MediaItem item : mediaItems) {
                if (item.index == startIndex)
                    return item;
            }
        }
        return null;
    }

    /**
     * With 3 of 10 items selected this returns "  ( 3  /  10 )  ".
     */
    public final String buildSelectionText() {
        return new StringBuilder().append("  ( ").append(selectedIndexes.size())
                .append("  /  ").append(mediaItems.size()).append(" )  ").toString();
    }

    /**
     * Before onCreateView bottomBar is null, so the selection and box text are left as they are,
     * and only the adapter is refreshed if it exists.
     */
    public void exitSelectMode() {
        if (bottomBar != null) {
            selectedIndexes.clear();
            bottomBar.setVisibility(View.INVISIBLE);

            if (listener != null) {
                listener.onSelectModeChanged(position, fileType, false);
            }

            selectAllBox.setText(buildSelectionText());
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isSelectMode() {
        return bottomBar != null && bottomBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Adds the item's index if absent, otherwise removes it, then brings the select-all box and
     * the rows up to date.
     */
    public final void toggleSelection(MediaItem item) {
        // Boxed as Integer so that remove below calls remove(Object) and drops the value;
        // remove(int) would drop the element at that position instead, e.g. value 5 versus the
        // sixth entry.
        Integer index = item.index;
        if (selectedIndexes.contains(index)) {
            selectedIndexes.remove(index);
        } else {
            selectedIndexes.add(index);
        }
        // Only the order changes; contains and size, which the rest of the fragment uses, give the
        // same results.
        Collections.reverse(selectedIndexes);
        if (listener != null) {
            selectedIndexes.size();
            // Requires the host activity to be a PlaybackActivity whenever a listener is set.
            PlaybackActivity activity = (PlaybackActivity) getActivity();
            activity.updateViews();
        }
        // The box shows the "none" drawable for an empty selection and the "some" drawable
        // otherwise; it is checked only when every item is selected, e.g. 10 of 10.
        if (selectedIndexes.isEmpty()) {
            selectAllBox.setButtonDrawable(R.drawable.checkbox_none_selector);
            selectAllBox.setChecked(false);
        } else {
            selectAllBox.setButtonDrawable(R.drawable.checkbox_some_selector);
            selectAllBox.setChecked(selectedIndexes.size() == mediaItems.size());
        }
        selectAllBox.setText(buildSelectionText());
        adapter.notifyDataSetChanged();
    }

    /**
     * A CheckBox has already toggled itself when its click listener runs, so isChecked below is
     * the new state: checked selects every item, unchecked clears the selection.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cb:
            boolean isChecked = selectAllBox.isChecked();
            selectedIndexes.clear();
            if (isChecked) {
                for (MediaItem item : mediaItems)
                    selectedIndexes.add(item.index);
            }
            selectAllBox.setButtonDrawable(isChecked ? R.drawable.checkbox_some_selector
                    : R.drawable.checkbox_none_selector);
            selectAllBox.setText(buildSelectionText());
            adapter.notifyDataSetChanged();
            break;
        case R.id.close_iv:
            exitSelectMode();
            break;
        default:
            break;
        }
    }

    /**
     * Clears the selection so a recreated view starts with nothing selected, and installs this
     * fragment as click and long-click listener for the list and the box.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playback, container, false);
        bottomBar = view.findViewById(R.id.btn_view);
        (view.findViewById(R.id.close_iv)).setOnClickListener(this);
        selectAllBox = (CheckBox) view.findViewById(R.id.cb);
        selectAllBox.setOnClickListener(this);
        selectedIndexes.clear();
        adapter = new PlaybackAdapter(getActivity());
        listView = (AbsListView) view.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * In select mode a tap toggles the item; otherwise local files go through the app chooser and
     * remote files go straight to a viewer activity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaItem item = (MediaItem) parent.getAdapter().getItem(position);
        if (isSelectMode()) {
            toggleSelection(item);
        } else if (fileType == LockMode.LOCAL) {
            // intent opens this app's player and viewIntent opens an external video viewer. The
            // chooser dialog receives both and starts one of them.
            Intent intent = new Intent(getActivity(), PlayingActivity.class);
            intent.putExtra("position", this.position);
            intent.putExtra("type", fileType.name());
            intent.putExtra("index", item.index);
            // let the user pick this app or an external player for the local file
            String filePath = FileUtils.getLocalDir().getAbsolutePath()+"/"+item.name;
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(Uri.parse("file://"+filePath), "video/*");
            // MATCH_DEFAULT_ONLY limits the list to activities with CATEGORY_DEFAULT, which are
            // the ones startActivity could resolve for viewIntent.
            List<ResolveInfo> list = getActivity().getPackageManager()
                    .queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
            
            // The dialog lists the resolved external apps, with a header row for this app built
            // from its launcher icon and name.
            Context mContext = getActivity();
            Dialog dialog = new Dialog(mContext,
                    R.style.open_select_transparent_dialog);
            dialog.setContentView(R.layout.open_select_dialog);
            dialog.findViewById(R.id.open_select_default_view).setVisibility(
                    View.GONE);
            ListView mListView = (ListView) dialog
                    .findViewById(R.id.apk_list_view);
            int padding = 0;
            int size = (int) mContext.getResources().getDimension(
                    R.dimen.open_select_icon_size);
            LayoutInflater inflater = LayoutInflater
                    .from(mContext);
            View headView = inflater.inflate(R.layout.open_select_item, null);
            TextView textView = (TextView) headView
                    .findViewById(R.id.apk_tv);
            Drawable drawable = mContext.getResources().getDrawable(
                    R.drawable.ic_launcher);
            // setCompoundDrawables does not size the drawable itself, so the bounds make it a
            // size-by-size square.
            drawable.setBounds(padding, padding, padding + size, padding + size);
            textView.setCompoundDrawables(drawable, null, null, null);
            textView.setText(R.string.app_name);
            // The header is added before setAdapter, the order older ListView versions require.
            mListView.addHeaderView(headView);
            mListView.setAdapter(new AppListAdapter(mContext,
                    list));
            mListView
                    .setOnItemClickListener(new AppChooserListener(
                            dialog, mContext, intent, viewIntent));
            dialog.show();
        } else {
            // Images are opened in PlayImageActivity only when the storage path ends with that
            // folder name, compared in lower case; every other remote file opens in
            // PlayingActivity with the same extras.
            String settingPath = ProxyService.getInstance().getStoragePath();
            if (fileType == LockMode.IMAGE && 
                    (settingPath != null) && 
                    (settingPath.toLowerCase().endsWith("/kkfile"))) {
                Intent intent = new Intent(getActivity(), PlayImageActivity.class);
                intent.putExtra("position", this.position);
                intent.putExtra("type", fileType.name());
                intent.putExtra("index", item.index);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), PlayingActivity.class);
                intent.putExtra("position", this.position);
                intent.putExtra("type", fileType.name());
                intent.putExtra("index", item.index);
                startActivity(intent);
            }

        }
    }

    /**
     * Returning true consumes the long press so onItemClick does not also run. Outside select mode
     * it shows the bottom bar, clears the selection and selects the pressed item; inside select
     * mode it changes nothing.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isSelectMode()) {
            if (bottomBar != null) {
                selectedIndexes.clear();
                bottomBar.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onSelectModeChanged(this.position, fileType, true);
                }
                selectAllBox.setText(buildSelectionText());
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            toggleSelection((MediaItem) parent.getAdapter().getItem(position));
        }
        return true;
    }

    /**
     * Reads mediaItems and selection state of the enclosing fragment; item ids are simply list
     * positions.
     */
    public class PlaybackAdapter extends BaseAdapter {

        public Context context;

        public PlaybackAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return mediaItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mediaItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // New rows get a ViewHolder stored as the tag; recycled rows reuse it and skip the
            // findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.fragment_playback_item,
                        null);
                vh = new ViewHolder();
                vh.checkBox = (CheckBox) convertView.findViewById(R.id.item_cb);
                vh.iconView = (ImageView) convertView.findViewById(R.id.icon_iv);
                vh.nameView = (TextView) convertView.findViewById(R.id.name_tv);
                vh.timeView = (TextView) convertView.findViewById(R.id.time_tv);
                vh.downloadView = (ImageView) convertView.findViewById(R.id.item_download_iv);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            MediaItem item = mediaItems.get(position);
            // Items for which isLocked is true get the image icon; the rest show the locked or
            // unlocked video icon according to isLock.
            if (item.isLocked()) {
                vh.iconView.setImageResource(R.drawable.image_view);
            } else {
                vh.iconView
                        .setImageResource(item.isLock ? R.drawable.video_lock
                                : R.drawable.video_unlock);
            }
            vh.nameView.setTextColor(PlaybackFragment.this.position == 0 ? getResources().getColor(
                    R.color.forward_txt) : getResources().getColor(R.color.backward_txt));
            vh.nameView.setText(item.name);
            // Drops the text after the last colon, so "12:30:45" is shown as "12:30"; a null
            // datetime shows an empty string.
            vh.timeView.setText(item.datetime == null ? "" : item.datetime.substring(0,
                    item.datetime.lastIndexOf(":")));

            // Checkboxes appear only in select mode and are checked when selectedIndexes contains
            // the item's index.
            if (isSelectMode()) {
                vh.checkBox.setVisibility(View.VISIBLE);
                vh.checkBox.setChecked(selectedIndexes.contains(item.index));
            } else {
                vh.checkBox.setVisibility(View.INVISIBLE);
                vh.checkBox.setChecked(false);
            }
            if (mode == 1 && (fileType == LockMode.UNLOCK || fileType == LockMode.LOCK)) {
                vh.downloadView.setVisibility(View.VISIBLE);
                // The tag holds this row's current item, so the click listener reads the right
                // item even after the row view is recycled for another position.
                vh.downloadView.setTag(item);
                vh.downloadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaItem item = (MediaItem) v.getTag();
                        if (item != null) {
                                String path = FileUtils.getLocalDir().getAbsolutePath()+"/"+item.name;
                                // Downloads into the same local directory and file name that
                                // onItemClick opens for LOCAL items, then tells PlaybackCache that
                                // the LOCAL list for this position changed.
                                ProxyService.getInstance().download(item, path);
                                PlaybackCache.getInstance().notifyChanged(
                                        PlaybackFragment.this.position,
                                        LockMode.LOCAL);
                        }
                    }
                });
            }
            return convertView;
        }

        public final class ViewHolder {
            public ImageView iconView;
            public ImageView downloadView;
            public TextView nameView;
            public TextView timeView;
            public CheckBox checkBox;
        }

    }
}
