/*
 * Sends a set of chapter ids to trackPageView as one comma-separated string, along with the user
 * id and premium value captured at construction. It then empties the set.
 */
package app.library.tasks;

import android.content.Context;

import app.api.ApiClient;
import app.session.ApiException;
import app.async.BackgroundTask;
import app.base.UserPrefs;

import com.obvovan.app.MangaApplication;

import java.util.Set;

public class SyncChaptersTask extends BackgroundTask<Void> {
	public String premium;
	public long userId;
	public ApiClient store;
	public Set<Long> ids;

	public SyncChaptersTask(final Context context, Set<Long> ids) {
		super();

		// The user id and premium value are read once here, so preference changes made after
		// construction do not reach this task.
		this.userId = UserPrefs.getUserId(context);
		this.premium = UserPrefs.getPremium(context);
		this.ids = ids;
		this.store = ((MangaApplication)context.getApplicationContext()).getApi();
	}

	/**
	 * Commas go only between elements, in the set's iteration order: {3, 7} may give "3,7", a
	 * single id gives "3", and an empty set gives an empty string.
	 */
	public final String joinIds(Set<Long> idSet) {
		Object[] ids = idSet.toArray();
		String toRet = "";		
		for (int i = 0; i < ids.length; i++) {
			Object id = ids[i]; 
			if (i != ids.length - 1) {
				toRet = toRet + id.toString() + ",";
			} else {
				toRet = toRet + id.toString();
			}
		}
		
		return toRet;
	}
	
    @Override
    public void onFinally() {
    	super.onFinally();

		// This runs after call() has joined and sent the ids, and empties the caller's own set. The
		// set must therefore be mutable.
		ids.clear();
    }

	@Override
	public Void call() throws ApiException {
		store.trackPageView(userId, joinIds(ids), premium);
		
		return null;
	}
}
