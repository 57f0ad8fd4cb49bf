/*
 * Array adapter whose rows come from one of two layouts, chosen by useSecondLayout at the time
 * getView runs. A recycled view is reused only when its ViewHolder tag says it came from the
 * currently chosen layout; otherwise a new one is inflated. As a result, flipping the flag takes
 * effect row by row as rows are redrawn. Rows are returned as inflated, with no data bound here.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class DualLayoutAdapter<T> extends ArrayAdapter<T> {

    public int layoutRes;
    public int secondLayoutRes;
    public boolean useSecondLayout;
    /**
     * Leaves layoutRes, secondLayoutRes and inflater unset; the four-argument constructor
     * delegates here and then fills them in.
     */
    public DualLayoutAdapter(Context context, int resource, List<T> items) {
    super(context, resource, items);
}
    public LayoutInflater inflater;
    public void setUseSecondLayout(boolean useSecondLayout) {
    this.useSecondLayout = useSecondLayout;
}
    /**
     * Every view this inflates is tagged with a ViewHolder, and a recycled convertView is cast to
     * one, so it must have come from this method.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (this.useSecondLayout) {
                convertView = inflater.inflate(secondLayoutRes, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.isSecondLayout = true;
                convertView.setTag(holder);
            } else {
                convertView = inflater.inflate(layoutRes, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.isSecondLayout = false;
                convertView.setTag(holder);
            }
        } else{
            // View recycle!

            if(this.useSecondLayout){
                if(!((ViewHolder)convertView.getTag()).isSecondLayout ){
                    convertView = inflater.inflate(secondLayoutRes, parent, false);
                    ViewHolder holder = new ViewHolder();
                    holder.isSecondLayout = true;
                    convertView.setTag(holder);
                }
            }

            if(!this.useSecondLayout){
                if(((ViewHolder)convertView.getTag()).isSecondLayout ){
                    convertView = inflater.inflate(layoutRes, parent, false);
                    ViewHolder holder = new ViewHolder();
                    holder.isSecondLayout = false;
                    convertView.setTag(holder);
                }
            }
        }
        return convertView;
    }

    public DualLayoutAdapter(Context context,  List<T> items, int layoutRes, int secondLayoutRes) {
        // layoutRes is also passed to ArrayAdapter as its resource.
        this(context, layoutRes, items);
        this.layoutRes = layoutRes;
        this.secondLayoutRes = secondLayoutRes;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * isSecondLayout records which layout the row was inflated from.
     */
    public static class ViewHolder {
        public boolean isSecondLayout;
        public Object payload;
    }
}
