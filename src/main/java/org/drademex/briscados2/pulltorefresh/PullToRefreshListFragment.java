package org.drademex.briscados2.pulltorefresh;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * ListFragment cuya lista se puede refrescar tirando de ella: en la vista que monta ListFragment se
 * cambia su ListView por un PullToRefreshListView. La lista interna de éste conserva el id
 * android.R.id.list, así que getListView(), setListAdapter() y setListShown() siguen sirviendo.
 */
public class PullToRefreshListFragment extends ListFragment {

	private PullToRefreshListView mPullToRefreshListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vista = super.onCreateView(inflater, container, savedInstanceState);

		// This depends on the default ListFragment layout containing a view with
		// android.R.id.list.
		ListView lv = (ListView) vista.findViewById(android.R.id.list);
		ViewGroup padre = (ViewGroup) lv.getParent();
		// The replacement takes the same index and the old LayoutParams, so it fills the slot the
		// ListView had.
		int pos = padre.indexOfChild(lv);
		padre.removeViewAt(pos);

		mPullToRefreshListView = new PullToRefreshListView(getActivity());
		padre.addView(mPullToRefreshListView, pos, lv.getLayoutParams());

		return vista;
	}

	/**
	 * Null until onCreateView has run.
	 */
	public PullToRefreshListView getPullToRefreshListView() {
		return mPullToRefreshListView;
	}
}
