/*
 * Backs a list view of discovered NSD services, showing each service's name in a single-line black
 * text row. Add, remove and clear are each posted to the UI thread through the Activity that must
 * be passed as the context, and add and remove rebuild the whole list. Entries are keyed by
 * service name, so adding a service replaces any entry that has the same name.
 */
package org.lorvetra.andy.joypad.nsd;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class NsdServicesAdapter extends ArrayAdapter<NsdServiceInfo> {

    private LayoutInflater layoutInflater;
    private Context context;

    public NsdServicesAdapter(Context context, List<NsdServiceInfo> objects) {
        // Layout id -1 is never used, because getView below always inflates its own row layout.
        super(context, -1, objects);
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is nothing to recycle; a recycled row reuses the
        // ViewHolder stored in its tag, which avoids calling findViewById again.
        if (convertView == null) {
            convertView = layoutInflater.inflate(android.R.layout.simple_list_item_1, null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(android.R.id.text1);
            viewHolder.title.setTextColor(getContext().getResources().getColor(android.R.color.black));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String title = getItemTitle(position);
        // For a null title the row keeps whatever text a recycled view last showed.
        if (title != null) {
            viewHolder.title.setText(title);
        }
        return convertView;
    }

    @Override
    public NsdServiceInfo getItem(int position) {
        // A position at or past the end yields null instead of an exception, and getItemTitle
        // relies on this.
        return (position < getCount()) ? super.getItem(position) : null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private String getItemTitle(int position) {
        NsdServiceInfo item = getItem(position);
        return item != null ? item.getServiceName() : null;
    }

    @Override
    public void add(final NsdServiceInfo object) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops any old entry with the same name and appends the new one; for example, [A,
                // B] plus a new A gives [B, A'].
                List<NsdServiceInfo> list = getListWithoutService(object.getServiceName());
                list.add(object);
                // The super call is needed here, since this class's clear would only post another
                // runnable that runs after addAll and empties the list.
                NsdServicesAdapter.super.clear();
                addAll(list);
            }
        });
    }

    @Override
    public void remove(final NsdServiceInfo object) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Matching is by name rather than by object equality, so every entry with that
                // name is dropped.
                List<NsdServiceInfo> list = getListWithoutService(object.getServiceName());
                NsdServicesAdapter.super.clear();
                addAll(list);
            }
        });
    }

    @Override
    public void clear() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NsdServicesAdapter.super.clear();
            }
        });
    }

    private List<NsdServiceInfo> getListWithoutService(String serviceName) {
        List<NsdServiceInfo> newServiceList = new LinkedList<>();
        // Copies the current items first, so that filtering never changes the adapter's own
        // storage while it is being iterated.
        for (int i = 0; i < getCount(); i++) {
            newServiceList.add(getItem(i));
        }
        Iterator<NsdServiceInfo> iterator = newServiceList.iterator();
        while (iterator.hasNext()) {
            // Compares from the given name, so a null serviceName throws here, while entries with
            // a null name are simply kept.
            if (serviceName.equals(iterator.next().getServiceName())) {
                iterator.remove();
            }
        }
        return newServiceList;
    }

    private static class ViewHolder {
        TextView title;
    }
}
