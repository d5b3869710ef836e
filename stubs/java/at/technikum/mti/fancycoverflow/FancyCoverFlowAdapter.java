// Stand-in for FancyCoverFlowAdapter: a BaseAdapter whose items come from getCoverFlowItem; a null
// item is replaced by an empty view so the Gallery always gets a child.
package at.technikum.mti.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class FancyCoverFlowAdapter extends BaseAdapter {

    public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = getCoverFlowItem(position, convertView, parent);
        return item != null ? item : new View(parent.getContext());
    }
}
