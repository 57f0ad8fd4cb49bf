/*
 * Base class that a pager view drives to create, show and remove pages; subclasses must supply the
 * page count, item creation and removal, and the check that ties a view to its object. The
 * ViewGroup callbacks forward to deprecated View overloads that do nothing here, so a subclass
 * overrides whichever form it uses. The defaults keep no state: there is no saved state, every
 * object gets position -1, and every page is full width.
 */
package app.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
   public PagerAdapter() {
      // The observable is created but not kept
      new DataSetObservable();
   }

   public abstract int getCount();

   public abstract boolean isViewFromObject(View view, Object object);

   @Deprecated
   public void startUpdate(View container) {
   }

   public void startUpdate(ViewGroup container) {
      this.startUpdate((View)container);
   }

   public abstract Object instantiateItem(ViewGroup container, int position);

   @Deprecated
   public void destroyItem(View container, int position, Object object) {
   }

   public abstract void destroyItem(ViewGroup container, int position, Object object);

   public void setPrimaryItem(ViewGroup container, int position, Object object) {
      // Passes the primary item to the View overload of destroyItem, which does nothing unless a
      // subclass overrides it.
      this.destroyItem((View)container, position, object);
   }

   @Deprecated
   public void finishUpdate(View container) {
   }

   public void finishUpdate(ViewGroup container) {
      this.finishUpdate((View)container);
   }

   public Parcelable saveState() {
      return null;
   }

   public void restoreState(Parcelable state, ClassLoader loader) {
   }

   public int getItemPosition(Object object) {
      return -1;
   }

   public void registerDataSetObserver(DataSetObserver observer) {
      // Only takes the lock; the observer is not kept
      synchronized(this) {
      }
   }

   public float getPageWidth(int position) {
      return 1.0F;
   }
}
